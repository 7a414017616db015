package com.ralranix.ratnetworking.mixin.encryption;

import com.ralranix.ratnetworking.net.cipher.EncryptionKeyHolder;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Hands the SecretKey the client generated to its Connection just before setEncryptionKey, so
 * {@link ConnectionEncryptionMixin} can install the native cipher handlers.
 */
@Mixin(ClientHandshakePacketListenerImpl.class)
public abstract class ClientHandshakeKeyMixin {

    /**
     * Set when handleHello stores the key and read by the setEncryptionKey redirect of the same call.
     */
    @Unique
    private SecretKey ratnetworking$secretKey;

    @ModifyVariable(method = "handleHello", at = @At("STORE"))
    private SecretKey ratnetworking$captureKey(final SecretKey key) {
        this.ratnetworking$secretKey = key;
        return key;
    }

    @Redirect(method = "handleHello",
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
