package com.ralranix.ratnetworking.server;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

/**
 * Decides when an entity tracker's per-player update can be skipped without changing its result.
 */
public final class TrackingFilter {
    private TrackingFilter() {
    }

    /**
     * True only when updatePlayer could not change anything: the player is not tracking the entity
     * and is farther away horizontally than any effective range allows (view distance * 16 blocks).
     * Block coordinates are used, so each axis is shortened by one block to stay on the safe side.
     */
    public static boolean canSkip(Entity entity, Set<ServerPlayerConnection> seenBy, ServerPlayer player,
            int viewDistance) {
        if (player == entity || seenBy.contains(player.f_8906_)) {
            return false;
        }
        long dx = Math.max(0, Math.abs((long) player.m_146903_() - entity.m_146903_()) - 1);
        long dz = Math.max(0, Math.abs((long) player.m_146907_() - entity.m_146907_()) - 1);
        long range = viewDistance * 16L;
        return dx * dx + dz * dz > range * range;
    }
}
