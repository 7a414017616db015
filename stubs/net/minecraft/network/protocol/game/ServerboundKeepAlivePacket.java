// Stand-in for Minecraft's keep-alive answer.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public record ServerboundKeepAlivePacket(long id) implements Packet<ServerGamePacketListenerImpl> {
    public ServerboundKeepAlivePacket(FriendlyByteBuf buf) {
        this(buf.readLong());
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeLong(id);
    }

    @Override
    public void handle(ServerGamePacketListenerImpl listener) {
        listener.handleKeepAlive(this);
    }
}
