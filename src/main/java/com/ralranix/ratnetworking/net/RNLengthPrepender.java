package com.ralranix.ratnetworking.net;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.EncoderException;

import net.minecraft.network.Varint21LengthFieldPrepender;
import net.minecraft.network.protocol.PacketFlow;

/**
 * A varint length prepender capped by Limits.maxOutboundFrame, with an optional zero-copy path.
 */
public class RNLengthPrepender extends Varint21LengthFieldPrepender {

    private final PacketFlow sending;
    private final boolean zeroCopy;

    public RNLengthPrepender(PacketFlow sending, boolean zeroCopy) {
        this.sending = sending;
        this.zeroCopy = zeroCopy;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Zero-copy: write the length header and the body as two separate buffers instead of
        // copying the body into a new frame.
        if (this.zeroCopy && msg instanceof ByteBuf buf) {
            int length = buf.readableBytes();
            try {
                this.checkLength(length);
            } catch (EncoderException e) {
                // This handler owns msg once write is called, so a rejected body is released here
                // before rethrowing.
                buf.release();
                throw e;
            }
            // The header buffer is sized exactly, at 1 to 5 bytes.
            ByteBuf header = ctx.alloc().ioBuffer(VarInts.size(length));
            VarInts.write(header, length);
            // The caller's promise follows the body write, and the header goes out with a void
            // promise.
            ctx.write(header, ctx.voidPromise());
            ctx.write(buf, promise);
            return;
        }
        super.write(ctx, msg, promise);
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        int length = msg.readableBytes();
        this.checkLength(length);
        // One capacity check covers both the header and the body.
        out.ensureWritable(VarInts.size(length) + length);
        VarInts.write(out, length);
        // The explicit index leaves msg's reader index unmoved.
        out.writeBytes(msg, msg.readerIndex(), length);
    }

    /**
     * Refuses to send a frame larger than {@link Limits#maxOutboundFrame} for this direction, so an
     * oversized frame fails here with a clear error.
     */
    private void checkLength(int length) {
        int max = Limits.maxOutboundFrame(this.sending);
        if (length > max) {
            throw new EncoderException(
                "Unable to send a frame of " + length + " bytes, the limit is " + max + " bytes ("
                    + "RatNetworking limits." + (this.sending == PacketFlow.CLIENTBOUND
                        ? "clientbound" : "serverbound") + "MaxPacketSize)");
        }
    }
}
