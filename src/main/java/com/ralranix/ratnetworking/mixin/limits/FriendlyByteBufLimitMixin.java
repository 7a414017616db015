package com.ralranix.ratnetworking.mixin.limits;

import com.ralranix.ratnetworking.config.RNConfig;

import net.minecraft.network.FriendlyByteBuf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Applies the configured NBT quota to readNbt() and the configured default string length to
 * readUtf() and writeUtf(String). Calls that pass their own limit are left alone.
 */
@Mixin(FriendlyByteBuf.class)
public abstract class FriendlyByteBufLimitMixin {

    /**
     * Only the no-argument readNbt creates the 2 MiB accounter; the descriptor keeps the overload
     * taking an NbtAccounter out.
     */
    @ModifyConstant(method = "readNbt()Lnet/minecraft/nbt/CompoundTag;", constant = @Constant(longValue = 2097152L))
    private long ratnetworking$nbtQuota(final long original) {
        // The config never goes below 2 MiB, so this only raises the quota.
        return Math.max(original, RNConfig.nbtQuota);
    }

    @ModifyConstant(method = { "readUtf()Ljava/lang/String;", "writeUtf(Ljava/lang/String;)Lnet/minecraft/network/FriendlyByteBuf;" },
            constant = @Constant(intValue = 32767))
    private int ratnetworking$maxStringLength(final int original) {
        // Read and write share the value, so a string written here can be read by the other side
        // when it runs the same config.
        return Math.max(original, RNConfig.maxStringLength);
    }
}
