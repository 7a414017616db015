/*
 * Installs FlushControl.Handler at the front of a serverbound Connection's Netty pipeline when its
 * channel becomes active, and marks that connection so tick stops flushing the channel directly.
 * The per-connection ratnetworking$flushHandled flag is the only state the two injections share.
 * The tick redirect reads it to choose between FlushControl.onConnectionTick and a plain
 * Channel.flush.
 */
package com.ralranix.ratnetworking.mixin.flush;

import com.ralranix.ratnetworking.net.flush.FlushControl;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Installs the {@link FlushControl.Handler} on server-side (serverbound) channels and makes the
 * Connection tick flush through it.
 */
@Mixin(Connection.class)
public abstract class ConnectionFlushMixin {

    @Shadow
    private Channel f_129468_;

    @Shadow
    public abstract boolean m_129531_();

    @Shadow
    @Final
    private PacketFlow f_129466_;

    /**
     * Set only when this connection adds the handler itself, so a connection that found the
     * handler already present keeps flushing directly.
     */
    @Unique
    private boolean ratnetworking$flushHandled;

    @Inject(method = "channelActive", at = @At("TAIL"), remap = false)
    private void ratnetworking$addFlushHandler(final ChannelHandlerContext ctx, final CallbackInfo ci) {
        // Skipping when HANDLER_NAME is already in the pipeline avoids Netty's duplicate-name
        // exception.
        if (this.f_129468_ != null
                && this.f_129466_ == PacketFlow.SERVERBOUND
                && !this.m_129531_()
                && this.f_129468_.pipeline().get(FlushControl.HANDLER_NAME) == null) {
            this.f_129468_.pipeline().addFirst(FlushControl.HANDLER_NAME, new FlushControl.Handler());
            this.ratnetworking$flushHandled = true;
        }
    }

    /** Routes tick's flush through {@link FlushControl} on connections where the handler is installed;
     * all other connections keep the plain flush. */
    @Redirect(method = "tick",
            at = @At(value = "INVOKE", target = "Lio/netty/channel/Channel;flush()Lio/netty/channel/Channel;", remap = false))
    private Channel ratnetworking$tickFlush(final Channel channel) {
        if (this.ratnetworking$flushHandled) {
            FlushControl.onConnectionTick(channel);
            // Returns the channel itself, the same value Channel.flush returns, so the caller's
            // result is unchanged.
            return channel;
        }
        return channel.flush();
    }
}
