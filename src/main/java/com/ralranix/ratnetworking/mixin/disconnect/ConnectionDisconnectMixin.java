package com.ralranix.ratnetworking.mixin.disconnect;

import io.netty.channel.ChannelFuture;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Lets disconnect return as soon as the close is started. Vanilla waits for it, which blocks the
 * calling (server) thread while the channel's event loop is busy.
 */
@Mixin(Connection.class)
public abstract class ConnectionDisconnectMixin {

    @Redirect(method = "disconnect",
            at = @At(value = "INVOKE", target = "Lio/netty/channel/ChannelFuture;awaitUninterruptibly()Lio/netty/channel/ChannelFuture;",
                    remap = false))
    private ChannelFuture ratnetworking$dontWait(final ChannelFuture close) {
        // The close still completes on the event loop; channelInactive follows as usual.
        return close;
    }
}
