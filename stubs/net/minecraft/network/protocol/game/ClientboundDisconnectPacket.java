// Stand-in for Minecraft's play disconnect packet.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.client.multiplayer.ClientPacketListener;

/**
 * The reason is plain text, not vanilla's JSON chat component.
 */
public record ClientboundDisconnectPacket(String reason) implements Packet<ClientPacketListener> {
    public ClientboundDisconnectPacket(FriendlyByteBuf buf) {
        this(buf.readUtf());
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeUtf(reason);
    }

    @Override
    public void handle(ClientPacketListener listener) {
        listener.handleDisconnect(this);
    }
}
