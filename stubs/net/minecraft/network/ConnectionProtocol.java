// Stand-in for Minecraft's ConnectionProtocol: the packets of each phase and direction, numbered in order.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.*;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.network.protocol.login.*;

/**
 * Only the handshaking, play and login phases exist, with a few packets each; ids are positions in
 * these lists, so they do not match vanilla's, which also has a status phase and far more play
 * packets.
 */
public enum ConnectionProtocol {
    HANDSHAKING(List.of(), List.of(
            reader(ClientIntentionPacket.class, ClientIntentionPacket::new))),
    PLAY(List.of(
            reader(ClientboundDisconnectPacket.class, ClientboundDisconnectPacket::new),
            reader(ClientboundKeepAlivePacket.class, ClientboundKeepAlivePacket::new),
            reader(ClientboundCustomPayloadPacket.class, ClientboundCustomPayloadPacket::new),
            reader(ClientboundLevelChunkWithLightPacket.class, ClientboundLevelChunkWithLightPacket::new),
            reader(ClientboundForgetLevelChunkPacket.class, ClientboundForgetLevelChunkPacket::new),
            reader(ClientboundAddEntityPacket.class, ClientboundAddEntityPacket::new),
            reader(ClientboundTeleportEntityPacket.class, ClientboundTeleportEntityPacket::new),
            reader(ClientboundRemoveEntitiesPacket.class, ClientboundRemoveEntitiesPacket::new)), List.of(
            reader(ServerboundKeepAlivePacket.class, ServerboundKeepAlivePacket::new),
            reader(ServerboundCustomPayloadPacket.class, ServerboundCustomPayloadPacket::new),
            reader(ServerboundMovePlayerPacket.class, ServerboundMovePlayerPacket::new))),
    LOGIN(List.of(
            reader(ClientboundLoginDisconnectPacket.class, ClientboundLoginDisconnectPacket::new),
            reader(ClientboundHelloPacket.class, ClientboundHelloPacket::new),
            reader(ClientboundGameProfilePacket.class, ClientboundGameProfilePacket::new),
            reader(ClientboundLoginCompressionPacket.class, ClientboundLoginCompressionPacket::new),
            reader(ClientboundCustomQueryPacket.class, ClientboundCustomQueryPacket::new)), List.of(
            reader(ServerboundHelloPacket.class, ServerboundHelloPacket::new),
            reader(ServerboundKeyPacket.class, ServerboundKeyPacket::new),
            reader(ServerboundCustomQueryPacket.class, ServerboundCustomQueryPacket::new)));

    private final List<Reader> clientbound;
    private final List<Reader> serverbound;

    ConnectionProtocol(List<Reader> clientbound, List<Reader> serverbound) {
        this.clientbound = new ArrayList<>(clientbound);
        this.serverbound = new ArrayList<>(serverbound);
    }

    private record Reader(Class<?> type, Function<FriendlyByteBuf, Packet<?>> read) {
    }

    private static Reader reader(Class<?> type, Function<FriendlyByteBuf, Packet<?>> read) {
        return new Reader(type, read);
    }

    private List<Reader> packets(PacketFlow flow) {
        return flow == PacketFlow.CLIENTBOUND ? clientbound : serverbound;
    }

    /** The packet's id in this phase and direction, or -1. */
    public int getPacketId(PacketFlow flow, Packet<?> packet) {
        List<Reader> packets = packets(flow);
        for (int i = 0; i < packets.size(); i++) {
            if (packets.get(i).type() == packet.getClass()) {
                return i;
            }
        }
        return -1;
    }

    /** Reads the packet with this id, or null when the id is unknown. */
    public Packet<?> createPacket(PacketFlow flow, int id, FriendlyByteBuf buf) {
        List<Reader> packets = packets(flow);
        return id >= 0 && id < packets.size() ? packets.get(id).read().apply(buf) : null;
    }
}
