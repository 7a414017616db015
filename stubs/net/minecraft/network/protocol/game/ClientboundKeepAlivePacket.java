// Stand-in for Minecraft's clientbound keep-alive.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.client.multiplayer.ClientPacketListener;

public record ClientboundKeepAlivePacket(long id) implements Packet<ClientPacketListener> {
    public ClientboundKeepAlivePacket(FriendlyByteBuf buf) {
        this(buf.readLong());
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeLong(id);
    }

    @Override
    public void handle(ClientPacketListener listener) {
        listener.handleKeepAlive(this);
    }
}
