/*
 * Checks that Connection.disconnect returns to the caller while the channel's event loop is busy,
 * and that the channel still closes once the loop is free.
 */
package com.ralranix.ratnetworking.mixin.disconnect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralranix.ratnetworking.TestHost;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class DisconnectTest {
    @Test
    void disconnectReturnsWhileTheEventLoopIsBusy() throws Exception {
        Connection connection = TestHost.connect(TestHost.server().getConnection().getPort(), "Dee").connection();
        CountDownLatch busy = new CountDownLatch(1);
        // This task holds the client's event loop for up to 20 s, so close work queued on that
        // loop cannot run yet.
        connection.channel().eventLoop().submit(() -> busy.await(20, TimeUnit.SECONDS));
        try {
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> connection.disconnect(Component.m_237113_("Bye")));
            assertFalse(connection.channel().closeFuture().isDone());
        } finally {
            // Counting down in finally frees the loop even if an assertion failed, so the close
            // wait and later tests are not stuck behind it.
            busy.countDown();
        }
        assertTrue(connection.channel().closeFuture().await(5, TimeUnit.SECONDS));
    }
}
