// Stand-in for Minecraft's Connection: the Netty handler of one connection's packets and its pipeline setup.
package net.minecraft.network;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelException;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;

import javax.crypto.Cipher;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private static final Logger LOGGER = LogManager.getLogger();
    /** ATTRIBUTE_PROTOCOL */
    public static final AttributeKey<ConnectionProtocol> f_129461_ = AttributeKey.valueOf("protocol");
    public static final NioEventLoopGroup NETWORK_WORKER_GROUP = new NioEventLoopGroup(0,
            r -> { Thread t = new Thread(r, "Netty Client IO"); t.setDaemon(true); return t; });

    /** receiving */
    private final PacketFlow f_129466_;
    /** channel */
    private Channel f_129468_;
    /** encrypted */
    private boolean f_129472_;
    private volatile PacketListener packetListener;
    private Component disconnectedReason;
    private boolean disconnectionHandled;

    public Connection(PacketFlow receiving) {
        this.f_129466_ = receiving;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        this.f_129468_ = ctx.channel();
        this.setProtocol(ConnectionProtocol.HANDSHAKING);
    }

    public void setProtocol(ConnectionProtocol protocol) {
        this.f_129468_.attr(f_129461_).set(protocol);
        this.f_129468_.config().setAutoRead(true);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        this.disconnect(Component.m_237113_("End of stream"));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (!ctx.channel().isOpen()) {
            return; // writes that were still queued when the channel closed
        }
        LOGGER.warn("Connection error on {}: {}", this.f_129468_ == null ? null : this.f_129468_.remoteAddress(), cause.toString());
        // Every error, a read timeout included, gives this literal reason; vanilla gives a timeout
        // its own translated reason.
        this.disconnect(Component.m_237113_("Internal Exception: " + cause));
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Packet<?> packet) {
        if (this.f_129468_.isOpen()) {
            handle(packet, this.packetListener);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends PacketListener> void handle(Packet<T> packet, PacketListener listener) {
        packet.handle((T) listener);
    }

    public void setListener(PacketListener listener) {
        this.packetListener = listener;
    }

    public PacketListener getPacketListener() {
        return this.packetListener;
    }

    public void send(Packet<?> packet) {
        this.send(packet, null);
    }

    /** The listener runs once the packet has been written, on the event loop, as in vanilla. */
    public void send(Packet<?> packet, PacketSendListener listener) {
        // A packet sent while the channel is null or closed is dropped here; vanilla queues it and
        // writes it once the channel is open.
        if (this.f_129468_ != null && this.f_129468_.isOpen()) {
            if (!this.f_129468_.eventLoop().inEventLoop()) {
                // Written from the event loop, so the listener runs as the write completes, before
                // the event loop reads the peer's answer.
                this.f_129468_.eventLoop().execute(() -> this.send(packet, listener));
                return;
            }
            ChannelFuture future = this.f_129468_.writeAndFlush(packet);
            if (listener != null) {
                future.addListener(sent -> {
                    if (sent.isSuccess()) {
                        listener.onSuccess();
                    }
                });
            }
            future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
        }
    }

    public static void configureSerialization(ChannelPipeline pipeline, PacketFlow flow) {
        PacketFlow opposite = flow.m_178539_();
        pipeline.addLast("splitter", new Varint21FrameDecoder())
                .addLast("decoder", new PacketDecoder(flow))
                .addLast("prepender", new Varint21LengthFieldPrepender())
                .addLast("encoder", new PacketEncoder(opposite));
    }

    public static Connection connectToServer(InetSocketAddress address) {
        final Connection connection = new Connection(PacketFlow.CLIENTBOUND);
        // Always the NIO transport; vanilla picks epoll when it is available and enabled.
        new Bootstrap().group(NETWORK_WORKER_GROUP).handler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel channel) {
                try {
                    channel.config().setOption(ChannelOption.TCP_NODELAY, true);
                } catch (ChannelException ignored) {
                    // not supported by this transport
                }
                ChannelPipeline pipeline = channel.pipeline().addLast("timeout", new ReadTimeoutHandler(30));
                Connection.configureSerialization(pipeline, PacketFlow.CLIENTBOUND);
                pipeline.addLast("packet_handler", connection);
            }
        }).channel(NioSocketChannel.class).connect(address.getAddress(), address.getPort()).syncUninterruptibly();
        return connection;
    }

    public void setEncryptionKey(Cipher decrypt, Cipher encrypt) {
        this.f_129472_ = true;
        this.f_129468_.pipeline().addBefore("splitter", "decrypt", new CipherDecoder(decrypt));
        this.f_129468_.pipeline().addBefore("prepender", "encrypt", new CipherEncoder(encrypt));
    }

    public void setupCompression(int threshold, boolean validate) {
        ChannelPipeline pipeline = this.f_129468_.pipeline();
        if (threshold >= 0) {
            if (pipeline.get("decompress") instanceof CompressionDecoder decoder) {
                decoder.setThreshold(threshold, validate);
            } else {
                pipeline.addBefore("decoder", "decompress", new CompressionDecoder(threshold, validate));
            }
            if (pipeline.get("compress") instanceof CompressionEncoder encoder) {
                encoder.setThreshold(threshold);
            } else {
                pipeline.addBefore("encoder", "compress", new CompressionEncoder(threshold));
            }
        } else {
            if (pipeline.get("decompress") instanceof CompressionDecoder) {
                pipeline.remove("decompress");
            }
            if (pipeline.get("compress") instanceof CompressionEncoder) {
                pipeline.remove("compress");
            }
        }
    }

    public void tick() {
        if (this.packetListener != null) {
            this.packetListener.tick();
        }
        if (!this.isConnected() && !this.disconnectionHandled) {
            this.disconnectionHandled = true;
            if (this.packetListener != null) {
                // Passes null when no reason was recorded, as after a close by the peer; vanilla
                // substitutes a generic translated reason.
                this.packetListener.onDisconnect(this.disconnectedReason);
            }
        }
        if (this.f_129468_ != null) {
            this.f_129468_.flush();
        }
    }

    public void disconnect(Component reason) {
        if (this.f_129468_ != null && this.f_129468_.isOpen()) {
            this.disconnectedReason = reason;
            this.f_129468_.close().awaitUninterruptibly();
        }
    }

    public Component getDisconnectedReason() {
        return this.disconnectedReason;
    }

    /** isMemoryConnection */
    public boolean m_129531_() {
        return this.f_129468_ instanceof LocalChannel || this.f_129468_ instanceof LocalServerChannel;
    }

    public boolean isConnected() {
        return this.f_129468_ != null && this.f_129468_.isOpen();
    }

    public Channel channel() {
        return this.f_129468_;
    }
}
