// Stand-in for Minecraft's login start packet (player name).
package net.minecraft.network.protocol.login;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

/**
 * Minecraft's packet also carries the player's profile UUID after the name; this one reads and
 * writes only the name.
 */
public record ServerboundHelloPacket(String name) implements Packet<ServerLoginPacketListenerImpl> {
    public ServerboundHelloPacket(FriendlyByteBuf buf) {
        this(buf.readUtf(16));
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeUtf(name, 16);
    }

    @Override
    public void handle(ServerLoginPacketListenerImpl listener) {
        listener.handleHello(this);
    }
}
