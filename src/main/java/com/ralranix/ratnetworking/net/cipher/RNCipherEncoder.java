/*
 * Enciphers each outbound buffer in place with a VelocityCipher and passes it on, closing the
 * cipher when the handler is removed.
 */
package com.ralranix.ratnetworking.net.cipher;

import com.ralranix.ratnetworking.net.NativeSupport;
import com.velocitypowered.natives.encryption.VelocityCipher;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

/** Enciphers outbound bytes. */
public class RNCipherEncoder extends MessageToMessageEncoder<ByteBuf> {

    private final VelocityCipher cipher;

    public RNCipherEncoder(VelocityCipher cipher) {
        this.cipher = cipher;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) {
        // Unlike the decoder, the whole compatible buffer is emitted without slicing.
        ByteBuf compatible = NativeSupport.ensureCompatible(ctx.alloc(), cipher, msg, true);
        try {
            cipher.process(compatible);
            out.add(compatible);
        } catch (Throwable t) {
            // The buffer is released before rethrowing so a failed cipher call leaks nothing.
            compatible.release();
            throw t;
        }
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        cipher.close();
    }
}
