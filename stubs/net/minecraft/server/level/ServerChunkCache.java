// Stand-in for Minecraft's ServerChunkCache: ticks its chunks, which ends in the chunk map's tick.
package net.minecraft.server.level;

public class ServerChunkCache {
    /** level */
    final ServerLevel f_8329_;
    public final ChunkMap chunkMap;

    public ServerChunkCache(ServerLevel level, int viewDistance) {
        this.f_8329_ = level;
        this.chunkMap = new ChunkMap(level, viewDistance);
    }

    public void tick() {
        this.tickChunks();
    }

    private void tickChunks() {
        this.chunkMap.tick();
    }

    public void move(ServerPlayer player) {
        this.chunkMap.move(player);
    }
}
