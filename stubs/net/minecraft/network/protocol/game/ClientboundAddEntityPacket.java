// Stand-in for Minecraft's entity spawn packet (id and horizontal position).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.client.multiplayer.ClientPacketListener;

/**
 * Writes only id, x and z; vanilla also sends uuid, type, y and velocity.
 */
public record ClientboundAddEntityPacket(int id, double x, double z) implements Packet<ClientPacketListener> {
    public ClientboundAddEntityPacket(FriendlyByteBuf buf) {
        this(buf.readVarInt(), buf.readDouble(), buf.readDouble());
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(id).writeDouble(x).writeDouble(z);
    }

    @Override
    public void handle(ClientPacketListener listener) {
        listener.handleAddEntity(this);
    }
}
