/*
 * Replaces the 600 constant in the login listener's tick with RNConfig.loginTimeoutSeconds
 * converted to ticks.
 */
package com.ralranix.ratnetworking.mixin.timeouts;

import com.ralranix.ratnetworking.config.RNConfig;

import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Sets the server login handshake timeout (vanilla: 600 ticks = 30s) from the configured seconds. */
@Mixin(ServerLoginPacketListenerImpl.class)
public abstract class ServerLoginTimeoutMixin {

    @ModifyConstant(method = "tick", constant = @Constant(intValue = 600), require = 0)
    private int ratnetworking$loginTicks(final int original) {
        // Twenty ticks per second, so 30 seconds gives 600 and 60 gives 1200. A smaller configured
        // value shortens the timeout.
        return RNConfig.loginTimeoutSeconds * 20;
    }
}
