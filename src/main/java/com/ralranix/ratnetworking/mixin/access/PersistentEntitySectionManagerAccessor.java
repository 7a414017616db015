/*
 * Exposes the private sectionStorage of a PersistentEntitySectionManager, linking
 * ServerLevelAccessor's entity manager to EntitySectionStorageAccessor.
 */
package com.ralranix.ratnetworking.mixin.access;

import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PersistentEntitySectionManager.class)
public interface PersistentEntitySectionManagerAccessor {
    @Accessor("sectionStorage")
    EntitySectionStorage<?> ratnetworking$sectionStorage();
}
