// Stand-in for the Velocity natives library's OpenSSL cipher (the real library is not served here).
package com.velocitypowered.natives.encryption;

import com.velocitypowered.natives.util.BufferPreference;

import io.netty.buffer.ByteBuf;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

// The stand-in native variant: the Java AES/CFB8 cipher on direct buffers.
public final class StandInNativeCipher extends JavaVelocityCipher {
    public static final VelocityCipherFactory FACTORY = new VelocityCipherFactory() {
        @Override
        public VelocityCipher forEncryption(SecretKey key) throws GeneralSecurityException {
            return new StandInNativeCipher(true, key);
        }

        @Override
        public VelocityCipher forDecryption(SecretKey key) throws GeneralSecurityException {
            return new StandInNativeCipher(false, key);
        }
    };

    private StandInNativeCipher(boolean encrypt, SecretKey key) throws GeneralSecurityException {
        super(encrypt, key);
    }

    @Override
    public void process(ByteBuf source) {
        if (!source.isDirect()) throw new IllegalArgumentException("Direct buffer required");
        super.process(source);
    }

    @Override
    public BufferPreference preferredBufferType() {
        return BufferPreference.DIRECT_REQUIRED;
    }
}
