// Stand-in for Minecraft's ServerConnectionListener: the server's listening socket and its connections.
package net.minecraft.server.network;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelException;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;

public class ServerConnectionListener {
    /** As Forge reads it: seconds without data before a connection is closed. */
    private static final int READ_TIMEOUT = Integer.parseInt(System.getProperty("forge.readTimeout", "30"));
    private static final NioEventLoopGroup SERVER_EVENT_GROUP = new NioEventLoopGroup(0,
            r -> { Thread t = new Thread(r, "Netty Server IO"); t.setDaemon(true); return t; });

    private final MinecraftServer server;
    private final List<Connection> connections = Collections.synchronizedList(new ArrayList<>());
    private ChannelFuture channel;

    public ServerConnectionListener(MinecraftServer server) {
        this.server = server;
    }

    public void startTcpServerListener(InetAddress address, int port) {
        this.channel = new ServerBootstrap().channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel channel) {
                try {
                    channel.config().setOption(ChannelOption.TCP_NODELAY, true);
                } catch (ChannelException ignored) {
                    // not supported by this transport
                }
                ChannelPipeline pipeline = channel.pipeline().addLast("timeout", new ReadTimeoutHandler(READ_TIMEOUT))
                        .addLast("legacy_query", new LegacyQueryHandler(ServerConnectionListener.this));
                Connection.configureSerialization(pipeline, PacketFlow.SERVERBOUND);
                Connection connection = new Connection(PacketFlow.SERVERBOUND);
                connections.add(connection);
                pipeline.addLast("packet_handler", connection);
                connection.setListener(new ServerHandshakePacketListenerImpl(server, connection));
            }
        }).group(SERVER_EVENT_GROUP).localAddress(address, port).bind().syncUninterruptibly();
    }

    public int getPort() {
        return ((InetSocketAddress) this.channel.channel().localAddress()).getPort();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<Connection> getConnections() {
        return connections;
    }

    public void tick() {
        synchronized (connections) {
            connections.removeIf(connection -> {
                if (connection.channel() == null) {
                    return false; // still connecting: channelActive has not run yet
                }
                connection.tick();
                return !connection.isConnected();
            });
        }
    }

    public void stop() {
        this.channel.channel().close().syncUninterruptibly();
    }
}
