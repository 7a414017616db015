// Stand-in for Minecraft's client login listener: encryption answer, compression, login query answer, then play.
package net.minecraft.client.multiplayer;

import io.netty.buffer.Unpooled;

import java.security.PublicKey;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ClientboundGameProfilePacket;
import net.minecraft.network.protocol.login.ClientboundHelloPacket;
import net.minecraft.network.protocol.login.ClientboundLoginCompressionPacket;
import net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ServerboundKeyPacket;
import net.minecraft.util.Crypt;
import net.minecraftforge.fml.loading.FMLLoader;

public class ClientHandshakePacketListenerImpl implements PacketListener {
    private final Connection connection;
    protected final Consumer<String> output;

    public ClientHandshakePacketListenerImpl(Connection connection, Consumer<String> output) {
        this.connection = connection;
        this.output = output;
    }

    public void handleHello(ClientboundHelloPacket packet) {
        SecretKey secretKey = Crypt.generateSecretKey();
        PublicKey publicKey = Crypt.byteToPublicKey(packet.publicKey());
        Cipher decrypt = Crypt.getCipher(Cipher.DECRYPT_MODE, secretKey);
        Cipher encrypt = Crypt.getCipher(Cipher.ENCRYPT_MODE, secretKey);
        ServerboundKeyPacket keyPacket = new ServerboundKeyPacket(Crypt.encryptUsingKey(publicKey, secretKey.getEncoded()),
                Crypt.encryptUsingKey(publicKey, packet.challenge()));
        // As in vanilla, the answer goes out from another thread (no session check here), in the
        // clear, and encryption is turned on once it has been sent.
        CompletableFuture.runAsync(() -> this.connection.send(keyPacket,
                PacketSendListener.thenRun(() -> this.connection.setEncryptionKey(decrypt, encrypt))));
    }

    public void handleCompression(ClientboundLoginCompressionPacket packet) {
        if (!this.connection.m_129531_()) {
            this.connection.setupCompression(packet.compressionThreshold(), false);
        }
    }

    /**
     * Vanilla answers a login query it does not understand with an empty reply; this stub always
     * answers with the loaded mod ids joined by commas.
     */
    public void handleCustomQuery(ClientboundCustomQueryPacket packet) {
        packet.data().release();
        FriendlyByteBuf modIds = new FriendlyByteBuf(Unpooled.buffer());
        modIds.writeUtf(String.join(",", FMLLoader.getLoadingModList().getModIds()));
        this.connection.send(new ServerboundCustomQueryPacket(packet.transactionId(), modIds));
    }

    public void handleGameProfile(ClientboundGameProfilePacket packet) {
        this.connection.setProtocol(ConnectionProtocol.PLAY);
        this.connection.setListener(new ClientPacketListener(this.connection, this.output));
        this.output.accept("Logged in as " + packet.name());
        FriendlyByteBuf brand = new FriendlyByteBuf(Unpooled.buffer());
        brand.writeUtf("forge");
        this.connection.send(new ServerboundCustomPayloadPacket("minecraft:brand", brand));
    }

    public void handleDisconnect(ClientboundLoginDisconnectPacket packet) {
        this.output.accept("Disconnected: " + packet.reason());
        this.connection.disconnect(Component.m_237113_(packet.reason()));
    }
}
