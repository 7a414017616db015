// Stand-in for Minecraft's LevelChunk: a chunk column made on demand, with a little data to send.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class LevelChunk {
    private final ChunkPos pos;
    private final byte[] data;

    public LevelChunk(ChunkPos pos) {
        this.pos = pos;
        this.data = new byte[256];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i < 64 ? 1 : 0);
        }
    }

    /** getPos */
    public ChunkPos m_7697_() {
        return pos;
    }

    public byte[] getData() {
        return data;
    }
}
