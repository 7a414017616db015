package com.ralranix.ratnetworking.net;

import com.ralranix.ratnetworking.config.RNConfig;
import com.velocitypowered.natives.Native;
import com.velocitypowered.natives.compression.JavaVelocityCompressor;
import com.velocitypowered.natives.compression.VelocityCompressor;
import com.velocitypowered.natives.compression.VelocityCompressorFactory;
import com.velocitypowered.natives.encryption.JavaVelocityCipher;
import com.velocitypowered.natives.encryption.VelocityCipher;
import com.velocitypowered.natives.encryption.VelocityCipherFactory;
import com.velocitypowered.natives.util.BufferPreference;
import com.velocitypowered.natives.util.Natives;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads the Velocity native compressor/cipher variants and creates per-connection instances. When
 * natives are disabled or fail to load, the pure-Java variants are used instead.
 *
 * <p>A {@link VelocityCompressor} is not thread safe: create one per connection.
 */
public final class NativeSupport {
    private static final Logger LOGGER = LogManager.getLogger("RatNetworking");

    private static volatile VelocityCompressorFactory compressorFactory;
    private static volatile String compressorName;
    /** Whether the resolved compressor is a native variant rather than pure Java. */
    private static volatile boolean compressorNative;

    private static volatile VelocityCipherFactory cipherFactory;
    private static volatile String cipherName;

    static {
        // Loads the config before any loader reads RNConfig.natives or RNConfig.compressionLevel.
        RNConfig.load();
    }

    private NativeSupport() {}

    /**
     * Loads the compressor and cipher on a background daemon thread so the first connection finds
     * them ready. The loaders are synchronized, so callers that arrive during the load wait for it.
     */
    public static void warmUpAsync() {
        // If this thread fails, the factories stay null and the next caller loads them again.
        Thread t = new Thread(() -> {
            try {
                compressor();
                cipher();
            } catch (Throwable e) {
                LOGGER.warn("Native warm-up failed: {}", e.toString());
            }
        }, "RatNetworking native loader");
        // Daemon, so a pending load never keeps the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    private static synchronized void compressor() {
        // A non-null factory marks a finished load. It is assigned last, so a reader that sees it
        // also sees the name and flag.
        if (compressorFactory != null) {
            return;
        }
        VelocityCompressorFactory factory = JavaVelocityCompressor.FACTORY;
        String name = "Java";
        if (RNConfig.natives) {
            // Catching Throwable means a native library that fails with an Error also falls back
            // to Java.
            try {
                factory = Natives.compress.get();
                name = Natives.compress.getLoadedVariant();
            } catch (Throwable e) {
                LOGGER.warn("Native compression unavailable, using Java: {}", e.toString());
            }
        }
        // Any loaded variant other than "Java" counts as native, and this flag decides the level
        // cap below.
        compressorNative = !"Java".equals(name);
        compressorName = name;
        compressorFactory = factory;
        LOGGER.info("Compression: {}", name);
    }

    private static synchronized void cipher() {
        if (cipherFactory != null) {
            return;
        }
        VelocityCipherFactory factory = JavaVelocityCipher.FACTORY;
        String name = "Java";
        if (RNConfig.natives) {
            try {
                factory = Natives.cipher.get();
                name = Natives.cipher.getLoadedVariant();
            } catch (Throwable e) {
                LOGGER.warn("Native encryption unavailable, using Java: {}", e.toString());
            }
        }
        cipherName = name;
        cipherFactory = factory;
        LOGGER.info("Encryption: {}", name);
    }

    /** Creates a new compressor at the configured level. Create one per connection (not thread-safe). */
    public static VelocityCompressor newCompressor() {
        compressor();
        int level = RNConfig.compressionLevel;
        // The Java Deflater only accepts levels up to 9.
        if (!compressorNative) {
            // For example, a configured level of 12 runs at 9 here, while native variants get it
            // unchanged.
            level = Math.min(level, 9);
        }
        try {
            return compressorFactory.create(level);
        } catch (Throwable e) {
            // Only this connection falls back. compressorNative stays true, so the next connection
            // tries the native again.
            if (compressorNative) {
                LOGGER.warn("Native compressor failed to initialise, falling back to Java for this connection: {}",
                        e.toString());
                return JavaVelocityCompressor.FACTORY.create(Math.min(level, 9));
            }
            // A failure of the Java compressor itself has no fallback and reaches the caller.
            throw e;
        }
    }

    /** True when a native (non-Java) cipher variant loaded. */
    public static boolean nativeCipher() {
        cipher();
        return !"Java".equals(cipherName);
    }

    /** Creates a cipher, <em>encrypting</em> or decrypting for this direction. */
    public static VelocityCipher newCipher(boolean encrypt, SecretKey key) throws GeneralSecurityException {
        cipher();
        // Each call makes a new cipher for one direction only.
        return encrypt ? cipherFactory.forEncryption(key) : cipherFactory.forDecryption(key);
    }

    public static String compressionName() {
        compressor();
        return compressorName;
    }

    public static String encryptionName() {
        cipher();
        return cipherName;
    }

    /**
     * Returns {@code buf} itself when it already satisfies the native's buffer preference (retained),
     * otherwise a fresh preferred-type buffer holding a copy. Pass {@code inPlace = true} when the
     * caller will transform the buffer in place, so a read-only input is copied even if its type
     * already matches.
     */
    public static ByteBuf ensureCompatible(ByteBufAllocator alloc, Native nativeCodec, ByteBuf buf,
            boolean inPlace) {
        // The PREFERRED types accept any buffer; only the REQUIRED types constrain it.
        boolean compatible = switch (nativeCodec.preferredBufferType()) {
            case DIRECT_PREFERRED, HEAP_PREFERRED -> true;
            case DIRECT_REQUIRED -> buf.hasMemoryAddress();
            case HEAP_REQUIRED -> buf.hasArray();
        };
        // A buffer exposing more than one NIO buffer, such as a composite, is copied even when its
        // type fits.
        if (compatible && buf.nioBufferCount() == 1 && (!inPlace || !buf.isReadOnly())) {
            // Either branch hands the caller one new reference to release, besides the one it
            // already holds on buf.
            return buf.retain();
        }
        // Capacity starts at exactly the readable bytes, and the maximum is unbounded.
        ByteBuf copy = preferredBuffer(alloc, nativeCodec, buf.readableBytes(), Integer.MAX_VALUE);
        copy.writeBytes(buf, buf.readerIndex(), buf.readableBytes()); // leaves the source index untouched
        return copy;
    }

    /** Allocates a buffer of the preferred type for {@code nativeCodec}. */
    public static ByteBuf preferredBuffer(ByteBufAllocator alloc, Native nativeCodec, int initialCapacity,
            int maxCapacity) {
        BufferPreference pref = nativeCodec.preferredBufferType();
        // Everything not heap, including DIRECT_PREFERRED, gets a direct buffer.
        boolean heap = pref == BufferPreference.HEAP_PREFERRED || pref == BufferPreference.HEAP_REQUIRED;
        return heap ? alloc.heapBuffer(initialCapacity, maxCapacity)
                : alloc.directBuffer(initialCapacity, maxCapacity);
    }
}
