// Stand-in for Minecraft's inflating decoder (claims above 8388608 refused when validating).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.zip.Inflater;

public class CompressionDecoder extends ByteToMessageDecoder {
    private final Inflater inflater = new Inflater();
    private int threshold;
    private boolean validateDecompressed;

    public CompressionDecoder(int threshold, boolean validateDecompressed) {
        this.threshold = threshold;
        this.validateDecompressed = validateDecompressed;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        if (in.readableBytes() == 0) {
            return;
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(in);
        int size = buf.readVarInt();
        if (size == 0) {
            out.add(in.readBytes(in.readableBytes()));
            return;
        }
        if (this.validateDecompressed) {
            if (size < this.threshold) {
                throw new DecoderException("Badly compressed packet - size of " + size
                        + " is below server threshold of " + this.threshold);
            }
            if (size > 8388608) {
                throw new DecoderException("Badly compressed packet - size of " + size
                        + " is larger than protocol maximum of 8388608");
            }
        }
        byte[] compressed = new byte[in.readableBytes()];
        in.readBytes(compressed);
        this.inflater.setInput(compressed);
        byte[] inflated = new byte[size];
        this.inflater.inflate(inflated);
        out.add(Unpooled.wrappedBuffer(inflated));
        this.inflater.reset();
    }

    public void setThreshold(int threshold, boolean validateDecompressed) {
        this.threshold = threshold;
        this.validateDecompressed = validateDecompressed;
    }
}
