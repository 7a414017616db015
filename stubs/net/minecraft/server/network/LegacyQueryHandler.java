// Stand-in for Minecraft's legacy server-list ping handler: answers a 0xFE ping, passes anything else on.
package net.minecraft.server.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.nio.charset.StandardCharsets;

public class LegacyQueryHandler extends ChannelInboundHandlerAdapter {
    private final ServerConnectionListener serverConnectionListener;

    public LegacyQueryHandler(ServerConnectionListener listener) {
        this.serverConnectionListener = listener;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        ByteBuf buf = (ByteBuf) msg;
        buf.markReaderIndex();
        boolean passOn = true;
        try {
            if (buf.readUnsignedByte() == 0xFE) {
                String reply = "\u00a71\u0000127\u00001.20.1\u0000A Minecraft Server\u0000"
                        + serverConnectionListener.getServer().getPlayerCount() + "\u000020";
                ByteBuf out = Unpooled.buffer().writeByte(0xFF).writeShort(reply.length());
                out.writeBytes(reply.getBytes(StandardCharsets.UTF_16BE));
                ctx.writeAndFlush(out).addListener(ChannelFutureListener.CLOSE);
                buf.release();
                passOn = false;
            }
        } finally {
            if (passOn) {
                buf.resetReaderIndex();
                ctx.channel().pipeline().remove("legacy_query");
                ctx.fireChannelRead(msg);
            }
        }
    }
}
