/*
 * Frames each outbound buffer with a VarInt prefix: below the threshold it writes 0 and the raw
 * body, otherwise the uncompressed length followed by deflate output from the shared compressor.
 * Netty calls allocateBuffer before encode, so both use the same threshold test to size and then
 * fill the output.
 */
package com.ralranix.ratnetworking.net.compression;

import com.ralranix.ratnetworking.net.NativeSupport;
import com.ralranix.ratnetworking.net.VarInts;
import com.velocitypowered.natives.compression.VelocityCompressor;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/** Outbound compressor. */
public class RNCompressEncoder extends MessageToByteEncoder<ByteBuf> {

    private final SharedCompressor compressor;
    private int threshold;

    public RNCompressEncoder(SharedCompressor compressor, int threshold) {
        this.compressor = compressor;
        this.threshold = threshold;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) throws Exception {
        int length = msg.readableBytes();
        if (length < threshold) {
            // Below threshold: VarInt(0) marker, body raw.
            out.writeByte(0);
            out.writeBytes(msg);
            return;
        }
        // The prefix is the uncompressed length, which the decoder reads as its claimed size.
        VarInts.write(out, length);
        VelocityCompressor c = compressor.get();
        ByteBuf source = NativeSupport.ensureCompatible(ctx.alloc(), c, msg, false);
        try {
            c.deflate(source, out);
        } finally {
            source.release();
        }
    }

    @Override
    protected ByteBuf allocateBuffer(ChannelHandlerContext ctx, ByteBuf msg, boolean preferDirect) {
        int length = msg.readableBytes();
        if (length < threshold) {
            return ctx.alloc().ioBuffer(length + 1); // VarInt(0) is 1 byte
        }
        // initial capacity with headroom for incompressible input
        int initial = length + (length >>> 12) + 32;
        return NativeSupport.preferredBuffer(ctx.alloc(), compressor.get(), initial, Integer.MAX_VALUE);
    }

    public int getThreshold() {
        return threshold;
    }

    /** Live threshold update. */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        compressor.release();
    }
}
