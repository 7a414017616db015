// Stand-in for Minecraft's ChunkPos.
package net.minecraft.world.level;

public final class ChunkPos {
    /** x */
    public final int f_45578_;
    /** z */
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    public int x() {
        return f_45578_;
    }

    public int z() {
        return f_45579_;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos pos && pos.f_45578_ == f_45578_ && pos.f_45579_ == f_45579_;
    }

    @Override
    public int hashCode() {
        // Hash values differ from the game's ChunkPos.
        return 31 * f_45578_ + f_45579_;
    }
}
