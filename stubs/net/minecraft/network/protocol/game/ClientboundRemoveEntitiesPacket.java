// Stand-in for Minecraft's entity removal packet (one id).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.client.multiplayer.ClientPacketListener;

public record ClientboundRemoveEntitiesPacket(int id) implements Packet<ClientPacketListener> {
    public ClientboundRemoveEntitiesPacket(FriendlyByteBuf buf) {
        this(buf.readVarInt());
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        // One bare id; Minecraft writes a counted list of ids.
        buf.writeVarInt(id);
    }

    @Override
    public void handle(ClientPacketListener listener) {
        listener.handleRemoveEntities(this);
    }
}
