// Stand-in for Minecraft's ChunkMap: sends chunks in view and tracks entities for players.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.apache.commons.lang3.mutable.MutableObject;

public class ChunkMap {
    /** level */
    final ServerLevel f_140133_;
    final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();
    /** entityMap, under the name the mod shadows */
    private final Int2ObjectMap<TrackedEntity> f_140150_ = entityMap;
    /** viewDistance, in chunks */
    int f_140126_;
    private final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();

    public ChunkMap(ServerLevel level, int viewDistance) {
        this.f_140133_ = level;
        this.f_140126_ = viewDistance;
    }

    private LevelChunk getChunk(int x, int z) {
        // Makes a new chunk on first request and keeps it for good; Minecraft loads or generates
        // chunks through tickets and unloads them.
        return chunks.computeIfAbsent(SectionPos.asLong(x, 0, z), k -> new LevelChunk(new ChunkPos(x, z)));
    }

    public void addEntity(Entity entity) {
        // Every entity gets range 80 and a repeated id replaces the old entry; Minecraft uses the
        // entity type's tracking range times 16 and throws if the id is already tracked.
        TrackedEntity tracked = new TrackedEntity(entity, 80);
        entityMap.put(entity.m_19879_(), tracked);
        tracked.updatePlayers(f_140133_.m_6907_());
    }

    public void removeEntity(Entity entity) {
        TrackedEntity tracked = entityMap.remove(entity.m_19879_());
        if (tracked != null) {
            tracked.broadcast(new ClientboundRemoveEntitiesPacket(entity.m_19879_()));
        }
    }

    public void updatePlayerStatus(ServerPlayer player, boolean added) {
        if (!added) {
            for (TrackedEntity tracked : entityMap.values()) {
                tracked.removePlayer(player);
            }
            return;
        }
        SectionPos pos = SectionPos.of(player);
        for (int x = pos.x() - f_140126_; x <= pos.x() + f_140126_; x++) {
            for (int z = pos.z() - f_140126_; z <= pos.z() + f_140126_; z++) {
                playerLoadedChunk(player, new MutableObject<>(), getChunk(x, z));
            }
        }
        player.setLastSectionPos(pos);
    }

    public void move(ServerPlayer player) {
        for (TrackedEntity tracked : this.entityMap.values()) {
            if (tracked.f_140472_ == player) {
                tracked.updatePlayers(this.f_140133_.m_6907_());
            } else {
                tracked.updatePlayer(player);
            }
        }
        SectionPos last = player.m_8965_();
        SectionPos now = SectionPos.of(player);
        if (last.x() != now.x() || last.z() != now.z()) {
            player.setLastSectionPos(now);
            for (int x = Math.min(last.x(), now.x()) - f_140126_; x <= Math.max(last.x(), now.x()) + f_140126_; x++) {
                for (int z = Math.min(last.z(), now.z()) - f_140126_; z <= Math.max(last.z(), now.z()) + f_140126_; z++) {
                    boolean wasInView = inView(last, x, z);
                    boolean isInView = inView(now, x, z);
                    if (isInView && !wasInView) {
                        playerLoadedChunk(player, new MutableObject<>(), getChunk(x, z));
                    } else if (wasInView && !isInView) {
                        player.f_8906_.send(new ClientboundForgetLevelChunkPacket(x, z));
                    }
                }
            }
        }
    }

    private boolean inView(SectionPos center, int x, int z) {
        return Math.abs(center.x() - x) <= f_140126_ && Math.abs(center.z() - z) <= f_140126_;
    }

    public void tick() {
        List<ServerPlayer> players = this.f_140133_.m_6907_();
        for (TrackedEntity tracked : this.entityMap.values()) {
            SectionPos now = SectionPos.of(tracked.f_140472_);
            if (!Objects.equals(tracked.lastSectionPos, now)) {
                tracked.updatePlayers(players);
                tracked.lastSectionPos = now;
            }
            tracked.sendChanges();
        }
    }

    private void playerLoadedChunk(ServerPlayer player, MutableObject<ClientboundLevelChunkWithLightPacket> packet, LevelChunk chunk) {
        if (packet.getValue() == null) {
            ChunkPos pos = chunk.m_7697_();
            packet.setValue(new ClientboundLevelChunkWithLightPacket(pos.x(), pos.z(),
                    new ClientboundLevelChunkPacketData(new CompoundTag(new byte[16]), chunk.getData())));
        }
        player.f_8906_.send(packet.getValue());
        for (TrackedEntity tracked : this.entityMap.values()) {
            Entity entity = tracked.f_140472_;
            if (entity != player && entity.chunkPosition().equals(chunk.m_7697_())) {
                tracked.updatePlayer(player);
            }
        }
    }

    public class TrackedEntity {
        /** entity */
        public final Entity f_140472_;
        /** seenBy */
        public final Set<ServerPlayerConnection> f_140475_ = new HashSet<>();
        private final int range;
        SectionPos lastSectionPos;
        private double sentX;
        private double sentZ;

        public TrackedEntity(Entity entity, int range) {
            this.f_140472_ = entity;
            this.range = range;
            this.lastSectionPos = SectionPos.of(entity);
            this.sentX = entity.getX();
            this.sentZ = entity.getZ();
        }

        public void broadcast(Packet<?> packet) {
            for (ServerPlayerConnection connection : this.f_140475_) {
                connection.send(packet);
            }
        }

        void sendChanges() {
            // Sends an absolute teleport on any x or z change; Minecraft mostly sends relative
            // moves, with full teleports for big jumps or periodically.
            if (f_140472_.getX() != sentX || f_140472_.getZ() != sentZ) {
                sentX = f_140472_.getX();
                sentZ = f_140472_.getZ();
                broadcast(new ClientboundTeleportEntityPacket(f_140472_.m_19879_(), sentX, sentZ));
            }
        }

        public void removePlayer(ServerPlayer player) {
            if (this.f_140475_.remove(player.f_8906_)) {
                player.f_8906_.send(new ClientboundRemoveEntitiesPacket(f_140472_.m_19879_()));
            }
        }

        public void updatePlayer(ServerPlayer player) {
            if (player == this.f_140472_) {
                return;
            }
            double dx = player.getX() - f_140472_.getX();
            double dz = player.getZ() - f_140472_.getZ();
            double range = Math.min(this.range, ChunkMap.this.f_140126_ * 16);
            // Distance alone decides; Minecraft also requires the entity's broadcastToPlayer to
            // agree.
            if (dx * dx + dz * dz <= range * range) {
                if (this.f_140475_.add(player.f_8906_)) {
                    player.f_8906_.send(new ClientboundAddEntityPacket(f_140472_.m_19879_(), f_140472_.getX(), f_140472_.getZ()));
                }
            } else {
                removePlayer(player);
            }
        }

        /** updatePlayer, under the name the mod calls */
        public void m_140497_(ServerPlayer player) {
            updatePlayer(player);
        }

        public void updatePlayers(List<ServerPlayer> players) {
            for (ServerPlayer player : players) {
                this.updatePlayer(player);
            }
        }
    }
}
