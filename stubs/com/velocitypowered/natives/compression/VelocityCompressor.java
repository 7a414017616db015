// Stand-in for the Velocity natives library's VelocityCompressor (the real library is not served here).
package com.velocitypowered.natives.compression;

import com.velocitypowered.natives.Native;

import io.netty.buffer.ByteBuf;

import java.util.zip.DataFormatException;

public interface VelocityCompressor extends Native {
    void inflate(ByteBuf source, ByteBuf destination, int uncompressedSize) throws DataFormatException;

    void deflate(ByteBuf source, ByteBuf destination) throws DataFormatException;

    void close();
}
