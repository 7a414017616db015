package com.ralranix.ratnetworking.net;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.util.ByteProcessor;

import java.util.List;

import net.minecraft.network.Varint21FrameDecoder;
import net.minecraft.network.protocol.PacketFlow;

/**
 * The varint length-prefixed frame decoder, with the frame size limit taken from {@link Limits}.
 */
public class RNFrameDecoder extends Varint21FrameDecoder {
    private final PacketFlow receiving;

    public RNFrameDecoder(PacketFlow receiving) {
        this.receiving = receiving;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Once the channel is inactive, buffered bytes are discarded instead of framed.
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
            return;
        }
        int start = in.readerIndex();
        int readable = in.readableBytes();
        if (readable == 0) {
            return;
        }
        // Leading zero bytes are dropped. Returning after consuming them lets the decoder run
        // again on the rest.
        if (in.getByte(start) == 0) {
            // Skip zero padding bytes.
            int next = in.forEachByte(start, readable, ByteProcessor.FIND_NON_NUL);
            in.readerIndex(next == -1 ? start + readable : next);
            return;
        }
        // Read the length varint without moving the reader index.
        int length = 0;
        int headerBytes = 0;
        while (true) {
            if (headerBytes == readable) {
                break;
            }
            byte b = in.getByte(start + headerBytes);
            // The shift uses the count before the increment: 0, 7, 14, 21, 28.
            length |= (b & 127) << headerBytes++ * 7;
            if ((b & 128) != 0) {
                if (headerBytes == 5) {
                    // Corrupt stream — the length varint would have to be wider than 32 bits.
                    in.skipBytes(readable);
                    throw new CorruptedFrameException("length wider than 32-bit");
                }
                continue;
            }
            // Only a fifth header byte can reach the sign bit.
            if (length < 0) {
                // Discarding the buffered input before throwing stops the same bad header from
                // being parsed again.
                in.skipBytes(readable);
                throw QuietDecoderException.BAD_LENGTH;
            }
            // A length that fits a 3-byte header never exceeds the cap, since maxInboundFrame is
            // never below VANILLA_MAX_FRAME.
            if (headerBytes > 3 || length > Limits.VANILLA_MAX_FRAME) {
                // Beyond what a 3-byte header can carry: check against the configured cap.
                int max = Limits.maxInboundFrame(this.receiving, ctx.channel());
                if (length > max) {
                    in.skipBytes(readable);
                    throw new CorruptedFrameException(
                        "Frame of " + length + " bytes is larger than the limit of " + max + " bytes ("
                            + "RatNetworking limits." + (this.receiving == PacketFlow.CLIENTBOUND
                                ? "clientboundMaxPacketSize)"
                                : "serverboundMaxPacketSize; before login the vanilla limit applies)"));
                }
            }
            // The size check comes first, so an oversized frame fails on its header rather than
            // after its body is buffered.
            if (readable - headerBytes < length) {
                // Partial frame: wait for the rest.
                return;
            }
            // The slice shares in's memory and holds its own reference for the next handler to
            // release.
            out.add(in.retainedSlice(start + headerBytes, length));
            in.readerIndex(start + headerBytes + length);
            return;
        }
        // Length varint not finished yet — wait for more bytes.
    }
}
