// Stand-in for the Velocity natives library's BufferPreference (the real library is not served here).
package com.velocitypowered.natives.util;

public enum BufferPreference {
    DIRECT_PREFERRED, DIRECT_REQUIRED, HEAP_PREFERRED, HEAP_REQUIRED
}
