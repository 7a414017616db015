/*
 * Narrows the entity map that playerLoadedChunk reads to the entries
 * ChunkEntityLookup.trackedInChunk returns for the chunk being sent. The HEAD injection stores
 * that chunk in ratnetworking$sendingChunk, and the field-read redirect consumes it. The two
 * injections therefore cooperate only within a single playerLoadedChunk call on the same ChunkMap.
 */
package com.ralranix.ratnetworking.mixin.tracking;

import com.ralranix.ratnetworking.server.ChunkEntityLookup;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;

import org.apache.commons.lang3.mutable.MutableObject;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the whole-level entity map read in {@code playerLoadedChunk} with the tracked entities of
 * the chunk being sent. Both injections are optional (require = 0); if the lookup yields nothing the
 * full map is used.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapEntityLookupMixin {

    @Shadow
    @Final
    ServerLevel f_140133_;

    @Shadow
    @Final
    private Int2ObjectMap<ChunkMap.TrackedEntity> f_140150_;

    @Unique
    private LevelChunk ratnetworking$sendingChunk;

    @Inject(method = "playerLoadedChunk", at = @At("HEAD"), require = 0)
    private void ratnetworking$rememberChunk(final ServerPlayer player,
            final MutableObject<ClientboundLevelChunkWithLightPacket> packet,
            final LevelChunk chunk, final CallbackInfo ci) {
        // Stored per ChunkMap instance and overwritten on every call.
        this.ratnetworking$sendingChunk = chunk;
    }

    @Redirect(method = "playerLoadedChunk",
            at = @At(value = "FIELD",
                    target = "Lnet/minecraft/server/level/ChunkMap;entityMap:Lit/unimi/dsi/fastutil/ints/Int2ObjectMap;",
                    opcode = Opcodes.GETFIELD), require = 0)
    private Int2ObjectMap<ChunkMap.TrackedEntity> ratnetworking$entitiesInChunk(final ChunkMap self) {
        final LevelChunk chunk = this.ratnetworking$sendingChunk;
        // Cleared on first use. If playerLoadedChunk reads entityMap more than once, only the
        // first read is narrowed, and later reads get f_140150_.
        this.ratnetworking$sendingChunk = null;
        // With no stored chunk, for instance when the HEAD injection did not apply, the whole map
        // is returned.
        if (chunk == null) {
            return this.f_140150_;
        }

        final Int2ObjectMap<ChunkMap.TrackedEntity> inChunk =
                ChunkEntityLookup.trackedInChunk(this.f_140133_, this.f_140150_, chunk.m_7697_());
        // Only a null result falls back. Any non-null map, even an empty one, replaces the full
        // map for this read.
        return inChunk != null ? inChunk : this.f_140150_;
    }
}
