/*
 * Checks the mod's login and keep-alive timeouts by ticking packet listeners on a connection that
 * runs on an embedded channel, so a drop shows as isConnected turning false without any real
 * socket. The keep-alive case moves a private time field back by reflection instead of waiting in
 * real time.
 */
package com.ralranix.ratnetworking;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.junit.jupiter.api.Test;

/** The login timeout in ticks and the wait for a keep-alive answer (120 s and 60 s by default). */
class TimeoutsTest {
    /**
     * Making the connection the embedded channel's handler gives it an open channel, so
     * isConnected starts out true; the channel itself is not kept.
     */
    private static Connection connection() {
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        return connection;
    }

    @Test
    void loginIsDroppedAfterTheConfiguredSecondsInTicks() {
        Connection connection = connection();
        ServerLoginPacketListenerImpl login = new ServerLoginPacketListenerImpl(null, connection);
        // Ticks 0 through 2399 are 2400 ticks, which is 120 s at 20 ticks per second; the
        // connection must survive all of them and drop on the 2401st.
        for (int tick = 0; tick <= 2399; tick++) {
            login.tick();
        }
        assertTrue(connection.isConnected(), "vanilla drops at 600 ticks");
        login.tick();
        assertFalse(connection.isConnected());
    }

    @Test
    void pendingKeepAliveWaitsForTheConfiguredSeconds() throws Exception {
        Connection connection = connection();
        ServerGamePacketListenerImpl play = new ServerGamePacketListenerImpl(null, connection, new ServerPlayer(null, "Ann"));
        Field sent = ServerGamePacketListenerImpl.class.getDeclaredField("keepAliveTime");
        sent.setAccessible(true);
        // Setting keepAliveTime 15 s back makes the next tick due to send; the later values of 45
        // s and 61 s fall on either side of the 60 s wait.
        sent.setLong(play, System.currentTimeMillis() - 15_000);
        play.tick(); // sends a keep-alive every 15 s
        sent.setLong(play, System.currentTimeMillis() - 45_000);
        play.tick();
        assertTrue(connection.isConnected(), "vanilla drops after 15 s");
        sent.setLong(play, System.currentTimeMillis() - 61_000);
        play.tick();
        assertFalse(connection.isConnected());
    }
}
