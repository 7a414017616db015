package com.ralranix.ratnetworking.mixin.encryption;

import com.ralranix.ratnetworking.net.cipher.EncryptionKeyHolder;

import javax.crypto.SecretKey;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Hands the SecretKey the client generated to its Connection as soon as handleHello stores it, so
 * {@link ConnectionEncryptionMixin} can install the native cipher handlers. setEncryptionKey runs
 * later, from the key packet's send callback, so the Connection keeps the key until then.
 */
@Mixin(ClientHandshakePacketListenerImpl.class)
public abstract class ClientHandshakeKeyMixin {

    @Shadow
    @Final
    private Connection connection;

    @ModifyVariable(method = "handleHello", at = @At("STORE"))
    private SecretKey ratnetworking$handOverKey(final SecretKey key) {
        ((EncryptionKeyHolder) this.connection).ratnetworking$setPendingKey(key);
        return key;
    }
}
