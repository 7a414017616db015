package com.ralranix.ratnetworking.mixin.leaks;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import net.minecraft.server.network.LegacyQueryHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops data that reaches the legacy server-list ping handler after its connection closed. Vanilla
 * would still answer it or pass it on, through a pipeline that may already be torn down, and the
 * message would not be released.
 */
@Mixin(LegacyQueryHandler.class)
public abstract class LegacyQueryHandlerMixin {

    @Inject(method = "channelRead", at = @At("HEAD"), cancellable = true, remap = false)
    private void ratnetworking$dropWhenClosed(final ChannelHandlerContext ctx, final Object msg, final CallbackInfo ci) {
        if (!ctx.channel().isActive()) {
            // Nobody else will see the message, so its reference is released here.
            ReferenceCountUtil.release(msg);
            ci.cancel();
        }
    }
}
