// Stand-in for the Velocity natives library's VelocityCompressorFactory (the real library is not served here).
package com.velocitypowered.natives.compression;

public interface VelocityCompressorFactory {
    VelocityCompressor create(int level);
}
