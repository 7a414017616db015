// Stand-in for Minecraft's play listener: keep-alives, payloads and player moves.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundKeepAlivePacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerGamePacketListenerImpl implements PacketListener, ServerPlayerConnection {
    private static final Logger LOGGER = LogManager.getLogger();

    private final MinecraftServer server;
    /** connection */
    public final Connection f_9742_;
    private final ServerPlayer player;
    private long keepAliveTime = System.currentTimeMillis();
    /** keepAlivePending */
    private boolean f_9748_;
    private long keepAliveChallenge;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.f_9742_ = connection;
        this.player = player;
        player.f_8906_ = this;
        connection.setListener(this);
    }

    @Override
    public void tick() {
        // The game uses a monotonic clock here, not the wall clock.
        long now = System.currentTimeMillis();
        if (now - this.keepAliveTime >= 15000L) {
            if (this.f_9748_) {
                this.disconnect(Component.m_237113_("Timed out"));
            } else {
                this.f_9748_ = true;
                this.keepAliveTime = now;
                this.keepAliveChallenge = now;
                this.send(new ClientboundKeepAlivePacket(this.keepAliveChallenge));
            }
        }
    }

    public void handleKeepAlive(ServerboundKeepAlivePacket packet) {
        // In the game a wrong or unexpected answer disconnects a multiplayer client and a right
        // one updates latency; here a wrong answer is ignored.
        if (this.f_9748_ && packet.id() == this.keepAliveChallenge) {
            this.f_9748_ = false;
        }
    }

    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        LOGGER.info("Payload {} from {}: {} bytes", packet.identifier(), this.player.getName(), packet.data().readableBytes());
        packet.data().release();
    }

    /**
     * Unlike the game, no movement checks are made before the position is applied.
     */
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        this.server.execute(() -> {
            this.player.setPos(packet.x(), packet.z());
            this.player.getLevel().getChunkSource().move(this.player);
        });
    }

    public void disconnect(Component reason) {
        this.send(new ClientboundDisconnectPacket(reason.getString()));
        this.f_9742_.disconnect(reason);
    }

    @Override
    public void onDisconnect(Component reason) {
        LOGGER.info("{} lost connection: {}", this.player.getName(), reason == null ? "" : reason.getString());
        this.server.execute(() -> this.player.getLevel().removePlayer(this.player));
    }

    @Override
    public ServerPlayer getPlayer() {
        return this.player;
    }

    @Override
    public void send(Packet<?> packet) {
        this.f_9742_.send(packet);
    }
}
