/*
 * Lets the raw SecretKey be handed to a Connection through EncryptionKeyHolder before
 * setEncryptionKey runs, and uses it to install the mod's native cipher handlers. If no key was
 * handed over, there is no channel, native ciphers are unavailable or cipher creation fails,
 * vanilla setEncryptionKey runs with the given Cipher objects.
 */
package com.ralranix.ratnetworking.mixin.encryption;

import com.ralranix.ratnetworking.net.NativeSupport;
import com.ralranix.ratnetworking.net.cipher.EncryptionKeyHolder;
import com.ralranix.ratnetworking.net.cipher.RNCipherDecoder;
import com.ralranix.ratnetworking.net.cipher.RNCipherEncoder;
import com.velocitypowered.natives.encryption.VelocityCipher;

import io.netty.channel.Channel;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import net.minecraft.network.Connection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Connection.class)
public abstract class ConnectionEncryptionMixin implements EncryptionKeyHolder {
    @Unique private static final Logger ratnetworking$LOGGER = LogManager.getLogger("RatNetworking");

    @Shadow private Channel f_129468_;
    @Shadow private boolean f_129472_;

    /**
     * Volatile, so a key stored by one thread is seen by whichever thread later calls
     * setEncryptionKey.
     */
    @Unique private volatile SecretKey ratnetworking$pendingKey;

    @Override
    public void ratnetworking$setPendingKey(SecretKey key) {
        this.ratnetworking$pendingKey = key;
    }

    @Inject(method = "setEncryptionKey", at = @At("HEAD"), cancellable = true)
    private void ratnetworking$setupEncryption(Cipher decrypt, Cipher encrypt, CallbackInfo ci) {
        SecretKey key = ratnetworking$pendingKey;
        // The key is cleared before any check, so it is consumed by at most one setEncryptionKey
        // call, even when that call falls back to vanilla.
        ratnetworking$pendingKey = null;
        if (key == null || f_129468_ == null || !NativeSupport.nativeCipher()) return;

        VelocityCipher decryption = null;
        VelocityCipher encryption = null;
        try {
            decryption = NativeSupport.newCipher(false, key);
            encryption = NativeSupport.newCipher(true, key);
        } catch (Throwable t) {
            // If only encryption creation failed, the decryption cipher already made is closed
            // here before falling back.
            if (decryption != null) decryption.close();
            ratnetworking$LOGGER.warn("Falling back to vanilla encryption for {}: {}",
                    f_129468_.remoteAddress(), t.toString());
            return;
        }

        f_129472_ = true;
        // Inserted before "splitter", so inbound bytes are decrypted before frames are split.
        f_129468_.pipeline().addBefore("splitter", "decrypt", new RNCipherDecoder(decryption));
        // Outbound data flows toward the pipeline head, so "encrypt", sitting nearer the head than
        // "prepender", also encrypts the length prefix.
        f_129468_.pipeline().addBefore("prepender", "encrypt", new RNCipherEncoder(encryption));
        ci.cancel();
    }
}
