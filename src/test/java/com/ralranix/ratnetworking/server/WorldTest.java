/*
 * Runs server-side checks in three areas. Flushes are batched: a moving client gets far fewer
 * socket flushes than writes, and a bare connection's tick flushes only a hold left open.
 * Visibility is correct: TrackingFilter and the tracker table match the vanilla range rule along a
 * walked path. ChunkEntityLookup.trackedInChunk returns only one chunk's entities. SocketCounter
 * sits at the pipeline head, join builds players on embedded channels, and entityMap reads
 * ChunkMap's private tracker table.
 */
package com.ralranix.ratnetworking.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralranix.ratnetworking.TestHost;

import com.ralranix.ratnetworking.net.flush.FlushControl;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

/** Flush consolidation, the tracker filter and the chunk entity lookup on the server's world. */
class WorldTest {
    /** Counts what reaches the socket: added at the pipeline's head, it sees only flushes let through. */
    static final class SocketCounter extends ChannelOutboundHandlerAdapter {
        /**
         * Atomic because the counts are updated on the channel's event loop and read from the test
         * thread.
         */
        final AtomicInteger writes = new AtomicInteger();
        final AtomicInteger flushes = new AtomicInteger();

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            writes.incrementAndGet();
            ctx.write(msg, promise);
        }

