/*
 * Wraps the per-player update calls on ChunkMap.TrackedEntity in move and tick()V, so each call is
 * made only when TrackingFilter.canSkip returns false for that player. canSkip receives the
 * entity's f_140472_ and f_140475_ fields, the player, and this ChunkMap's f_140126_.
 */
package com.ralranix.ratnetworking.mixin.tracking;

import com.ralranix.ratnetworking.server.TrackingFilter;

import java.util.List;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Gates per-player entity tracking updates behind the tracking filter. Both redirects are optional
 * (require = 0).
 */
@Mixin(value = ChunkMap.class, priority = 1100)
public abstract class ChunkMapTrackingMixin {

    @Shadow
    int f_140126_;

    @Redirect(method = "move",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ChunkMap$TrackedEntity;updatePlayer(Lnet/minecraft/server/level/ServerPlayer;)V"),
            require = 0)
    private void ratnetworking$updatePlayer(final ChunkMap.TrackedEntity tracked, final ServerPlayer player) {
        // When canSkip returns true, the call is dropped for this player, not deferred.
        if (!TrackingFilter.canSkip(tracked.f_140472_, tracked.f_140475_, player, this.f_140126_)) {
            tracked.m_140497_(player);
        }
    }

    @Redirect(method = { "move", "tick()V" },
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ChunkMap$TrackedEntity;updatePlayers(Ljava/util/List;)V"),
            require = 0)
    private void ratnetworking$updatePlayers(final ChunkMap.TrackedEntity tracked, final List<ServerPlayer> players) {
        // Read once, so every player in this list is checked against the same value.
        final int viewDistance = this.f_140126_;
        // Each player is filtered independently, so one list can end with some players updated and
        // others skipped.
        for (int i = 0, size = players.size(); i < size; i++) {
            final ServerPlayer player = players.get(i);
            if (!TrackingFilter.canSkip(tracked.f_140472_, tracked.f_140475_, player, viewDistance)) {
                tracked.m_140497_(player);
            }
        }
    }
}
