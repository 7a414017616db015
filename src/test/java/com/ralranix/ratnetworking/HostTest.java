/*
 * Runs this JVM's single server, started once by TestHost.server, against real clients over
 * loopback to check the admin command's output, the pipeline handlers and read timeout on both
 * ends, payload and frame caps in each direction and phase, and a large login query answer. One
 * client logs in before all tests and is shared; tests that need their own connection open it with
 * TestHost.connect, which returns only once the brand payload has arrived. Refusals on the server
 * side are read from the disconnect reason after that side's channel has closed.
 */
package com.ralranix.ratnetworking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralranix.ratnetworking.net.RNFrameDecoder;
import com.ralranix.ratnetworking.net.RNLengthPrepender;
import com.ralranix.ratnetworking.net.compression.RNCompressDecoder;
import com.ralranix.ratnetworking.net.compression.RNCompressEncoder;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ClientboundHelloPacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Start, the command, framing, compression, limits and timeouts through this JVM's server and clients
 * over loopback. */
class HostTest {
    /**
     * Set once in login and shared by every test; no test here closes the shared client's
     * connection.
     */
    private static MinecraftServer server;
    private static TestHost.Client client;

    @BeforeAll
    static void login() throws Exception {
        // The server must be up first, since connect needs its bound port (server-port 0 picks a
        // free one).
        server = TestHost.server();
        client = TestHost.connect(server.getConnection().getPort(), "Steve");
    }

    private static FriendlyByteBuf random(int size) {
        // Random bytes wrapped in a heap array: no release is needed, and random content does not
        // shrink under compression.
        byte[] bytes = new byte[size];
        ThreadLocalRandom.current().nextBytes(bytes);
        return new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
    }

    private static String reasonOnceClosed(Connection connection) throws InterruptedException {
        // await gives up after 20 s even if the channel is still open; String.valueOf turns a null
        // reason into "null", so the assertion message still shows something.
        connection.channel().closeFuture().await(20_000);
        return String.valueOf(connection.getDisconnectedReason());
    }

    @Test
    void commandReportsModulesBackendsAndLimitsAndRefusesBelowLevel2() {
        List<String> out = new ArrayList<>();
        // The second argument is the permission level: at 2 the command prints its four lines; at
        // 1 the dispatcher answers as for an unknown command.
        server.runCommand("ratnetworking", 2, out::add);
        // 134217728 B is 128 MiB and 16777216 B is 16 MiB; the modules line is built from
        // Features.describe so it follows the current config.
        assertEquals(List.of("RatNetworking modules: " + Features.describe(), "Compression: stand-in native (JDK)",
                "Encryption: stand-in native (JDK)", "Limits: clientbound 134217728 B, serverbound (play) 16777216 B"), out);
        out.clear();
        server.runCommand("ratnetworking", 1, out::add);
        assertEquals(List.of("Unknown or incomplete command"), out);
    }

    @Test
    void bothPipelinesHoldTheModsHandlersAndReadTimeouts() throws Exception {
        // 120 seconds here must match the 120_000 ms read timeout checked below on each pipeline.
        assertEquals("120", System.getProperty("forge.readTimeout"));
        assertEquals("9", System.getProperty("io.netty.allocator.maxOrder"));
        assertEquals("true", System.getProperty("forge.disablePacketCompressionDebug"));
        // Both ends of the same loopback connection, client first, then the server's side found by
        // address.
        for (Connection connection : List.of(client.connection(), TestHost.serverSide(client.connection()))) {
            ChannelPipeline pipeline = connection.channel().pipeline();
            assertInstanceOf(RNFrameDecoder.class, pipeline.get("splitter"));
            assertInstanceOf(RNLengthPrepender.class, pipeline.get("prepender"));
            assertInstanceOf(RNCompressDecoder.class, pipeline.get("decompress"));
            assertInstanceOf(RNCompressEncoder.class, pipeline.get("compress"));
            assertEquals(120_000, ((ReadTimeoutHandler) pipeline.get("timeout")).getReaderIdleTimeInMillis());
        }
    }

    @Test
    void clientboundPayloadAbove2MiBArrivesIntact() throws Exception {
        TestHost.Client player = TestHost.connect(server.getConnection().getPort(), "Payload");
        ServerGamePacketListenerImpl listener = (ServerGamePacketListenerImpl) TestHost.serverSide(player.connection()).getPacketListener();
        // 3 << 20 = 3145728 bytes, above the vanilla 1 MiB clientbound payload cap; the client
        // line reports the full size only if it arrived whole.
        listener.send(new ClientboundCustomPayloadPacket("test:big", random(3 << 20)));
        player.lines().await(l -> l.equals("payload test:big 3145728 bytes"));
    }

    @Test
    void serverboundFrameAbove2MiBIsRefusedDuringLoginAndPassesInPlay() throws Exception {
        TestHost.Client player = TestHost.connect(server.getConnection().getPort(), "Big");
        Connection serverSide = TestHost.serverSide(player.connection());
        // The frame passes the 16 MiB play limit, so the refusal comes from the packet itself.
        player.connection().send(new ServerboundCustomPayloadPacket("test:big", random(3 << 20)));
        // Past the frame decoder and decompression: the payload's own 32767 cap refuses it.
        String reason = reasonOnceClosed(serverSide);
        assertTrue(reason.contains("Payload may not be larger than 32767 bytes"), reason);

        // This client never answers the encryption request, so it stays in LOGIN.
        Connection login = Main.connect("127.0.0.1", server.getConnection().getPort(), "Raw", c -> new ClientHandshakePacketListenerImpl(c, line -> { }) {
            @Override
            public void handleHello(ClientboundHelloPacket packet) {
            }
        });
        Connection loginServerSide = TestHost.serverSide(login);
        // The server sees a frame of 3145728 bytes, above the 2097151 limit named in the expected
        // reason.
        login.channel().writeAndFlush(random(3 << 20).unwrap());
        reason = reasonOnceClosed(loginServerSide);
        assertTrue(reason.contains("Frame of 3145728 bytes is larger than the limit of 2097151"
                + " bytes (RatNetworking limits.serverboundMaxPacketSize; before login the vanilla limit applies)"), reason);
    }

    @Test
    void loginQueryAnswerOf4MiBIsAccepted() throws Exception {
        TestHost.Lines lines = new TestHost.Lines();
        Main.connect("127.0.0.1", server.getConnection().getPort(), "Query", connection -> new ClientHandshakePacketListenerImpl(connection, lines::add) {
            @Override
            public void handleCustomQuery(ClientboundCustomQueryPacket packet) {
                // The overriding handler does not pass the data on, so it releases it here.
                packet.data().release();
                // The answer is 4 << 20 = 4194304 zero bytes; the "Logged in as Query" line only
                // comes if the server accepted it and finished the login.
                connection.send(new ServerboundCustomQueryPacket(packet.transactionId(),
                        new FriendlyByteBuf(Unpooled.wrappedBuffer(new byte[4 << 20]))));
            }
        });
        lines.await(l -> l.equals("Logged in as Query"));
    }
}
