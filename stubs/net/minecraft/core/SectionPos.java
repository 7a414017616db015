// Stand-in for Minecraft's SectionPos: a 16x16x16 section's coordinates.
package net.minecraft.core;

import net.minecraft.world.entity.Entity;

public record SectionPos(int x, int y, int z) {
    public static SectionPos of(Entity entity) {
        // y is fixed at 0 here; Minecraft's SectionPos.of also uses the entity's block Y.
        return new SectionPos(m_123171_(entity.m_146903_()), 0, m_123171_(entity.m_146907_()));
    }

    /** x */
    public int m_123170_() {
        return x;
    }

    /** z */
    public int m_123222_() {
        return z;
    }

    /** blockToSectionCoord */
    public static int m_123171_(int block) {
        return block >> 4;
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | (long) y & 0xFFFFFL | ((long) z & 0x3FFFFFL) << 20;
    }

    public long asLong() {
        return asLong(x, y, z);
    }
}
