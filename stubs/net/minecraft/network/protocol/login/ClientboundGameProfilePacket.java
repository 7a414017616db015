// Stand-in for Minecraft's login success packet.
package net.minecraft.network.protocol.login;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/**
 * Name only; Minecraft's packet also carries the profile's UUID.
 */
public record ClientboundGameProfilePacket(String name) implements Packet<ClientHandshakePacketListenerImpl> {
    public ClientboundGameProfilePacket(FriendlyByteBuf buf) {
        this(buf.readUtf(16));
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeUtf(name, 16);
    }

    @Override
    public void handle(ClientHandshakePacketListenerImpl listener) {
        listener.handleGameProfile(this);
    }
}
