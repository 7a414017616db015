// Stand-in for Minecraft's handshake listener: a LOGIN intention moves the connection to the login.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.server.MinecraftServer;

public class ServerHandshakePacketListenerImpl implements PacketListener {
    private final MinecraftServer server;
    private final Connection connection;

    public ServerHandshakePacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    public void handleIntention(ClientIntentionPacket packet) {
        // The game also serves STATUS and checks the protocol version; this stub accepts only
        // LOGIN, with no version check.
        if (packet.intention() != ConnectionProtocol.LOGIN) {
            this.connection.disconnect(Component.m_237113_("Unsupported intention " + packet.intention()));
            return;
        }
        this.connection.setProtocol(ConnectionProtocol.LOGIN);
        this.connection.setListener(new ServerLoginPacketListenerImpl(this.server, this.connection));
    }
}
