/*
 * Exposes CompressionEncoder's private deflater so ConnectionCompressionMixin can end it when a
 * vanilla encoder is replaced.
 */
package com.ralranix.ratnetworking.mixin.access;

import java.util.zip.Deflater;

import net.minecraft.network.CompressionEncoder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CompressionEncoder.class)
public interface CompressionEncoderAccessor {
    @Accessor("deflater")
    Deflater ratnetworking$deflater();
}
