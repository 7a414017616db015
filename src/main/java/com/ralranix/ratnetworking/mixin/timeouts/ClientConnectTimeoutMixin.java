/*
 * Replaces the int constant 30 in Connection$1.initChannel with RNConfig.readTimeoutSeconds.
 */
package com.ralranix.ratnetworking.mixin.timeouts;

import com.ralranix.ratnetworking.config.RNConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Replaces the client-side read timeout (vanilla: 30 seconds) with the configured value. */
@Mixin(targets = "net.minecraft.network.Connection$1")
public abstract class ClientConnectTimeoutMixin {

    @ModifyConstant(method = "initChannel", constant = @Constant(intValue = 30), remap = false, require = 0)
    private int ratnetworking$readTimeout(final int original) {
        // The configured value is used as is, with no lower bound, so it can be below 30. Every
        // int literal 30 in initChannel is replaced.
        return RNConfig.readTimeoutSeconds;
    }
}
