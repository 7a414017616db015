// Stand-in for Minecraft's client play listener: prints chunks, entities and payloads, answers keep-alives.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ServerboundKeepAlivePacket;

/**
 * Unlike Minecraft's play listener, which updates the client world, these handlers only print
 * lines, answer keep-alives and disconnect.
 */
public class ClientPacketListener implements PacketListener {
    private final Connection connection;
    private final Consumer<String> output;

    public ClientPacketListener(Connection connection, Consumer<String> output) {
        this.connection = connection;
        this.output = output;
    }

    public void handleKeepAlive(ClientboundKeepAlivePacket packet) {
        this.connection.send(new ServerboundKeepAlivePacket(packet.id()));
    }

    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        this.output.accept("payload " + packet.identifier() + " " + packet.data().readableBytes() + " bytes");
        packet.data().release();
    }

    public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
        this.output.accept("chunk " + packet.x() + " " + packet.z());
    }

    public void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet) {
        this.output.accept("forget chunk " + packet.x() + " " + packet.z());
    }

    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        this.output.accept("entity add " + packet.id() + " at " + packet.x() + " " + packet.z());
    }

    public void handleTeleportEntity(ClientboundTeleportEntityPacket packet) {
        // Movement is not printed: walkers move every tick.
    }

    public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        this.output.accept("entity remove " + packet.id());
    }

    public void handleDisconnect(ClientboundDisconnectPacket packet) {
        this.output.accept("Disconnected: " + packet.reason());
        this.connection.disconnect(Component.m_237113_(packet.reason()));
    }
}
