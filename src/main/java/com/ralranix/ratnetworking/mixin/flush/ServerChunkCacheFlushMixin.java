/*
 * Holds flushes for the players given by f_8329_.m_6907_() for the length of each tickChunks call,
 * and releases them when it returns. One batch field carries the hold from the HEAD injection to
 * the RETURN injection.
 */
package com.ralranix.ratnetworking.mixin.flush;

import com.ralranix.ratnetworking.net.flush.FlushControl;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Coalesces the packets produced during each {@code ServerChunkCache.tickChunks} into a single flush
 * per connection of the level's players.
 */
@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheFlushMixin {

    @Shadow
    @Final
    ServerLevel f_8329_;

    @Unique
    private FlushControl.Batch ratnetworking$batch;

    @Inject(method = "tickChunks", at = @At("HEAD"))
    private void ratnetworking$holdFlushes(final CallbackInfo ci) {
        // A batch still set here was never released, for example when tickChunks exited by
        // exception before RETURN ran. Releasing it first keeps the hold from being overwritten
        // and left pinned.
        final FlushControl.Batch previous = this.ratnetworking$batch;
        if (previous != null) {
            previous.release();
        }
        this.ratnetworking$batch = FlushControl.hold(this.f_8329_.m_6907_());
    }

    @Inject(method = "tickChunks", at = @At("RETURN"))
    private void ratnetworking$releaseFlushes(final CallbackInfo ci) {
        final FlushControl.Batch batch = this.ratnetworking$batch;
        // Cleared before release, so the next HEAD does not release the same batch again.
        this.ratnetworking$batch = null;
        if (batch != null) {
            batch.release();
        }
    }
}
