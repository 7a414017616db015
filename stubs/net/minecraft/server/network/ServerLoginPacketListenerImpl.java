// Stand-in for Minecraft's server login: encryption (online mode), compression, Forge's login query, game profile.
package net.minecraft.server.network;

import io.netty.buffer.Unpooled;

import java.security.PrivateKey;
import java.util.concurrent.ThreadLocalRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ClientboundGameProfilePacket;
import net.minecraft.network.protocol.login.ClientboundHelloPacket;
import net.minecraft.network.protocol.login.ClientboundLoginCompressionPacket;
import net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.network.protocol.login.ServerboundKeyPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Crypt;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerLoginPacketListenerImpl implements PacketListener {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final int FORGE_QUERY = 1;

    private final MinecraftServer server;
    final Connection connection;
    private final byte[] challenge = new byte[4];
    private int tick;
    private String name;

    public ServerLoginPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
        ThreadLocalRandom.current().nextBytes(this.challenge);
    }

    @Override
    public void tick() {
        if (this.tick++ == 600) {
            this.disconnect(Component.m_237113_("Took too long to log in"));
        }
    }

    public void disconnect(Component reason) {
        LOGGER.info("Disconnecting {}: {}", this.name, reason.getString());
        this.connection.send(new ClientboundLoginDisconnectPacket(reason.getString()));
        this.connection.disconnect(reason);
    }

    public void handleHello(ServerboundHelloPacket packet) {
        this.name = packet.name();
        if (this.server.usesAuthentication() && !this.connection.m_129531_()) {
            this.connection.send(new ClientboundHelloPacket("", this.server.getKeyPair().getPublic().getEncoded(), this.challenge));
        } else {
            this.startLogin();
        }
    }

    public void handleKey(ServerboundKeyPacket packet) {
        PrivateKey privateKey = this.server.getKeyPair().getPrivate();
        if (!packet.isChallengeValid(this.challenge, privateKey)) {
            throw new IllegalStateException("Protocol error");
        }
        SecretKey secretKey = packet.getSecretKey(privateKey);
        Cipher decrypt = Crypt.getCipher(Cipher.DECRYPT_MODE, secretKey);
        Cipher encrypt = Crypt.getCipher(Cipher.ENCRYPT_MODE, secretKey);
        this.connection.setEncryptionKey(decrypt, encrypt);
        // The game checks the player's session with the authentication service, off the network
        // thread, before going on; this stub starts the login straight after enabling encryption.
        this.startLogin();
    }

    private void startLogin() {
        int threshold = this.server.getCompressionThreshold();
        if (threshold >= 0 && !this.connection.m_129531_()) {
            this.connection.send(new ClientboundLoginCompressionPacket(threshold));
            this.connection.setupCompression(threshold, true);
        }
        FriendlyByteBuf modIds = new FriendlyByteBuf(Unpooled.buffer());
        modIds.writeUtf(String.join(",", this.server.getModIds()));
        // Forge's handshake sends several login queries; this stub sends one holding the mod ids.
        this.connection.send(new ClientboundCustomQueryPacket(FORGE_QUERY, "fml:loginwrapper", modIds));
    }

    public void handleCustomQueryPacket(ServerboundCustomQueryPacket packet) {
        if (packet.transactionId() != FORGE_QUERY || packet.data() == null) {
            this.disconnect(Component.m_237113_("Unexpected login query answer"));
            return;
        }
        LOGGER.info("{} logged in, login query answered with {} bytes", this.name, packet.data().readableBytes());
        packet.data().release();
        // The game's profile packet also carries the player's UUID; here it has only the name.
        this.connection.send(new ClientboundGameProfilePacket(this.name));
        this.connection.setProtocol(ConnectionProtocol.PLAY);
        this.server.placeNewPlayer(this.connection, this.name);
    }
}
