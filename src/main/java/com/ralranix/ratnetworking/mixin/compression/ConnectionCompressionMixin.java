/*
 * Takes over Connection.setupCompression to put the mod's compression handlers into the Netty
 * pipeline under the vanilla names "decompress" and "compress". When the channel is missing, or
 * either slot holds a handler it does not know, it returns without cancelling, so vanilla runs
 * instead. Otherwise a negative threshold removes both handlers. A non-negative one creates each
 * handler that is not yet the mod's own, or updates the threshold on an existing one. New handlers
 * share one SharedCompressor, and any vanilla handler they replace has its Inflater or Deflater
 * ended.
 */
package com.ralranix.ratnetworking.mixin.compression;

import com.ralranix.ratnetworking.mixin.access.CompressionDecoderAccessor;
import com.ralranix.ratnetworking.mixin.access.CompressionEncoderAccessor;
import com.ralranix.ratnetworking.net.NativeSupport;
import com.ralranix.ratnetworking.net.compression.RNCompressDecoder;
import com.ralranix.ratnetworking.net.compression.RNCompressEncoder;
import com.ralranix.ratnetworking.net.compression.SharedCompressor;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;

import net.minecraft.network.CompressionDecoder;
import net.minecraft.network.CompressionEncoder;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Connection.class)
public abstract class ConnectionCompressionMixin {
    @Shadow private Channel f_129468_;
    @Shadow @Final private PacketFlow f_129466_;

    @Inject(method = "setupCompression", at = @At("HEAD"), cancellable = true)
    private void ratnetworking$setupCompression(int threshold, boolean validate, CallbackInfo ci) {
        // With no channel there is no pipeline to edit, so vanilla setupCompression handles the
        // call.
        if (f_129468_ == null) return;
        ChannelPipeline pipeline = f_129468_.pipeline();
        ChannelHandler decoder = pipeline.get("decompress");
        ChannelHandler encoder = pipeline.get("compress");
        // Leave pipelines with foreign compression handlers to vanilla
        if (!known(decoder) || !known(encoder)) return;

        // A negative threshold turns compression off. Cancelling stops vanilla from touching the
        // pipeline again after the handlers are removed.
        if (threshold < 0) {
            if (decoder != null) pipeline.remove("decompress");
            if (encoder != null) pipeline.remove("compress");
            ci.cancel();
            return;
        }

        boolean newDecoder = !(decoder instanceof RNCompressDecoder);
        boolean newEncoder = !(encoder instanceof RNCompressEncoder);
        // The second argument counts the handlers that will use this compressor. With a vanilla
        // decoder and an existing RNCompressEncoder it is 1; with both slots empty it is 2. When
        // both handlers are already the mod's own, shared stays null, and neither branch below
        // creates a handler that would take it.
        SharedCompressor shared = newDecoder || newEncoder
                ? new SharedCompressor(NativeSupport.newCompressor(), (newDecoder ? 1 : 0) + (newEncoder ? 1 : 0))
                : null;

        if (newDecoder) {
            RNCompressDecoder replacement = new RNCompressDecoder(shared, f_129466_, threshold, validate);
            if (decoder != null) {
                // replace keeps the handler's name and position, so later lookups by "decompress"
                // still find it.
                pipeline.replace("decompress", "decompress", replacement);
            } else {
                // Placed before "decoder", so inbound bytes are decompressed before packet
                // decoding sees them.
                pipeline.addBefore("decoder", "decompress", replacement);
            }
            // Only a replaced vanilla decoder is ended, which releases its Inflater's native zlib
            // memory. An empty slot has nothing to end.
            if (decoder instanceof CompressionDecoder) ratnetworking$endVanilla(decoder);
        } else {
            ((RNCompressDecoder) decoder).setThreshold(threshold, validate);
        }

        if (newEncoder) {
            RNCompressEncoder replacement = new RNCompressEncoder(shared, threshold);
            if (encoder != null) {
                pipeline.replace("compress", "compress", replacement);
            } else {
                // Placed before "encoder", nearer the pipeline head, so outbound data is
                // compressed after the encoder has serialised the packet.
                pipeline.addBefore("encoder", "compress", replacement);
            }
            if (encoder instanceof CompressionEncoder) ratnetworking$endVanilla(encoder);
        } else {
            ((RNCompressEncoder) encoder).setThreshold(threshold);
        }

        ci.cancel();
    }

    /**
     * A null slot counts as known because it is simply empty. Vanilla handlers are matched by
     * exact class, so a subclass counts as foreign and leaves the pipeline to vanilla.
     */
    private static boolean known(ChannelHandler handler) {
        return handler == null
                || handler instanceof RNCompressDecoder
                || handler instanceof RNCompressEncoder
                || handler.getClass() == CompressionDecoder.class
                || handler.getClass() == CompressionEncoder.class;
    }

    private static void ratnetworking$endVanilla(ChannelHandler handler) {
        if (handler instanceof CompressionDecoder d) {
            ((CompressionDecoderAccessor) d).ratnetworking$inflater().end();
        } else if (handler instanceof CompressionEncoder e) {
            ((CompressionEncoderAccessor) e).ratnetworking$deflater().end();
        }
    }
}