        @Override
        public void flush(ChannelHandlerContext ctx) {
            flushes.incrementAndGet();
            ctx.flush();
        }
    }

    @Test
    void flushesAreHeldDuringAMoveAndTheConnectionTickFlushesNothing() throws Exception {
        TestHost.Client client = TestHost.connect(TestHost.server().getConnection().getPort(), "Walker");
        client.connection().send(new ServerboundMovePlayerPacket(2000.5, 2000.5));
        client.lines().await(l -> l.equals("chunk 125 125"));
        // The pause lets trailing traffic from the first move pass before the counter is attached.
        Thread.sleep(500);
        SocketCounter counter = new SocketCounter();
        TestHost.serverSide(client.connection()).channel().pipeline().addFirst("count", counter);
        // 2000.5 lies in chunk 125 and 2200.5 in chunk 137, 12 chunks apart. 81 chunks is a 9 by 9
        // square of radius 4, so the old and new squares share nothing, and 162 writes is the
        // minimum expected.
        client.connection().send(new ServerboundMovePlayerPacket(2200.5, 2000.5));
        client.lines().await(l -> l.equals("chunk 141 129"));
        assertTrue(counter.writes.get() >= 162, "81 chunks sent, 81 forgotten");
        // Fewer flushes than a tenth of the writes shows that writes were batched, not flushed one
        // by one.
        assertTrue(counter.flushes.get() * 10 < counter.writes.get(), counter.flushes + " flushes");

        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        EmbeddedChannel channel = new EmbeddedChannel(connection);
        SocketCounter socket = new SocketCounter();
        channel.pipeline().addFirst("count", socket);
        connection.tick();
        assertEquals(0, socket.flushes.get(), "the connection tick does not flush on its own");
        ((FlushControl.Handler) channel.pipeline().get(FlushControl.HANDLER_NAME)).hold();
        // With the hold taken, writeAndFlush reaches the head only as a write; runPendingTasks
        // then runs any work the tick queued on the channel.
        channel.writeAndFlush(Unpooled.buffer().writeByte(1));
        assertEquals(0, socket.flushes.get());
        connection.tick();
        channel.runPendingTasks();
        assertEquals(1, socket.flushes.get(), "a hold left open is released at the next tick");
    }

    /**
     * Builds a server-bound connection on an embedded channel and a game listener from it and the
     * player, then places the player and adds it to the level; the listener itself is not kept.
     */
    private static ServerPlayer join(ServerLevel level, String name, double x, double z) {
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        ServerPlayer player = new ServerPlayer(level, name);
        new ServerGamePacketListenerImpl(null, connection, player);
        player.setPos(x, z);
        level.addNewPlayer(player);
        return player;
    }

    @SuppressWarnings("unchecked")
    private static Int2ObjectMap<ChunkMap.TrackedEntity> entityMap(ChunkMap map) throws Exception {
        // entityMap is private in ChunkMap, so it is read by reflection, and the cast is
        // unchecked.
        Field field = ChunkMap.class.getDeclaredField("entityMap");
        field.setAccessible(true);
        return (Int2ObjectMap<ChunkMap.TrackedEntity>) field.get(map);
    }

    /** Who sees which entity, as vanilla decides it after a move: within min(range 80, 4 chunks * 16). */
    private static void assertSeesExactlyThoseInRange(ChunkMap map, ServerPlayer player) throws Exception {
        Set<Integer> seen = new TreeSet<>();
        Set<Integer> inRange = new TreeSet<>();
        for (ChunkMap.TrackedEntity tracked : entityMap(map).values()) {
            Entity entity = tracked.f_140472_;
            double dx = entity.getX() - player.getX();
            double dz = entity.getZ() - player.getZ();
            // The player itself is excluded, and the check is horizontal and inclusive: a squared
            // distance up to 64 * 64.
            if (entity != player && dx * dx + dz * dz <= 64 * 64) {
                inRange.add(entity.m_19879_());
            }
            // seen holds the entities whose f_140475_ set contains the player's f_8906_.
            if (tracked.f_140475_.contains(player.f_8906_)) {
                seen.add(entity.m_19879_());
            }
        }
        assertEquals(inRange, seen, "at " + player.getX() + " " + player.getZ());
    }

    @Test
    void trackerFilterSkipsFarPlayersAndKeepsWhoSeesWhat() throws Exception {
        ServerLevel level = new ServerLevel(null, 4);
        ChunkMap map = level.getChunkSource().chunkMap;
        ServerPlayer walker = join(level, "Walker", 0.5, 0.5);
        ServerPlayer far = join(level, "Far", 5000.5, 5000.5);
        // Sixty steps of +7.3 in x and -3.1 in z run from (-100.5, 40.5) to (330.2, -142.4),
        // crossing many chunk edges, and visibility is checked after each move.
        for (int step = 0; step < 60; step++) {
            walker.setPos(-100.5 + step * 7.3, 40.5 - step * 3.1);
            map.move(walker);
            assertSeesExactlyThoseInRange(map, walker);
        }
        ChunkMap.TrackedEntity walkerTracker = entityMap(map).get(walker.m_19879_());
        // The far player is thousands of blocks away and absent from the walker's tracker set, so
        // it may be skipped; once it is added to that set, it must not be.
        assertTrue(TrackingFilter.canSkip(walker, walkerTracker.f_140475_, far, 4));
        walkerTracker.f_140475_.add(far.f_8906_);
        assertTrue(!TrackingFilter.canSkip(walker, walkerTracker.f_140475_, far, 4), "a tracking player is never skipped");
    }

    @Test
    void aSentChunkVisitsOnlyItsOwnEntitiesWithTheSameResult() throws Exception {
        ServerLevel level = new ServerLevel(null, 4);
        ChunkMap map = level.getChunkSource().chunkMap;
        // Each tracked entity's own chunk must contain it and only entities of that same chunk.
        for (ChunkMap.TrackedEntity tracked : entityMap(map).values()) {
            Entity entity = tracked.f_140472_;
            Int2ObjectMap<ChunkMap.TrackedEntity> inChunk = ChunkEntityLookup.trackedInChunk(level, entityMap(map), entity.chunkPosition());
            assertTrue(inChunk.containsKey(entity.m_19879_()));
            inChunk.values().forEach(t -> assertEquals(entity.chunkPosition(), t.f_140472_.chunkPosition()));
        }
        // No tracked entity is in chunk (90, 90), so the lookup must come back empty, and a new
        // joiner must see exactly what the range rule allows.
        assertTrue(ChunkEntityLookup.trackedInChunk(level, entityMap(map), new ChunkPos(90, 90)).isEmpty());
        ServerPlayer player = join(level, "Joiner", 10.5, 20.5);
        assertSeesExactlyThoseInRange(map, player);
    }
}
