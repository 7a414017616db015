// Stand-in for Minecraft's Crypt: RSA key exchange and AES/CFB8 ciphers of the login.
package net.minecraft.util;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypt {
    private Crypt() {
    }

    public static SecretKey generateSecretKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            return generator.generateKey();
        } catch (GeneralSecurityException e) {
            // Failures here are unchecked IllegalStateExceptions; the game's Crypt methods throw
            // its checked CryptException instead.
            throw new IllegalStateException(e);
        }
    }

    public static KeyPair generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static PublicKey byteToPublicKey(byte[] bytes) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static SecretKey decryptByteToSecretKey(PrivateKey key, byte[] bytes) {
        return new SecretKeySpec(decryptUsingKey(key, bytes), "AES");
    }

    public static byte[] encryptUsingKey(Key key, byte[] data) {
        return cipherData(Cipher.ENCRYPT_MODE, key, data);
    }

    public static byte[] decryptUsingKey(Key key, byte[] data) {
        return cipherData(Cipher.DECRYPT_MODE, key, data);
    }

    private static byte[] cipherData(int mode, Key key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(key.getAlgorithm());
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES/CFB8 with the key as IV, as the game's protocol uses. */
    public static Cipher getCipher(int mode, Key key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            cipher.init(mode, key, new IvParameterSpec(key.getEncoded()));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
