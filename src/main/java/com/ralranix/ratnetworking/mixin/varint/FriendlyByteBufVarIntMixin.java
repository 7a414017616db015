package com.ralranix.ratnetworking.mixin.varint;

import com.ralranix.ratnetworking.net.VarInts;

import net.minecraft.network.FriendlyByteBuf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(FriendlyByteBuf.class)
public abstract class FriendlyByteBufVarIntMixin {

    /**
     * @reason Replace iterative varint size computation with a table lookup.
     */
    @Overwrite
    public static int m_130053_(int value) {
        // Callers size buffers from this, so it must agree byte for byte with VarInts.write.
        return VarInts.size(value);
    }
}
