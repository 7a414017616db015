// Stand-in for Minecraft's encryption request: the server's public key and a challenge.
package net.minecraft.network.protocol.login;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/**
 * Minecraft's class gives getPublicKey, which decodes the key bytes into a PublicKey; this record
 * gives only the raw bytes.
 */
public record ClientboundHelloPacket(String serverId, byte[] publicKey, byte[] challenge)
        implements Packet<ClientHandshakePacketListenerImpl> {
    public ClientboundHelloPacket(FriendlyByteBuf buf) {
        this(buf.readUtf(20), buf.readByteArray(), buf.readByteArray());
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeUtf(serverId).writeByteArray(publicKey).writeByteArray(challenge);
    }

    @Override
    public void handle(ClientHandshakePacketListenerImpl listener) {
        listener.handleHello(this);
    }
}
