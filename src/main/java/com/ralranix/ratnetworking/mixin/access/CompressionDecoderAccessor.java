/*
 * Exposes CompressionDecoder's private inflater so ConnectionCompressionMixin can end it when a
 * vanilla decoder is replaced.
 */
package com.ralranix.ratnetworking.mixin.access;

import java.util.zip.Inflater;

import net.minecraft.network.CompressionDecoder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CompressionDecoder.class)
public interface CompressionDecoderAccessor {
    @Accessor("inflater")
    Inflater ratnetworking$inflater();
}
