// Stand-in for the Velocity natives library's JavaVelocityCipher (the real library is not served here).
package com.velocitypowered.natives.encryption;

import com.velocitypowered.natives.util.BufferPreference;

import io.netty.buffer.ByteBuf;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

// AES/CFB8 with the key as IV, as Minecraft does, applied in place to the readable bytes.
public class JavaVelocityCipher implements VelocityCipher {
    public static final VelocityCipherFactory FACTORY = factory(JavaVelocityCipher::new);

    private final Cipher cipher;

    protected JavaVelocityCipher(boolean encrypt, SecretKey key) throws GeneralSecurityException {
        cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new IvParameterSpec(key.getEncoded()));
    }

    interface Constructor {
        VelocityCipher create(boolean encrypt, SecretKey key) throws GeneralSecurityException;
    }

    static VelocityCipherFactory factory(Constructor constructor) {
        return new VelocityCipherFactory() {
            @Override
            public VelocityCipher forEncryption(SecretKey key) throws GeneralSecurityException {
                return constructor.create(true, key);
            }

            @Override
            public VelocityCipher forDecryption(SecretKey key) throws GeneralSecurityException {
                return constructor.create(false, key);
            }
        };
    }

    @Override
    public void process(ByteBuf source) {
        if (preferredBufferType() == BufferPreference.DIRECT_REQUIRED && !source.isDirect()) {
            throw new IllegalArgumentException("Direct buffer required");
        }
        ByteBuffer buf = source.nioBuffer();
        try {
            cipher.update(buf, buf.duplicate());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cipher failed", e);
        }
    }

    /**
     * close does nothing here, so the cipher still works afterwards; Velocity's cipher marks
     * itself disposed, and later calls then throw.
     */
    @Override public void close() {}
    @Override public BufferPreference preferredBufferType() { return BufferPreference.HEAP_PREFERRED; }
}
