package com.ralranix.ratnetworking.server;

import com.ralranix.ratnetworking.mixin.access.EntitySectionAccessor;
import com.ralranix.ratnetworking.mixin.access.EntitySectionStorageAccessor;
import com.ralranix.ratnetworking.mixin.access.PersistentEntitySectionManagerAccessor;
import com.ralranix.ratnetworking.mixin.access.ServerLevelAccessor;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongIterator;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.entity.EntitySection;
import net.minecraft.world.level.entity.EntitySectionStorage;

/**
 * Finds the tracked entities of one chunk through the level's entity sections instead of the whole
 * entity map.
 */
public final class ChunkEntityLookup {
    private ChunkEntityLookup() {
    }

    /**
     * The tracked entities whose entity stands in the chunk, keyed by entity id, or null when the
     * section path can't be walked, so the caller falls back to the whole map.
     */
    public static Int2ObjectMap<ChunkMap.TrackedEntity> trackedInChunk(ServerLevel level,
            Int2ObjectMap<ChunkMap.TrackedEntity> entityMap, ChunkPos chunkPos) {
        try {
            EntitySectionStorage<?> storage = ((PersistentEntitySectionManagerAccessor)
                    ((ServerLevelAccessor) level).ratnetworking$entityManager()).ratnetworking$sectionStorage();
            EntitySectionStorageAccessor sections = (EntitySectionStorageAccessor) storage;
            Long2ObjectMap<EntitySection<?>> byKey = sections.ratnetworking$sections();
            Int2ObjectMap<ChunkMap.TrackedEntity> result = new Int2ObjectOpenHashMap<>();
            LongIterator keys = sections.ratnetworking$getChunkSections(chunkPos.f_45578_, chunkPos.f_45579_).iterator();
            while (keys.hasNext()) {
                EntitySection<?> section = byKey.get(keys.nextLong());
                if (section == null) {
                    continue;
                }
                for (Object value : ((EntitySectionAccessor) section).ratnetworking$storage()) {
                    int id = ((Entity) value).m_19879_();
                    ChunkMap.TrackedEntity tracked = entityMap.get(id);
                    if (tracked != null) {
                        result.put(id, tracked);
                    }
                }
            }
            return result;
        } catch (RuntimeException | LinkageError e) {
            // Another mod changed the section path: the caller uses the whole map.
            return null;
        }
    }
}
