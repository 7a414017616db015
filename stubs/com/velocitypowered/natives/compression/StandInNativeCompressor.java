// Stand-in for the Velocity natives library's libdeflate compressor (the real library is not served here).
package com.velocitypowered.natives.compression;

import com.velocitypowered.natives.util.BufferPreference;

// The stand-in native variant: the Java compressor on direct buffers, taking libdeflate's levels 1-12.
public final class StandInNativeCompressor extends JavaVelocityCompressor {
    public static final VelocityCompressorFactory FACTORY =
            level -> new StandInNativeCompressor(Math.min(checkLevel(level, 12), 9));

    private StandInNativeCompressor(int level) {
        super(level);
    }

    @Override public BufferPreference preferredBufferType() { return BufferPreference.DIRECT_REQUIRED; }
}
