// Stand-in for the Velocity natives library's libdeflate compressor (the real library is not served here).
package com.velocitypowered.natives.compression;

import com.velocitypowered.natives.util.BufferPreference;

import io.netty.buffer.ByteBuf;

import java.util.zip.DataFormatException;

// The stand-in native variant: the Java compressor on direct buffers, taking libdeflate's levels 1-12.
public final class StandInNativeCompressor extends JavaVelocityCompressor {
    public static final VelocityCompressorFactory FACTORY =
            level -> new StandInNativeCompressor(Math.min(checkLevel(level, 12), 9));

    private StandInNativeCompressor(int level) {
        super(level);
    }

    @Override
    public void inflate(ByteBuf source, ByteBuf destination, int uncompressedSize) throws DataFormatException {
        super.inflate(requireDirect(source), requireDirect(destination), uncompressedSize);
    }

    @Override
    public void deflate(ByteBuf source, ByteBuf destination) throws DataFormatException {
        super.deflate(requireDirect(source), requireDirect(destination));
    }

    static ByteBuf requireDirect(ByteBuf buf) {
        if (!buf.isDirect()) throw new IllegalArgumentException("Direct buffer required");
        return buf;
    }

    @Override
    public BufferPreference preferredBufferType() {
        return BufferPreference.DIRECT_REQUIRED;
    }
}
