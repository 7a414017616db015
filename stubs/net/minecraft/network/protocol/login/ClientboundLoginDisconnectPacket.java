// Stand-in for Minecraft's login disconnect packet.
package net.minecraft.network.protocol.login;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundLoginDisconnectPacket(String reason) implements Packet<ClientHandshakePacketListenerImpl> {
    public ClientboundLoginDisconnectPacket(FriendlyByteBuf buf) {
        // Plain string reason; Minecraft reads a JSON text component.
        this(buf.readUtf());
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeUtf(reason);
    }

    @Override
    public void handle(ClientHandshakePacketListenerImpl listener) {
        listener.handleDisconnect(this);
    }
}
