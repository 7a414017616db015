/*
 * Deciphers each inbound buffer in place with a VelocityCipher and emits a slice of the result,
 * closing the cipher when the handler is removed from the pipeline.
 */
package com.ralranix.ratnetworking.net.cipher;

import com.ralranix.ratnetworking.net.NativeSupport;
import com.velocitypowered.natives.encryption.VelocityCipher;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

/**
 * Deciphers inbound bytes in place on a cipher-compatible buffer.
 */
public class RNCipherDecoder extends MessageToMessageDecoder<ByteBuf> {

    private final VelocityCipher cipher;

    public RNCipherDecoder(VelocityCipher cipher) {
        this.cipher = cipher;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Emitting a slice limits the output to the readable bytes of the compatible buffer.
        ByteBuf compatible = NativeSupport.ensureCompatible(ctx.alloc(), cipher, in, true).slice();
        try {
            cipher.process(compatible);
            out.add(compatible);
        } catch (Throwable t) {
            // Releasing on failure keeps the buffer from leaking before the error propagates.
            compatible.release();
            throw t;
        }
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        cipher.close();
    }
}
