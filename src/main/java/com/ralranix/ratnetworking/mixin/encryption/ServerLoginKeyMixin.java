package com.ralranix.ratnetworking.mixin.encryption;

import com.ralranix.ratnetworking.net.cipher.EncryptionKeyHolder;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Hands the login's SecretKey to the server's Connection just before setEncryptionKey, so
 * {@link ConnectionEncryptionMixin} can install the native cipher handlers.
 */
@Mixin(ServerLoginPacketListenerImpl.class)
public abstract class ServerLoginKeyMixin {

    /**
     * Set when handleKey stores the key and read by the setEncryptionKey redirect of the same call.
     */
    @Unique
    private SecretKey ratnetworking$secretKey;

    @ModifyVariable(method = "handleKey", at = @At("STORE"))
    private SecretKey ratnetworking$captureKey(final SecretKey key) {
        this.ratnetworking$secretKey = key;
        return key;
    }

    @Redirect(method = "handleKey",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/network/Connection;setEncryptionKey(Ljavax/crypto/Cipher;Ljavax/crypto/Cipher;)V"))
    private void ratnetworking$handOverKey(final Connection connection, final Cipher decrypt, final Cipher encrypt) {
        final SecretKey key = this.ratnetworking$secretKey;
        // Cleared before the call, so the key is never kept past this login step.
        this.ratnetworking$secretKey = null;
        ((EncryptionKeyHolder) connection).ratnetworking$setPendingKey(key);
        // Vanilla's ciphers still go along: setEncryptionKey uses them when it falls back.
        connection.setEncryptionKey(decrypt, encrypt);
    }
}
