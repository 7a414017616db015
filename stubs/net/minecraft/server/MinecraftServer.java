// Stand-in for Minecraft's dedicated server: loads the mods, registers commands, listens and ticks 20 times a second.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.net.InetAddress;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Crypt;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.loading.FMLLoader;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinecraftServer {
    private static final Logger LOGGER = LogManager.getLogger();

    private final Properties properties;
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ServerConnectionListener connection = new ServerConnectionListener(this);
    private final KeyPair keyPair = Crypt.generateKeyPair();
    private ServerLevel level;
    private volatile boolean running = true;
    private Thread thread;

    public MinecraftServer(Properties properties) {
        this.properties = properties;
    }

    /** Loads the mods, posts RegisterCommandsEvent, binds the port and starts the tick thread. */
    public void start() throws Exception {
        FMLLoader.loadMods();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(this.commands));
        this.level = new ServerLevel(this, Integer.parseInt(properties.getProperty("view-distance", "10")));
        this.connection.startTcpServerListener(InetAddress.getByName(properties.getProperty("server-ip", "127.0.0.1")),
                Integer.parseInt(properties.getProperty("server-port", "25565")));
        LOGGER.info("Done! Listening on port {}", this.connection.getPort());
        this.thread = new Thread(this::runServer, "Server thread");
        this.thread.start();
    }

    private void runServer() {
        long next = System.nanoTime();
        while (this.running) {
            Runnable task;
            while ((task = this.tasks.poll()) != null) {
                task.run();
            }
            this.level.tick();
            this.connection.tick();
            next += 50_000_000L;
            // Time behind is never dropped, so ticks run back to back until caught up; Minecraft
            // warns and skips lag beyond two seconds.
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Runs a task on the server thread at the start of the next tick. */
    public void execute(Runnable task) {
        this.tasks.add(task);
    }

    /** Runs a console line as a command at the given permission level; feedback and errors go to output. */
    public void runCommand(String line, int permissionLevel, Consumer<String> output) {
        try {
            this.commands.execute(line, new CommandSourceStack(permissionLevel, output));
        } catch (CommandSyntaxException e) {
            output.accept(e.getMessage());
        }
    }

    /** Makes the player and its play listener at once; it joins the level on the server thread. */
    public void placeNewPlayer(Connection connection, String name) {
        ServerPlayer player = new ServerPlayer(this.level, name);
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(this, connection, player);
        // Minecraft places the player at once on the server thread and sends a login packet first;
        // here it joins at the next tick and gets only the brand.
        this.execute(() -> {
            LOGGER.info("{} joined the game", name);
            this.level.addNewPlayer(player);
            FriendlyByteBuf brand = new FriendlyByteBuf(Unpooled.buffer());
            brand.writeUtf("forge");
            listener.send(new ClientboundCustomPayloadPacket("minecraft:brand", brand));
        });
    }

    public void stop() {
        // Saves nothing; Minecraft's stop saves players and worlds first.
        this.running = false;
        this.connection.stop();
        if (this.thread != null) {
            this.thread.interrupt();
        }
    }

    public boolean usesAuthentication() {
        return Boolean.parseBoolean(properties.getProperty("online-mode", "true"));
    }

    public int getCompressionThreshold() {
        return Integer.parseInt(properties.getProperty("network-compression-threshold", "256"));
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public List<String> getModIds() {
        return FMLLoader.getLoadingModList().getModIds();
    }

    public int getPlayerCount() {
        return this.level == null ? 0 : this.level.m_6907_().size();
    }

    public ServerConnectionListener getConnection() {
        return connection;
    }
}
