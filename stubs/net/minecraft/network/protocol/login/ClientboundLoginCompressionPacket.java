// Stand-in for Minecraft's login compression packet.
package net.minecraft.network.protocol.login;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundLoginCompressionPacket(int compressionThreshold)
        implements Packet<ClientHandshakePacketListenerImpl> {
    public ClientboundLoginCompressionPacket(FriendlyByteBuf buf) {
        this(buf.readVarInt());
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(compressionThreshold);
    }

    @Override
    public void handle(ClientHandshakePacketListenerImpl listener) {
        listener.handleCompression(this);
    }
}
