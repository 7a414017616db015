// Stand-in for Minecraft's client entry point: logs in to a server, prints what it receives; console "move <x> <z>" and "quit".
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraftforge.fml.loading.FMLLoader;

/**
 * Unlike Minecraft's client entry point, which starts the game, this one only logs in to one
 * server, prints what arrives and reads console commands.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        List<String> options = List.of(args);
        String host = option(options, "--server", "127.0.0.1");
        int port = Integer.parseInt(option(options, "--port", "25565"));
        String name = option(options, "--username", "Player");
        FMLLoader.loadMods();
        Connection connection = connect(host, port, name, c -> new ClientHandshakePacketListenerImpl(c, System.out::println));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("quit")) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 3 && words[0].equals("move")) {
                connection.send(new ServerboundMovePlayerPacket(Double.parseDouble(words[1]), Double.parseDouble(words[2])));
            }
        }
        connection.disconnect(Component.m_237113_("Quit"));
        System.exit(0);
    }

    private static String option(List<String> options, String name, String fallback) {
        int i = options.indexOf(name);
        return i >= 0 && i + 1 < options.size() ? options.get(i + 1) : fallback;
    }

    /** Connects, then sends the handshake and the login start from the connection's event loop. */
    public static Connection connect(String host, int port, String name, Function<Connection, PacketListener> listener) {
        Connection connection = Connection.connectToServer(new InetSocketAddress(host, port));
        connection.setListener(listener.apply(connection));
        while (connection.channel() == null) {
            // channelActive runs on the event loop just after the connect completes.
            Thread.onSpinWait();
        }
        connection.channel().eventLoop().execute(() -> {
            connection.send(new ClientIntentionPacket(763, host, port, ConnectionProtocol.LOGIN));
            connection.setProtocol(ConnectionProtocol.LOGIN);
            connection.send(new ServerboundHelloPacket(name));
        });
        return connection;
    }
}
