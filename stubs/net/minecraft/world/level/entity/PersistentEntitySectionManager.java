// Stand-in for Minecraft's PersistentEntitySectionManager: keeps each entity in the section it stands in.
package net.minecraft.world.level.entity;

import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;

public class PersistentEntitySectionManager<T extends Entity> {
    final EntitySectionStorage<T> sectionStorage = new EntitySectionStorage<>();

    public void addNewEntity(T entity) {
        this.sectionStorage.getOrCreateSection(SectionPos.of(entity).asLong()).add(entity);
    }

    public void removeEntity(T entity, long key) {
        this.sectionStorage.remove(key, entity);
    }

    /** Moves the entity from the section it was in to the one it stands in now. */
    public void updateSection(T entity, long oldKey) {
        long key = SectionPos.of(entity).asLong();
        if (key != oldKey) {
            this.sectionStorage.remove(oldKey, entity);
            this.sectionStorage.getOrCreateSection(key).add(entity);
        }
    }
}
