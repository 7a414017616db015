/*
 * Starts separate server processes through TestHost.ServerProcess, each in its own temporary game
 * folder, to check startup logging, the config file written on first start, how bad values in that
 * file are handled, and features turned off when another mod's descriptor is on the classpath.
 * Each test ends by logging a client in and waiting for a chunk line, showing play still works
 * with that setup.
 */
package com.ralranix.ratnetworking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, config file and compat through a server process. */
class StartTest {
    @Test
    void startCreatesTheConfigLogsTheModulesAndAClientLogsIn(@TempDir Path game) throws Exception {
        try (TestHost.ServerProcess server = new TestHost.ServerProcess(game)) {
            List<String> log = server.lines.all;
            // These two are checked without waiting, so both must be logged before the "Done!"
            // line the ServerProcess constructor waits for.
            assertTrue(log.stream().anyMatch(l -> l.contains("RatNetworking modules: frameDecoder=on")), "plugin onLoad");
            assertTrue(log.stream().anyMatch(l -> l.contains("RatNetworking loaded (frameDecoder=on")), "mod constructed");
            server.lines.await(l -> l.contains("Compression: stand-in native (JDK)"));
            List<String> file = Files.readAllLines(game.resolve("config/ratnetworking.properties"));
            // 23 lines of the form key=value, one per config key.
            assertEquals(23, file.stream().filter(l -> l.matches("[a-zA-Z.]+=.*")).count());
            for (int i = 1; i < file.size(); i++) {
                assertTrue(file.get(i).isEmpty() || file.get(i).startsWith("#") || file.get(i - 1).startsWith("# "), file.get(i));
            }
            TestHost.connect(server.port, "Alex").lines().await(l -> l.startsWith("chunk "));
        }
    }

    @Test
    void badValuesFallBackOutOfRangeClampsAndAKeyTurnsItsFeatureOff(@TempDir Path game) throws Exception {
        Files.createDirectories(game.resolve("config"));
        // A non-boolean, a non-number, an out-of-range timeout, one feature turned off, natives
        // off and a compression level of 12.
        Files.writeString(game.resolve("config/ratnetworking.properties"), "pipeline.frameDecoder=yes\n"
                + "limits.nbtQuota=lots\ntimeouts.readTimeoutSeconds=1000000\nserver.entityTrackerFilter=false\n"
                + "pipeline.natives=false\npipeline.compressionLevel=12\n");
        try (TestHost.ServerProcess server = new TestHost.ServerProcess(game)) {
            List<String> file = Files.readAllLines(game.resolve("config/ratnetworking.properties"));
            // The rewritten file shows the fallbacks: frameDecoder back to true, nbtQuota to
            // 67108864 (64 MiB), the timeout clamped to 3600, while the valid false and level 12
            // are kept.
            for (String line : List.of("pipeline.frameDecoder=true", "limits.nbtQuota=67108864",
                    "timeouts.readTimeoutSeconds=3600", "server.entityTrackerFilter=false", "pipeline.compressionLevel=12")) {
                assertTrue(file.contains(line), line);
            }
            assertTrue(server.lines.all.stream().anyMatch(l -> l.contains("'yes' is not true/false, using true")));
            assertTrue(server.lines.all.stream().anyMatch(l -> l.contains("'lots' is not a number")));
            server.command("ratnetworking");
            server.lines.await(l -> l.contains("trackerFilter=off, chunkEntityLookup=on"));
            // With natives off, the compression backend reported is the Java one.
            server.lines.await(l -> l.equals("Compression: Java"));
            // The Java backend runs at level 9: the client logs in through it.
            TestHost.connect(server.port, "Zoe").lines().await(l -> l.startsWith("chunk "));
        }
    }

    @Test
    void anInstalledModTurnsItsFeaturesOffWithItsNote(@TempDir Path game) throws Exception {
        // A folder whose META-INF/mods.toml declares another mod's id; its parent is added as a
        // classpath root so the loader finds it.
        Path krypton = game.resolve("krypton/META-INF");
        Files.createDirectories(krypton);
        Files.writeString(krypton.resolve("mods.toml"), "modLoader=\"javafml\"\n[[mods]]\nmodId=\"krypton\"\n");
        try (TestHost.ServerProcess server = new TestHost.ServerProcess(game, krypton.getParent())) {
            assertTrue(server.lines.all.stream().anyMatch(l -> l.contains("WARN Krypton (or a fork) is installed")));
            server.command("ratnetworking");
            // All eight pipeline modules listed here are off while that mod is present, yet the
            // client below still logs in.
            server.lines.await(l -> l.startsWith("RatNetworking modules: frameDecoder=off, prepender=off, compression=off,"
                    + " encryption=off, fastVarInt=off, heapCopyPayloads=off, legacyQueryFix=off, flush=off"));
            server.lines.await(l -> l.startsWith("Krypton (or a fork) is installed"));
            TestHost.connect(server.port, "Kai").lines().await(l -> l.startsWith("chunk "));
        }
    }
}
