/*
 * Exposes EntitySectionStorage's private map of sections by long key, and calls its private
 * getChunkSections. This is the last step after ServerLevelAccessor and
 * PersistentEntitySectionManagerAccessor.
 */
package com.ralranix.ratnetworking.mixin.access;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongSortedSet;

import net.minecraft.world.level.entity.EntitySection;
import net.minecraft.world.level.entity.EntitySectionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(EntitySectionStorage.class)
public interface EntitySectionStorageAccessor {
    @Accessor("sections")
    Long2ObjectMap<EntitySection<?>> ratnetworking$sections();

    /**
     * Returns the sorted set of section keys that getChunkSections finds for the chunk column at
     * chunkX, chunkZ.
     */
    @Invoker("getChunkSections")
    LongSortedSet ratnetworking$getChunkSections(int chunkX, int chunkZ);
}
