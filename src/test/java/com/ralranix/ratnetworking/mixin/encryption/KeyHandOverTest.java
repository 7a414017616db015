/*
 * Logs a client into the shared test server and checks that both ends of the encrypted connection
 * carry the mod's cipher handlers under "decrypt" and "encrypt".
 */
package com.ralranix.ratnetworking.mixin.encryption;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.ralranix.ratnetworking.TestHost;
import com.ralranix.ratnetworking.net.cipher.RNCipherDecoder;
import com.ralranix.ratnetworking.net.cipher.RNCipherEncoder;

import io.netty.channel.Channel;

import java.util.List;

import net.minecraft.network.Connection;

import org.junit.jupiter.api.Test;

class KeyHandOverTest {
    @Test
    void theLoginKeyBecomesTheModsCipherHandlersOnBothSides() throws Exception {
        List<Connection> connections = TestHost.server().getConnection().getConnections();
        Channel client = TestHost.connect(TestHost.server().getConnection().getPort(), "Kim").connection().channel();
        Channel server;
        // The server's list is streamed while holding the list's own monitor. The peer is the
        // channel whose remote address equals the client's local address. Entries without a
        // channel are skipped, and orElseThrow fails the test if nothing matches.
        synchronized (connections) {
            server = connections.stream().map(Connection::channel)
                    .filter(c -> c != null && client.localAddress().equals(c.remoteAddress())).findFirst().orElseThrow();
        }
        for (Channel channel : List.of(client, server)) {
            assertInstanceOf(RNCipherDecoder.class, channel.pipeline().get("decrypt"));
            assertInstanceOf(RNCipherEncoder.class, channel.pipeline().get("encrypt"));
        }
    }
}
