/*
 * Reads the properties file once and validates each setting: booleans must be literally true or
 * false, and numbers are clamped to a fixed range. Each setting is stored in a public static
 * field, and the effective value is recorded with its comment and default. Section headers are
 * recorded in the same list, interleaved with the settings. The file is then rewritten from that
 * list, so it always holds every known key with its effective value. A missing or unreadable file
 * yields defaults, and a new file is still written. Until load() runs, the fields keep Java's
 * defaults (false and 0).
 */
package com.ralranix.ratnetworking.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File-based configuration in {@code config/ratnetworking.properties}, plain java.util.Properties,
 * rewritten on load with a comment above every entry. Every value is range-checked and a broken
 * file never fails startup.
 *
 * <p>All limits are bytes, all timeouts seconds. The fields are filled when {@link #load()} runs.
 */
public final class RNConfig {
    private static final Logger LOGGER = LogManager.getLogger("RatNetworking");

    /**
     * 1,048,576 bytes; for example, 128 * MIB = 134,217,728 and 8 * MIB = 8,388,608.
     */
    private static final int MIB = 1024 * 1024;

    /** Ordered file body; null keys are section headers. */
    private static final List<Entry> ENTRIES = new ArrayList<>();
    /**
     * Insertion order equals the order of the calls in load(), which is also file order.
     */
    private static final Map<String, String> VALUES = new LinkedHashMap<>();
    /**
     * Read and written only inside the synchronized load(), so two concurrent first calls cannot
     * both parse the file.
     */
    private static boolean loaded;

    // ---- pipeline (from Krypton) -----------------------------------------------------------
    /** Zero-copy frame splitter instead of vanilla's copying decoder (blocks null-ping floods). */
    public static boolean frameDecoder;
    /** Zero-copy length prepending instead of vanilla's copying writer. */
    public static boolean zeroCopyPrepender;
    /** Replacement compression handlers with decompression bounded by the size limits. */
    public static boolean compression;
    /**
     * Clamped to 1..12, default 6.
     */
    public static int compressionLevel;
    /** Native OpenSSL AES/CFB8 instead of vanilla's cipher. */
    public static boolean encryption;
    /**
     * Default true; false forbids the bundled native libraries.
     */
    public static boolean natives;
    public static boolean fastVarInt;
    /** Netty pooled-allocator chunk order (8 KiB << order). -1 leaves Netty untouched; an
     *  explicit -Dio.netty.allocator.maxOrder always wins. */
    public static int nettyMaxOrder;

    // ---- memory leak fixes -----------------------------------------------------------------
    /** Copy custom-payload/login-query bytes into a heap buffer instead of a pooled or
     *  no-cleaner direct buffer. */
    public static boolean heapCopyPayloads;
    /** Drop (and release) data arriving on an already-closed connection in the legacy ping handler. */
    public static boolean legacyQueryFix;

    // ---- flush consolidation ---------------------------------------------------------------
    public static boolean flushConsolidation;

    // ---- server behaviour (from VMP and Krypton) -------------------------------------------
    /** Don't block the server thread until a disconnected player's socket is closed. */
    public static boolean nonBlockingDisconnect;
    /** Skip the per-player entity tracking check for players certainly out of range. */
    public static boolean trackerFilter;
    /** Look up only the entities inside the sent chunk instead of the whole dimension. */
    public static boolean chunkEntityLookup;

    // ---- packet limits (from Packet Fixer) -------------------------------------------------
    public static boolean limits;
    /** Largest packet a server may send / a client accepts. */
    public static int clientboundMaxPacket;
    /** Largest packet a logged-in client may send to the server. */
    public static int serverboundMaxPacket;
    /** NBT read quota for NBT read from packets. */
    public static long nbtQuota;
    /** Default readUtf()/writeUtf() string length limit. */
    public static int maxStringLength;

    // ---- timeouts (from Packet Fixer, with its bugs fixed) ---------------------------------
    public static boolean timeouts;
    /**
     * Clamped to 30..3600, default 120.
     */
    public static int readTimeoutSeconds;
    /**
     * Clamped to 30..3600, default 120.
     */
    public static int loginTimeoutSeconds;
    /**
     * Clamped to 15..3600, default 60.
     */
    public static int keepAliveTimeoutSeconds;

    private RNConfig() {
    }

    /** Reads/creates the file and fills the fields. Only the first call has an effect. */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        // The flag is set before any parsing, so every later call returns at once and keeps the
        // values from this first pass.
        loaded = true;

        Path file = configDir().resolve("ratnetworking.properties");
        Properties props = new Properties();
        // When the file does not exist, props stays empty and every setting below takes its
        // default; write() then creates the file.
        if (Files.isRegularFile(file)) {
            try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(reader);
            } catch (IOException | IllegalArgumentException e) {
                // A read error only logs a warning; startup continues and the settings below are
                // still parsed from props.
                LOGGER.warn("Could not read {}, using defaults: {}", file, e.toString());
            }
        }

        // ---- pipeline -----------------------------------------------------------------------
        section("Pipeline (from Krypton). Replaces the Netty handlers of every"
                + " real network connection. Singleplayer worlds use an in-memory"
                + " connection without these handlers.");
        // The order of the section/bool/integer calls from here on is the order of the entries in
        // the rewritten file.
        frameDecoder = bool(props, "pipeline.frameDecoder", true,
                "Zero-copy packet splitter: no copy and no allocation per packet,"
                        + " blocks 'nullping' floods, and allows frames larger than 2 MiB"
                        + " up to the limits below.");
        zeroCopyPrepender = bool(props, "pipeline.zeroCopyPrepender", true,
                "Writes the frame length as a separate small buffer instead of"
                        + " copying every outgoing packet once more.");
        compression = bool(props, "pipeline.compression", true,
                "Replace the vanilla compression handlers (libdeflate on Linux"
                        + " x86_64/aarch64 and macOS arm64, java.util.zip with direct buffers"
                        + " elsewhere). Also bounds every decompression to the size limits"
                        + " (decompression-bomb fix) and frees native zlib memory as soon as a"
                        + " connection closes.");
        // An out-of-range value is clamped with a warning, so 15 becomes 12 and 0 becomes 1.
        compressionLevel = integer(props, "pipeline.compressionLevel", 6, 1, 12,
                "Compression level. libdeflate: 1-12, Java: 1-9 (higher values are clamped)."
                        + " 6 matches vanilla's ratio; higher values send fewer bytes for more CPU.");
        encryption = bool(props, "pipeline.encryption", false,
                "Use native OpenSSL AES/CFB8 (online-mode only, Linux x86_64/aarch64 and"
                        + " macOS arm64) instead of vanilla's cipher. Off by default: measured on"
                        + " JDK 17 it is no faster than vanilla (CFB8 needs one AES operation per"
                        + " byte, and the JDK's AES intrinsics match OpenSSL), it only saves a"
                        + " copy. Never used without the native library.");
        natives = bool(props, "pipeline.natives", true,
                "Allow the bundled native libraries (velocity-native). false = always use"
                        + " the Java implementations.");
        fastVarInt = bool(props, "pipeline.fastVarInt", true,
                "VarInt size lookup table (about 10x faster than vanilla's loop; used for"
                        + " every packet and frame length).");
        // The range is -1..14; the largest order gives chunks of 8 KiB << 14 = 128 MiB.
        nettyMaxOrder = integer(props, "pipeline.nettyAllocatorMaxOrder", 9, -1, 14,
                "Netty pooled allocator chunk size = 8 KiB << maxOrder."
                        + " 9 = 4 MiB chunks instead of Netty's 16 MiB (less direct memory per"
                        + " arena). -1 = leave Netty's default. A -Dio.netty.allocator.maxOrder"
                        + " JVM flag always wins.");

        // ---- memory leaks -------------------------------------------------------------------
        section("Memory leak fixes");
        heapCopyPayloads = bool(props, "leaks.heapCopyCustomPayloads", true,
                "Custom payload / login query packets copy their data into a heap buffer"
                        + " instead of a pooled or no-cleaner direct buffer. Forge never releases"
                        + " login query buffers and only sometimes releases play payloads, so each"
                        + " join leaked direct memory (megabytes in big packs).");
        legacyQueryFix = bool(props, "leaks.legacyQueryFix", true,
                "Drop (and release) data that arrives on an already-closed connection in"
                        + " the legacy server-list ping handler.");

        // ---- flush --------------------------------------------------------------------------
        section("Flush consolidation (from Krypton and VMP). Server only.");
        flushConsolidation = bool(props, "flush.consolidate", true,
                "Hold back socket flushes while a level ticks its chunks and entity"
                        + " trackers, and while a player's chunks are being sent, then flush each"
                        + " connection once. Turns hundreds of write syscalls per player per tick"
                        + " into one or two. Also removes the extra per-tick flush (one event loop"
                        + " wake-up per connection per tick).");

        // ---- server -------------------------------------------------------------------------
        section("Server (from VMP and Krypton)");
        nonBlockingDisconnect = bool(props, "server.nonBlockingDisconnect", true,
                "Do not block the server thread until a kicked/disconnected player's socket"
                        + " is closed.");
        trackerFilter = bool(props, "server.entityTrackerFilter", true,
                "Skip the per-player entity tracking check for players that are certainly"
                        + " out of range and not tracking the entity (exactly the same result as"
                        + " vanilla, without a Vec3 allocation and a passenger walk per entity"
                        + " per player per movement).");
        chunkEntityLookup = bool(props, "server.chunkEntityLookup", true,
                "When a chunk is sent to a player, look up only the entities in that chunk"
                        + " instead of iterating every tracked entity of the dimension.");

        // ---- packet limits ------------------------------------------------------------------
        section("Packet size limits (from Packet Fixer, fixed). Sizes in bytes."
                + " Vanilla: 2 MiB frames, 8 MiB decompressed, 1 MiB payloads, 2 MiB NBT.");
        limits = bool(props, "limits.enabled", true,
                "Raise the vanilla packet size limits. Large frames need RatNetworking (or"
                        + " Packet Fixer) on the receiving side.");
        // The upper bound Integer.MAX_VALUE - 8 = 2,147,483,639 keeps the int cast in integer()
        // exact. For example, 3000000000 still parses as a long, is clamped to 2,147,483,639, and
        // is written back as that number.
        clientboundMaxPacket = integer(props, "limits.clientboundMaxPacketSize", 128 * MIB,
                8 * MIB, Integer.MAX_VALUE - 8,
                "Largest packet a server may send / a client accepts (frame, decompressed"
                        + " size, custom payloads, chunk data). Server->client packets are trusted"
                        + " by the client.");
        // Same range as the clientbound limit, but the default is 16 MiB = 16,777,216 bytes.
        serverboundMaxPacket = integer(props, "limits.serverboundMaxPacketSize", 16 * MIB,
                8 * MIB, Integer.MAX_VALUE - 8,
                "Largest packet a client may send to the server once logged in. Before"
                        + " login (handshake, status, login) the vanilla limits always apply, so"
                        + " unauthenticated connections cannot make the server buffer large"
                        + " frames.");
        // Uses longValue directly, so the value is not truncated to an int. Because the maximum is
        // Long.MAX_VALUE, only the 2 MiB lower bound can clamp. A number too large for a long
        // throws NumberFormatException and falls back to 64 MiB.
        nbtQuota = longValue(props, "limits.nbtQuota", 64L * MIB, 2L * MIB, Long.MAX_VALUE,
                "NBT size quota for item stacks and other NBT read from packets"
                        + " (\"Tried to read NBT tag that was too big\"), both sides. Bounded by"
                        + " the packet limits above anyway.");
        // The range is 32767..1,048,576, so the configured limit can raise the default string
        // length but never lower it.
        maxStringLength = integer(props, "limits.maxStringLength", 32767, 32767,
                1024 * 1024,
                "Default maximum length of strings read/written with readUtf()/writeUtf().");

        // ---- timeouts -----------------------------------------------------------------------
        section("Timeouts (from Packet Fixer, fixed)");
        timeouts = bool(props, "timeouts.enabled", true,
                "Apply the timeouts below.");
        readTimeoutSeconds = integer(props, "timeouts.readTimeoutSeconds", 120, 30, 3600,
                "Seconds without any data before a connection is closed (vanilla 30),"
                        + " server and client. Packet Fixer never applied this on servers (it called"
                        + " getProperty instead of setProperty).");
        loginTimeoutSeconds = integer(props, "timeouts.loginTimeoutSeconds", 120, 30, 3600,
                "Seconds a player may take to log in (vanilla 30). Large packs need longer"
                        + " for the Forge handshake.");
        keepAliveTimeoutSeconds = integer(props, "timeouts.keepAliveTimeoutSeconds", 60, 15,
                3600,
                "Seconds to wait for a keep-alive answer (vanilla 15-30). Keep-alives are"
                        + " still sent every 15 s, so the ping in the player list stays current"
                        + " (Packet Fixer stretched the send interval instead, so the ping only"
                        + " updated every 2 minutes).");

        // Runs on every first load, even when nothing changed. The file is rebuilt only from
        // ENTRIES, so keys not read above and any comments a user added are dropped, and clamped
        // or invalid values are replaced by the effective ones.
        write(file);
    }

    /**
     * Falls back to a relative "config" directory, resolved against the working directory, when
     * FML's path is null or throws.
     */
    private static Path configDir() {
        try {
            Path dir = FMLPaths.CONFIGDIR.get();
            if (dir != null) {
                return dir;
            }
        } catch (Throwable ignored) {
            // Not available: fall back to the standard location.
        }
        return Paths.get("config");
    }

    /**
     * A null key marks the entry as a section header; write() prints it as a header line with a
     * blank line above it.
     */
    private static void section(String comment) {
        ENTRIES.add(new Entry(null, null, comment));
    }

    /**
     * Only a trimmed, case-insensitive "true" or "false" is accepted. For example, " TRUE " gives
     * true, while "yes" or "1" logs a warning and keeps the default. The value is written back
     * lowercase.
     */
    private static boolean bool(Properties p, String key, boolean def, String comment) {
        String raw = p.getProperty(key);
        boolean value = def;
        if (raw != null) {
            String t = raw.trim();
            if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
                value = Boolean.parseBoolean(t);
            } else {
                LOGGER.warn("Config {}: '{}' is not true/false, using {}", key, raw, def);
            }
        }
        put(key, String.valueOf(value), comment + " (default " + def + ')');
        return value;
    }

    private static int integer(Properties p, String key, int def, int min, int max,
                               String comment) {
        // The cast cannot overflow because def, min and max are ints and longValue clamps the
        // result into [min, max].
        return (int) longValue(p, key, def, min, max, comment);
    }

    private static long longValue(Properties p, String key, long def, long min, long max,
                                  String comment) {
        String raw = p.getProperty(key);
        long value = def;
        if (raw != null) {
            try {
                // Long.parseLong accepts a leading sign but no spaces inside the number, which is
                // why the value is trimmed first.
                value = Long.parseLong(raw.trim());
                if (value < min || value > max) {
                    LOGGER.warn("Config {}: {} is outside [{}, {}], clamping", key, value,
                            min, max);
                    // Clamps to the nearer bound. For example, compressionLevel=99 becomes 12 and
                    // -5 becomes 1.
                    value = Math.max(min, Math.min(max, value));
                }
            } catch (NumberFormatException e) {
                LOGGER.warn("Config {}: '{}' is not a number, using {}", key, raw, def);
                // Non-numeric text such as "abc" or "6.5" keeps the default, with no clamping.
                value = def;
            }
        }
        // The default shown in the comment is the one passed by the caller, not the value read
        // from the file.
        put(key, String.valueOf(value), comment + " (default " + def + ')');
        return value;
    }

    /**
     * Records the value twice: VALUES serves values(), and ENTRIES is what write() serialises.
     */
    private static void put(String key, String value, String comment) {
        VALUES.put(key, value);
        ENTRIES.add(new Entry(key, value, comment));
    }

    private static void write(Path file) {
        try {
            // Creates the config directory when it is missing; any IOException is only logged and
            // the fields stay as loaded.
            Files.createDirectories(file.getParent());
            try (BufferedWriter w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                w.write("# RatNetworking configuration. Restart the game/server after changing it.\n");
                for (Entry e : ENTRIES) {
                    if (e.key == null) {
                        // Section headers have no key=value line, so the loop continues to the
                        // next entry right after the header.
                        w.write("\n# ===== " + e.comment + '\n');
                        continue;
                    }
                    w.write("# " + e.comment + '\n');
                    // Written raw, without Properties escaping. That is enough here because the
                    // keys are fixed dotted names and the values are numbers or true/false.
                    w.write(e.key + '=' + e.value + '\n');
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Could not write {}: {}", file, e.toString());
        }
    }

    /** Effective values by key, in file order. */
    public static Map<String, String> values() {
        // Returns the same map that load() fills, not a copy; it is empty before load() has run.
        return VALUES;
    }

    /**
     * One line of the file: a key, its effective value and its comment. Key and value are both
     * null for a section header.
     */
    private record Entry(String key, String value, String comment) {
    }
}
