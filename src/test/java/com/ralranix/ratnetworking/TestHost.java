package com.ralranix.ratnetworking;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;

import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;

/**
 * Starts the stand-in host the way a player does: one server in this JVM (mixins applied by the
 * agent, mods loaded, commands registered), clients over loopback, and separate server processes
 * for another config or another set of installed mods.
 */
public final class TestHost {
    private static MinecraftServer server;

    private TestHost() {
    }

    /** The server of this JVM, started once on a free loopback port. */
    public static synchronized MinecraftServer server() throws Exception {
        if (server == null) {
            Properties properties = new Properties();
            properties.setProperty("server-port", "0");
            properties.setProperty("view-distance", "4");
            server = new MinecraftServer(properties);
            server.start();
        }
        return server;
    }

    /** A client of this JVM, logged in to the given port. */
    public static Client connect(int port, String name) {
        Lines lines = new Lines();
        Connection connection = Main.connect("127.0.0.1", port, name, c -> new ClientHandshakePacketListenerImpl(c, lines::add));
        Client client = new Client(connection, lines);
        // The server sends its brand once the player has joined, so its side is in play by then.
        client.lines.await(line -> line.startsWith("payload minecraft:brand"));
        return client;
    }

    public record Client(Connection connection, Lines lines) {
    }

    /** The server's side of a client's connection (this JVM's server), once it is active. */
    public static Connection serverSide(Connection client) throws Exception {
        for (int tries = 0; tries < 500; tries++) {
            for (Connection connection : server().getConnection().getConnections().toArray(new Connection[0])) {
                if (connection.channel() != null && connection.channel().remoteAddress().equals(client.channel().localAddress())) {
                    return connection;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no server connection for " + client.channel().localAddress());
    }

    /** Lines printed by a client or a process. */
    public static final class Lines {
        /** Every line so far. */
        public final List<String> all = new CopyOnWriteArrayList<>();

        public void add(String line) {
            all.add(line);
        }

        /** Waits up to 20 s until a matching line has been printed. */
        public String await(Predicate<String> match) {
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); System.nanoTime() < end; ) {
                for (String line : all) {
                    if (match.test(line)) {
                        return line;
                    }
                }
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(20));
            }
            assertNotNull(null, "no matching line within 20 s");
            return null;
        }
    }

    /** A stand-in server started as its own process in a game folder. */
    public static final class ServerProcess implements AutoCloseable {
        public final Process process;
        public final Lines lines = new Lines();
        public final int port;

        /**
         * Starts net.minecraft.server.Main in gameDir (server.properties and config/ as written
         * there), with extra classpath roots (e.g. a folder holding another mod's mods.toml).
         */
        public ServerProcess(Path gameDir, Path... extraRoots) throws IOException {
            Files.writeString(gameDir.resolve("server.properties"), "server-port=0\nview-distance=4\n",
                    StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE_NEW);
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-javaagent:" + System.getProperty("ratnetworking.agent") + "=server", "-cp"));
            StringBuilder classpath = new StringBuilder(System.getProperty("java.class.path"));
            for (Path root : extraRoots) {
                classpath.append(File.pathSeparator).append(root.toAbsolutePath());
            }
            command.add(classpath.toString());
            command.add("net.minecraft.server.Main");
            this.process = new ProcessBuilder(command).directory(gameDir.toFile()).redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        lines.add(line);
                    }
                } catch (IOException ignored) {
                    // the process ended
                }
            });
            reader.setDaemon(true);
            reader.start();
            String done = lines.await(line -> line.contains("Done! Listening on port "));
            this.port = Integer.parseInt(done.substring(done.lastIndexOf(' ') + 1).trim());
        }

        /** Types a console line. */
        public void command(String line) throws IOException {
            Writer in = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            in.write(line + "\n");
            in.flush();
        }

        @Override
        public void close() throws Exception {
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
