package com.ralranix.ratnetworking;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @Test
    void serverProcessStartsTheModAndAClientLogsIn(@TempDir Path game) throws Exception {
        try (TestHost.ServerProcess server = new TestHost.ServerProcess(game)) {
            assertTrue(server.lines.all.stream().anyMatch(l -> l.contains("RatNetworking loaded (frameDecoder=on")));
            TestHost.Client client = TestHost.connect(server.port, "Alex");
            client.lines().await(l -> l.startsWith("chunk "));
            assertTrue(Files.isRegularFile(game.resolve("config/ratnetworking.properties")));
        }
    }
}
