// Stand-in for the Velocity natives library's Natives (the real library is not served here).
package com.velocitypowered.natives.util;

import com.velocitypowered.natives.compression.JavaVelocityCompressor;
import com.velocitypowered.natives.compression.StandInNativeCompressor;
import com.velocitypowered.natives.compression.VelocityCompressorFactory;
import com.velocitypowered.natives.encryption.JavaVelocityCipher;
import com.velocitypowered.natives.encryption.StandInNativeCipher;
import com.velocitypowered.natives.encryption.VelocityCipherFactory;

public final class Natives {
    // The stand-in native variant: JDK code on direct buffers in place of libdeflate/OpenSSL.
    private static final String STAND_IN = "stand-in native (JDK)";

    public static final NativeCodeLoader<VelocityCompressorFactory> compress =
            new NativeCodeLoader<>(STAND_IN, StandInNativeCompressor.FACTORY, JavaVelocityCompressor.FACTORY);
    public static final NativeCodeLoader<VelocityCipherFactory> cipher =
            new NativeCodeLoader<>(STAND_IN, StandInNativeCipher.FACTORY, JavaVelocityCipher.FACTORY);

    private Natives() {}
}
