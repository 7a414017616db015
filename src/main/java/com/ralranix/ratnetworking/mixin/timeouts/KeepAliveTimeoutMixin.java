package com.ralranix.ratnetworking.mixin.timeouts;

import com.ralranix.ratnetworking.config.RNConfig;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Extends the server's keep-alive timeout to the configured value while a keep-alive is pending.
 * This is a pure increase: the vanilla value is never shortened.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class KeepAliveTimeoutMixin {

    @Shadow
    private boolean f_9748_;

    /**
     * The constant is in milliseconds. With require = 0, a missing constant changes nothing.
     */
    @ModifyConstant(method = "tick", constant = @Constant(longValue = 15_000L), require = 0)
    private long ratnetworking$keepAlive(final long original) {
        // Only applied while f_9748_ is set. A config of 60 gives 60000 ms, while 10 gives 10000,
        // so 15000 stays. The 1000L multiplier keeps the product in long.
        return this.f_9748_ ? Math.max(original, RNConfig.keepAliveTimeoutSeconds * 1000L) : original;
    }
}
