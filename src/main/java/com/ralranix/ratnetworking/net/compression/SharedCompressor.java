package com.ralranix.ratnetworking.net.compression;

import com.velocitypowered.natives.compression.VelocityCompressor;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One VelocityCompressor shared by a fixed number of users (the inflater + deflater pair),
 * closed when the last user releases it.
 */
public final class SharedCompressor {

    private final VelocityCompressor compressor;
    private final AtomicInteger users;

    /**
     * users must equal the number of holders that will each call release exactly once.
     */
    public SharedCompressor(VelocityCompressor compressor, int users) {
        this.compressor = compressor;
        this.users = new AtomicInteger(users);
    }

    public VelocityCompressor get() {
        return compressor;
    }

    /** Each handler calls this on handlerRemoved; the last release closes the compressor. */
    public void release() {
        int left = users.decrementAndGet();
        // The close happens only on the move to zero; any extra release goes negative and never
        // closes again.
        if (left == 0) {
            compressor.close();
        }
    }
}
