package com.ralranix.ratnetworking.mixin.limits;

import com.ralranix.ratnetworking.net.Limits;

import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Raises the vanilla 2 MiB cap of a chunk's section data to the clientbound packet limit.
 */
@Mixin(ClientboundLevelChunkPacketData.class)
public abstract class ClientboundLevelChunkPacketDataLimitMixin {

    @ModifyConstant(method = "<init>(Lnet/minecraft/network/FriendlyByteBuf;II)V",
            constant = @Constant(intValue = 2097152))
    private int ratnetworking$maxChunkData(final int original) {
        return Math.max(original, Limits.clientbound());
    }
}
