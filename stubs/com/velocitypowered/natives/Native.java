// Stand-in for the Velocity natives library's Native interface (the real library is not served here).
package com.velocitypowered.natives;

import com.velocitypowered.natives.util.BufferPreference;

public interface Native {
    BufferPreference preferredBufferType();
}
