// Stand-in for Minecraft's EntitySection: the entities stored in one section.
package net.minecraft.world.level.entity;

import net.minecraft.util.ClassInstanceMultiMap;

public class EntitySection<T> {
    private final ClassInstanceMultiMap<T> storage = new ClassInstanceMultiMap<>();

    public void add(T entity) {
        storage.add(entity);
    }

    public boolean remove(T entity) {
        return storage.remove(entity);
    }

    public boolean isEmpty() {
        return storage.isEmpty();
    }
}
