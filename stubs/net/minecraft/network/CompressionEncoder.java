// Stand-in for Minecraft's deflating encoder.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.zip.Deflater;

public class CompressionEncoder extends MessageToByteEncoder<ByteBuf> {
    private final byte[] encodeBuf = new byte[8192];
    private final Deflater deflater = new Deflater();
    private int threshold;

    public CompressionEncoder(int threshold) {
        this.threshold = threshold;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        int length = msg.readableBytes();
        FriendlyByteBuf buf = new FriendlyByteBuf(out);
        if (length < this.threshold) {
            buf.writeVarInt(0);
            out.writeBytes(msg);
            return;
        }
        byte[] input = new byte[length];
        msg.readBytes(input);
        buf.writeVarInt(length);
        this.deflater.setInput(input, 0, length);
        this.deflater.finish();
        while (!this.deflater.finished()) {
            out.writeBytes(this.encodeBuf, 0, this.deflater.deflate(this.encodeBuf));
        }
        this.deflater.reset();
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }
}
