/*
 * Exposes the private storage multimap of an EntitySection, giving direct read access to the
 * objects one section holds.
 */
package com.ralranix.ratnetworking.mixin.access;

import net.minecraft.util.ClassInstanceMultiMap;
import net.minecraft.world.level.entity.EntitySection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntitySection.class)
public interface EntitySectionAccessor {
    @Accessor("storage")
    ClassInstanceMultiMap<?> ratnetworking$storage();
}
