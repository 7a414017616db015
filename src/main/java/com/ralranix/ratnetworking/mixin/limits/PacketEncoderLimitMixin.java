package com.ralranix.ratnetworking.mixin.limits;

import com.ralranix.ratnetworking.net.Limits;

import net.minecraft.network.PacketEncoder;
import net.minecraft.network.protocol.PacketFlow;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Replaces the encoder's 8 MiB packet size check with the outbound limit of the direction it
 * encodes for.
 */
@Mixin(PacketEncoder.class)
public abstract class PacketEncoderLimitMixin {

    /**
     * The direction the encoder writes packets for, i.e. the direction this side sends.
     */
    @Shadow
    @Final
    private PacketFlow f_130543_;

    @ModifyConstant(method = "encode", remap = false, constant = @Constant(intValue = 8388608))
    private int ratnetworking$maxPacketSize(final int original) {
        // No vanilla floor: Limits.maxOutbound is the configured cap, 8 MiB at least.
        return Limits.maxOutbound(this.f_130543_);
    }
}
