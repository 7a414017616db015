package com.ralranix.ratnetworking;

import com.ralranix.ratnetworking.compat.ModCompat;
import com.ralranix.ratnetworking.config.RNConfig;

/**
 * Snapshot of what is actually active this run: config flags combined with the rules for other
 * performance mods that patch the same code. Decided once, in the static initializer.
 *
 * <p>Exclusivity lives here, in one place: when another mod is installed, the corresponding
 * RatNetworking feature is switched off HERE.
 */
public final class Features {
    // -- Pipeline (Krypton-style). These replace the Netty handlers of every NETWORK connection. --
    /** Zero-copy frame splitter: blocks null-ping floods, no copy per packet. */
    public static final boolean FRAME_DECODER;
    /** Zero-copy prepender: the frame length is written as a separate buffer instead of a per-packet copy. */
    public static final boolean PREPENDER;
    /** Replacement compression handlers with bounded decompression and eager release of native memory. */
    public static final boolean COMPRESSION;
    /** Native OpenSSL AES/CFB8 instead of vanilla's cipher. */
    public static final boolean ENCRYPTION;
    /** Size-lookup VarInt encoding. */
    public static final boolean FAST_VARINT;

    // -- Memory leak fixes. --
    /** Custom payloads / login queries: data copied into a heap buffer instead of a direct buffer. */
    public static final boolean HEAP_COPY_PAYLOADS;
    /** Drop data that arrives on an already-closed connection in the legacy server-list ping handler. */
    public static final boolean LEGACY_QUERY_FIX;

    // -- Flush consolidation. --
    /** Hold back flushes during chunk and tracker work and flush each connection once. */
    public static final boolean FLUSH;

    // -- General server/network behaviour. --
    /** Don't block the server thread while disconnecting a player. */
    public static final boolean NON_BLOCKING_DISCONNECT;
    /** Skip the per-player entity-tracker check when the player is certainly out of range. */
    public static final boolean TRACKER_FILTER;
    /** Look up only the entities of a sent chunk instead of scanning every tracked entity. */
    public static final boolean CHUNK_ENTITY_LOOKUP;

    // -- Packet limits (Packet Fixer-style). --
    /** Raised packet size limits. */
    public static final boolean LIMITS;
    /** Limit for outgoing packets -- off when Connectivity is installed. */
    public static final boolean OUTBOUND_PACKET_LIMIT;

    // -- Timeouts (Packet Fixer-style, with its bugs fixed). --
    /** Read-, login- and keep-alive-timeouts. */
    public static final boolean TIMEOUTS;

    static {
        // Must run before any RNConfig field is read below. Until load() runs, every flag reads
        // false and every number reads 0, so every feature would come out off.
        RNConfig.load();

        // The first read of ModCompat runs its static initializer, so mod detection happens here,
        // just before the flags are decided.
        boolean packetFixer = ModCompat.PACKET_FIXER;
        boolean krypton = ModCompat.KRYPTON;
        boolean vmp = ModCompat.VMP;
        boolean connectivity = ModCompat.CONNECTIVITY;

        // Packet Fixer and Krypton replace the same handlers; only one set may be active.
        FRAME_DECODER = RNConfig.frameDecoder && !packetFixer && !krypton;
        PREPENDER = RNConfig.zeroCopyPrepender && !packetFixer && !krypton;
        COMPRESSION = RNConfig.compression && !packetFixer && !krypton;
        // These two are gated only on Krypton, so they stay on when Packet Fixer alone is
        // installed.
        ENCRYPTION = RNConfig.encryption && !krypton;
        FAST_VARINT = RNConfig.fastVarInt && !krypton;

        HEAP_COPY_PAYLOADS = RNConfig.heapCopyPayloads && !krypton;
        LEGACY_QUERY_FIX = RNConfig.legacyQueryFix && !krypton;

        FLUSH = RNConfig.flushConsolidation && !krypton && !vmp;
        NON_BLOCKING_DISCONNECT = RNConfig.nonBlockingDisconnect && !vmp && !ModCompat.RAKNETIFY && !connectivity;
        TRACKER_FILTER = RNConfig.trackerFilter && !vmp;
        // Immersive Portals sends entities across portals differently.
        CHUNK_ENTITY_LOOKUP = RNConfig.chunkEntityLookup && !krypton && !ModCompat.IMMERSIVE_PORTALS;

        // Connectivity patches the same code; its own settings apply.
        LIMITS = RNConfig.limits && !packetFixer;
        // Built from LIMITS rather than the raw config flag, so it is also off whenever the limits
        // themselves are off, including when Packet Fixer is installed.
        OUTBOUND_PACKET_LIMIT = LIMITS && !connectivity;
        TIMEOUTS = RNConfig.timeouts && !packetFixer && !connectivity;
    }

    /**
     * Holds only static flags and is never instantiated.
     */
    private Features() {
    }

    /** Triggers the static initializer, which loads the config and decides the flags. */
    public static void init() {
        // Intentionally empty: <clinit> does the work.
    }

    /** Human-readable summary for the startup log and {@code /ratnetworking}. */
    public static String describe() {
        StringBuilder sb = new StringBuilder();
        flag(sb, "frameDecoder", FRAME_DECODER);
        flag(sb, "prepender", PREPENDER);
        flag(sb, "compression", COMPRESSION);
        flag(sb, "encryption", ENCRYPTION);
        flag(sb, "fastVarInt", FAST_VARINT);
        flag(sb, "heapCopyPayloads", HEAP_COPY_PAYLOADS);
        flag(sb, "legacyQueryFix", LEGACY_QUERY_FIX);
        flag(sb, "flush", FLUSH);
        flag(sb, "nonBlockingDisconnect", NON_BLOCKING_DISCONNECT);
        flag(sb, "trackerFilter", TRACKER_FILTER);
        flag(sb, "chunkEntityLookup", CHUNK_ENTITY_LOOKUP);
        flag(sb, "limits", LIMITS);
        // Appended straight after "limits=on" and before the next separator, e.g. "limits=on
        // (except outgoing packets), timeouts=on".
        if (LIMITS && !OUTBOUND_PACKET_LIMIT) {
            sb.append(" (except outgoing packets)");
        }
        flag(sb, "timeouts", TIMEOUTS);
        return sb.toString();
    }

    private static void flag(StringBuilder sb, String name, boolean on) {
        // The separator goes before every entry except the first, so the result has no leading or
        // trailing comma.
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(name).append(on ? "=on" : "=off");
    }
}
