// Stand-in for the Velocity natives library's OpenSSL cipher (the real library is not served here).
package com.velocitypowered.natives.encryption;

import com.velocitypowered.natives.util.BufferPreference;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

// The stand-in native variant: the Java AES/CFB8 cipher on direct buffers.
public final class StandInNativeCipher extends JavaVelocityCipher {
    public static final VelocityCipherFactory FACTORY = factory(StandInNativeCipher::new);

    private StandInNativeCipher(boolean encrypt, SecretKey key) throws GeneralSecurityException {
        super(encrypt, key);
    }

    @Override public BufferPreference preferredBufferType() { return BufferPreference.DIRECT_REQUIRED; }
}
