// Stand-in for Minecraft's handshake packet: names the protocol the client wants next.
package net.minecraft.network.protocol.handshake;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerHandshakePacketListenerImpl;

public record ClientIntentionPacket(int protocolVersion, String hostName, int port, ConnectionProtocol intention)
        implements Packet<ServerHandshakePacketListenerImpl> {
    public ClientIntentionPacket(FriendlyByteBuf buf) {
        // Reads port as an int, where Minecraft reads an unsigned short.
        this(buf.readVarInt(), buf.readUtf(255), buf.readInt(), ConnectionProtocol.values()[buf.readVarInt()]);
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(protocolVersion).writeUtf(hostName).writeInt(port).writeVarInt(intention.ordinal());
    }

    @Override
    public void handle(ServerHandshakePacketListenerImpl listener) {
        listener.handleIntention(this);
    }
}
