package com.ralranix.ratnetworking.net;

import com.ralranix.ratnetworking.Features;
import com.ralranix.ratnetworking.config.RNConfig;

import io.netty.channel.Channel;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.PacketFlow;

/**
 * Frame and packet size limits, used by {@link RNFrameDecoder} on the way in and by
 * {@link RNLengthPrepender} on the way out.
 */
public final class Limits {

    /** Largest frame length a 3-byte varint header can carry. */
    public static final int VANILLA_MAX_FRAME = 2_097_151;

    /** Vanilla's cap on a packet's decompressed size (8 MiB). */
    public static final int VANILLA_MAX_UNCOMPRESSED = 8 * 1024 * 1024;

    /** DEFLATE's maximum compression ratio, about 1032:1. */
    public static final long MAX_DEFLATE_RATIO = 1032;

    private Limits() {}

    /** Clientbound packet cap (server to client), in bytes. */
    public static int clientbound() {
        // With limits off, both directions fall back to the vanilla decompressed cap of 8,388,608
        // bytes.
        return Features.LIMITS ? RNConfig.clientboundMaxPacket : VANILLA_MAX_UNCOMPRESSED;
    }

    /**
     * Serverbound packet cap in the play phase, in bytes. Before the play phase the inbound caps stay
     * at vanilla regardless of config; see {@link #maxInboundFrame} and {@link #maxInboundUncompressed}.
     */
    public static int serverboundPlay() {
        return Features.LIMITS ? RNConfig.serverboundMaxPacket : VANILLA_MAX_UNCOMPRESSED;
    }

    /**
     * The most a peer may send us in one frame — the sanity check inside {@link RNFrameDecoder}.
     * Never below {@link #VANILLA_MAX_FRAME}. Serverbound frames only get the configured cap once the
     * connection is in the play phase; before that the vanilla cap applies.
     *
     * @param receiving which direction this process reads
     * @param channel the channel the frame arrives on, or {@code null}
     */
    public static int maxInboundFrame(PacketFlow receiving, Channel channel) {
        if (!Features.LIMITS) {
            return VANILLA_MAX_FRAME;
        }
        if (receiving == PacketFlow.CLIENTBOUND) {
            // Math.max stops a configured cap below vanilla from rejecting frames that vanilla
            // would accept.
            return Math.max(VANILLA_MAX_FRAME, clientbound());
        }
        // A serverbound peer gets the larger cap only once it is in play. A null channel counts as
        // not in play.
        return isPlay(channel) ? Math.max(VANILLA_MAX_FRAME, serverboundPlay()) : VANILLA_MAX_FRAME;
    }

    /**
     * How large a payload may be once decompressed. Same shape as {@link #maxInboundFrame}: never
     * below {@link #VANILLA_MAX_UNCOMPRESSED}, and serverbound only raised in the play phase.
     */
    public static int maxInboundUncompressed(PacketFlow receiving, Channel channel) {
        if (!Features.LIMITS) {
            return VANILLA_MAX_UNCOMPRESSED;
        }
        if (receiving == PacketFlow.CLIENTBOUND) {
            return Math.max(VANILLA_MAX_UNCOMPRESSED, clientbound());
        }
        return isPlay(channel) ? Math.max(VANILLA_MAX_UNCOMPRESSED, serverboundPlay())
                : VANILLA_MAX_UNCOMPRESSED;
    }

    /** The most this process may send in one packet in the direction it sends, in bytes. */
    public static int maxOutbound(PacketFlow sending) {
        if (!Features.LIMITS) {
            return VANILLA_MAX_UNCOMPRESSED;
        }
        // Unlike the inbound caps, this has no vanilla floor, and the serverbound play cap applies
        // in every phase.
        return sending == PacketFlow.CLIENTBOUND ? clientbound() : serverboundPlay();
    }

    /** {@link #maxOutbound}, never below {@link #VANILLA_MAX_FRAME}. */
    public static int maxOutboundFrame(PacketFlow sending) {
        if (!Features.LIMITS) {
            return VANILLA_MAX_FRAME;
        }
        // The floor is 2,097,151, the largest length a 3-byte varint (3 × 7 = 21 bits) can carry.
        return Math.max(VANILLA_MAX_FRAME, maxOutbound(sending));
    }

    private static boolean isPlay(Channel channel) {
        // A missing attribute also counts as not in play.
        return channel != null && channel.attr(Connection.f_129461_).get() == ConnectionProtocol.PLAY;
    }
}
