// Stand-in for Minecraft's EntitySectionStorage: entity sections by packed section position.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongAVLTreeSet;
import it.unimi.dsi.fastutil.longs.LongSortedSet;

import net.minecraft.core.SectionPos;

public class EntitySectionStorage<T> {
    private final Long2ObjectMap<EntitySection<T>> sections = new Long2ObjectOpenHashMap<>();
    private final LongSortedSet sectionIds = new LongAVLTreeSet();

    /** The keys of the sections of one chunk column. */
    LongSortedSet getChunkSections(int x, int z) {
        return this.sectionIds.subSet(SectionPos.asLong(x, 0, z), SectionPos.asLong(x, -1, z) + 1L);
    }

    public EntitySection<T> getOrCreateSection(long key) {
        EntitySection<T> section = this.sections.get(key);
        if (section == null) {
            // New sections get no visibility status here, unlike the game, which sets one for each
            // new section.
            section = new EntitySection<>();
            this.sections.put(key, section);
            this.sectionIds.add(key);
        }
        return section;
    }

    public void remove(long key, T entity) {
        EntitySection<T> section = this.sections.get(key);
        if (section != null && section.remove(entity) && section.isEmpty()) {
            this.sections.remove(key);
            this.sectionIds.remove(key);
        }
    }
}
