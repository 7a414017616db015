/*
 * Inflates inbound frames that start with a VarInt uncompressed size. Zero means the rest is
 * passed through raw; any other value is checked for sign, threshold, configured cap, plausible
 * deflate ratio and zlib header before a buffer of that size is allocated and inflated into.
 * Threshold and validate can be changed live through setThreshold, and the shared compressor is
 * released when the handler is removed.
 */
package com.ralranix.ratnetworking.net.compression;

import com.ralranix.ratnetworking.net.Limits;
import com.ralranix.ratnetworking.net.NativeSupport;
import com.ralranix.ratnetworking.net.VarInts;
import com.velocitypowered.natives.compression.VelocityCompressor;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import net.minecraft.network.protocol.PacketFlow;

/** Inbound inflater; checks the claimed size against bounds before allocating. */
public class RNCompressDecoder extends MessageToMessageDecoder<ByteBuf> {

    private final SharedCompressor compressor;
    private final PacketFlow receiving;
    private int threshold;
    private boolean validate;

    public RNCompressDecoder(SharedCompressor compressor, PacketFlow receiving,
                             int threshold, boolean validate) {
        this.compressor = compressor;
        this.receiving = receiving;
        this.threshold = threshold;
        this.validate = validate;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // An empty frame produces no output.
        if (!in.isReadable()) return;

        int claimed = VarInts.read(in);
        if (claimed == 0) {
            // uncompressed: rest of body is the packet (no compressor touched)
            out.add(in.retainedSlice());
            return;
        }
        if (claimed < 0) throw new DecoderException("Badly compressed packet - negative size " + claimed);
        // Frames smaller than the threshold should have used the zero marker; with threshold 256,
        // a claim of 100 is rejected when validate is set.
        if (validate && claimed < threshold) {
            throw new DecoderException("Badly compressed packet - size of " + claimed
                    + " is below server threshold of " + threshold);
        }
        // reject an over-cap claim before any allocation
        int max = Limits.maxInboundUncompressed(receiving, ctx.channel());
        if (claimed > max) {
            throw new DecoderException("Badly compressed packet - size of " + claimed
                    + " is larger than the maximum of " + max + " (RatNetworking limits."
                    + (receiving == PacketFlow.CLIENTBOUND ? "clientbound" : "serverbound") + "MaxPacketSize)");
        }

        int compressed = in.readableBytes();
        // zlib deflate ceiling is ~1032:1 (+ tiny overhead); anything beyond it is a bomb.
        if (claimed > compressed * Limits.MAX_DEFLATE_RATIO + 64L) {
            throw new DecoderException("Badly compressed packet - " + compressed
                    + " compressed bytes cannot inflate to " + claimed);
        }
        // zlib header: FDICT (byte1 bit 5) would require a preset dictionary, which is rejected.
        if (compressed < 2 || (in.getByte(in.readerIndex() + 1) & 0x20) != 0) {
            throw new DecoderException("Badly compressed packet - "
                    + (compressed < 2 ? "truncated zlib header" : "preset dictionary"));
        }

        VelocityCompressor c = compressor.get();
        ByteBuf source = NativeSupport.ensureCompatible(ctx.alloc(), c, in, false);
        // Capacity is bounded by claimed + 1, so memory follows the claim already validated above.
        ByteBuf uncompressed = NativeSupport.preferredBuffer(ctx.alloc(), c, claimed + 1, claimed + 1);
        try {
            c.inflate(source, uncompressed, claimed);
            // Any output length other than the claim rejects the frame.
            if (uncompressed.readableBytes() != claimed) {
                throw new DecoderException("Badly compressed packet - decompressed to "
                        + uncompressed.readableBytes() + " bytes instead of " + claimed);
            }
            out.add(uncompressed);
        } catch (Throwable t) {
            uncompressed.release();
            // Other failures are wrapped so callers always see a DecoderException.
            if (t instanceof DecoderException de) throw de;
            throw new DecoderException("Badly compressed packet", t);
        } finally {
            // The compatible source is released on every path, success or failure.
            source.release();
        }
    }

    /** Live threshold update. */
    public void setThreshold(int threshold, boolean validate) {
        this.threshold = threshold;
        this.validate = validate;
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        compressor.release();
    }
}
