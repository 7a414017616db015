/*
 * After vanilla configures a pipeline's framing, replaces the "splitter" decoder with
 * RNFrameDecoder when Features.FRAME_DECODER is on. The "prepender" is replaced with
 * RNLengthPrepender whatever that flag says, with Features.PREPENDER passed into the new
 * prepender.
 */
package com.ralranix.ratnetworking.mixin.frame;

import com.ralranix.ratnetworking.Features;
import com.ralranix.ratnetworking.net.RNFrameDecoder;
import com.ralranix.ratnetworking.net.RNLengthPrepender;

import io.netty.channel.ChannelPipeline;

import net.minecraft.network.Connection;
import net.minecraft.network.Varint21FrameDecoder;
import net.minecraft.network.Varint21LengthFieldPrepender;
import net.minecraft.network.protocol.PacketFlow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Swaps the vanilla framing codecs for Rat Networking's equivalents (decoder switchable by feature
 * flag, length prepender always swapped).
 */
@Mixin(Connection.class)
public abstract class ConnectionSerializationMixin {

    @Inject(method = "configureSerialization", at = @At("TAIL"))
    private static void ratnetworking$replaceFraming(final ChannelPipeline pipeline, final PacketFlow receiving, final CallbackInfo ci) {
        // The exact-class comparison leaves a subclass or any other handler under this name
        // untouched, and a missing handler is skipped as well.
        if (Features.FRAME_DECODER && pipeline.get("splitter") != null
                && pipeline.get("splitter").getClass() == Varint21FrameDecoder.class) {
            // Reusing the same name keeps later lookups of "splitter" working.
            pipeline.replace("splitter", "splitter", new RNFrameDecoder(receiving));
        }

        if (pipeline.get("prepender") != null
                && pipeline.get("prepender").getClass() == Varint21LengthFieldPrepender.class) {
            pipeline.replace("prepender", "prepender", new RNLengthPrepender(receiving.m_178539_(), Features.PREPENDER));
        }
    }
}
