package com.ralranix.ratnetworking.mixin.flush;

import com.ralranix.ratnetworking.net.flush.FlushControl;

import java.util.ArrayDeque;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Coalesces all packet writes caused by a single player status/movement update (and the chunk
 * tracking it triggers) into one Netty flush per player connection.
 */
@Mixin(value = ChunkMap.class, priority = 1100)
public abstract class ChunkMapFlushMixin {

    /**
     * Stack of open batches, one entry per in-flight updatePlayerStatus or move call. push and
     * poll both work on the head, so nested calls release innermost first.
     */
    @Unique
    private final ArrayDeque<FlushControl.Batch> ratnetworking$batches = new ArrayDeque<>();

    @Inject(method = "updatePlayerStatus", at = @At("HEAD"))
    private void ratnetworking$holdOnStatus(final ServerPlayer player, final boolean added, final CallbackInfo ci) {
        // This entry must be polled by the matching RETURN handler. The tick drain catches it if
        // RETURN is skipped.
        this.ratnetworking$batches.push(FlushControl.hold(player));
    }

    @Inject(method = "updatePlayerStatus", at = @At("RETURN"))
    private void ratnetworking$releaseOnStatus(final ServerPlayer player, final boolean added, final CallbackInfo ci) {
        // poll gives null on an empty deque, for example when tick has already drained it.
        final FlushControl.Batch batch = this.ratnetworking$batches.poll();
        if (batch != null) {
            batch.release();
        }
    }

    @Inject(method = "move", at = @At("HEAD"))
    private void ratnetworking$holdOnMove(final ServerPlayer player, final CallbackInfo ci) {
        // Only hold flushes when the player crosses into another chunk column; otherwise push an
        // empty batch so the RETURN handler stays paired.
        final SectionPos last = player.m_8965_();
        // A difference on either comparison is enough to hold flushes for this player.
        final boolean crossesChunk = last.m_123170_() != SectionPos.m_123171_(player.m_146903_())
                || last.m_123222_() != SectionPos.m_123171_(player.m_146907_());
        // A batch is pushed even when nothing is held, so every HEAD keeps exactly one matching
        // RETURN poll.
        this.ratnetworking$batches.push(crossesChunk ? FlushControl.hold(player) : FlushControl.Batch.none());
    }

    @Inject(method = "move", at = @At("RETURN"))
    private void ratnetworking$releaseOnMove(final ServerPlayer player, final CallbackInfo ci) {
        final FlushControl.Batch batch = this.ratnetworking$batches.poll();
        if (batch != null) {
            batch.release();
        }
    }

    /** Safety net so a release missed by an exception path can never permanently pin a connection's flush. */
    @Inject(method = "tick()V", at = @At("HEAD"))
    private void ratnetworking$releaseLeftovers(final CallbackInfo ci) {
        FlushControl.Batch batch;
        // An exception in updatePlayerStatus or move skips RETURN and leaves entries behind. This
        // drains every one of them.
        while ((batch = this.ratnetworking$batches.poll()) != null) {
            batch.release();
        }
    }
}
