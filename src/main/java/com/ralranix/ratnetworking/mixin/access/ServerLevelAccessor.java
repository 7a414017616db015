/*
 * Exposes ServerLevel's private entityManager, the first step of the chain through
 * PersistentEntitySectionManagerAccessor to the entity section storage.
 */
package com.ralranix.ratnetworking.mixin.access;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerLevel.class)
public interface ServerLevelAccessor {
    @Accessor("entityManager")
    PersistentEntitySectionManager<Entity> ratnetworking$entityManager();
}
