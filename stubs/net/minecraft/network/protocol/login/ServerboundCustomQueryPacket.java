// Stand-in for Minecraft's login query answer; its constructor's lambda reads the payload.
package net.minecraft.network.protocol.login;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

public record ServerboundCustomQueryPacket(int transactionId, FriendlyByteBuf data)
        implements Packet<ServerLoginPacketListenerImpl> {
    public ServerboundCustomQueryPacket(FriendlyByteBuf buf) {
        this(buf.readVarInt(), buf.readNullable(b -> {
            int i = b.readableBytes();
            if (i >= 0 && i <= 1048576) {
                return new FriendlyByteBuf(b.readBytes(i));
            }
            throw new IllegalArgumentException("Payload may not be larger than 1048576 bytes");
        }));
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(transactionId).writeNullable(data);
    }

    @Override
    public void handle(ServerLoginPacketListenerImpl listener) {
        listener.handleCustomQueryPacket(this);
    }
}
