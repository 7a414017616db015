// Stand-in for the Velocity natives library's VelocityCipher (the real library is not served here).
package com.velocitypowered.natives.encryption;

import com.velocitypowered.natives.Native;

import io.netty.buffer.ByteBuf;

public interface VelocityCipher extends Native {
    void process(ByteBuf source);

    void close();
}
