// Stand-in for Minecraft's dedicated server entry point: server.properties, then console commands until "stop".
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class Main {
    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        Path file = Paths.get("server.properties");
        // A missing file just leaves defaults; Minecraft writes one and needs eula.txt accepted.
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
        MinecraftServer server = new MinecraftServer(properties);
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                String command = line.trim();
                server.execute(() -> server.runCommand(command, 4, System.out::println));
            }
        }
        server.stop();
        System.exit(0);
    }
}
