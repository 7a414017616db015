// Stand-in for Minecraft's ServerLevel: its players, entities, entity sections and chunk cache.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

public class ServerLevel {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    final PersistentEntitySectionManager<Entity> entityManager = new PersistentEntitySectionManager<>();
    private final ServerChunkCache chunkSource;

    public ServerLevel(MinecraftServer server, int viewDistance) {
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, viewDistance);
        // A few walkers around the spawn, and one far away.
        for (int[] at : new int[][] {{4, 4}, {-20, 12}, {40, -30}, {300, 300}}) {
            // These four are made on every start; Minecraft's ServerLevel loads entities from
            // saved chunks instead.
            addFreshEntity(new Entity(this, at[0] + 0.5, at[1] + 0.5, true));
        }
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** players */
    public List<ServerPlayer> m_6907_() {
        return players;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public void addFreshEntity(Entity entity) {
        entities.add(entity);
        entityManager.addNewEntity(entity);
        chunkSource.chunkMap.addEntity(entity);
    }

    public void addNewPlayer(ServerPlayer player) {
        players.add(player);
        entityManager.addNewEntity(player);
        chunkSource.chunkMap.addEntity(player);
        chunkSource.chunkMap.updatePlayerStatus(player, true);
    }

    public void removePlayer(ServerPlayer player) {
        chunkSource.chunkMap.updatePlayerStatus(player, false);
        chunkSource.chunkMap.removeEntity(player);
        entityManager.removeEntity(player, SectionPos.of(player).asLong());
        players.remove(player);
    }

    public void entityMoved(Entity entity, long oldKey) {
        entityManager.updateSection(entity, oldKey);
    }

    public void tick() {
        for (Entity entity : entities) {
            entity.tick();
        }
        chunkSource.tick();
    }
}
