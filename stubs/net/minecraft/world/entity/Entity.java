// Stand-in for Minecraft's Entity: an id and a horizontal position; walkers follow a fixed small square path.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected ServerLevel level;
    private double x;
    private double z;
    private final boolean walking;
    private int walked;

    public Entity(ServerLevel level, double x, double z, boolean walking) {
        this.level = level;
        this.x = x;
        this.z = z;
        this.walking = walking;
    }

    /** getId */
    public int m_19879_() {
        return id;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getZ() {
        return z;
    }

    /** getBlockX */
    public int m_146903_() {
        return (int) Math.floor(x);
    }

    /** getBlockZ */
    public int m_146907_() {
        return (int) Math.floor(z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(SectionPos.m_123171_(m_146903_()), SectionPos.m_123171_(m_146907_()));
    }

    public void setPos(double x, double z) {
        long oldKey = SectionPos.of(this).asLong();
        this.x = x;
        this.z = z;
        if (this.level != null) {
            this.level.entityMoved(this, oldKey);
        }
    }

    /** Walkers go one block a tick around a square of 24 blocks a side, crossing section borders. */
    public void tick() {
        if (walking) {
            int side = walked++ / 24 % 4;
            setPos(x + (side == 0 ? 1 : side == 2 ? -1 : 0), z + (side == 1 ? 1 : side == 3 ? -1 : 0));
        }
    }
}
