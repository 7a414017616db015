// Stand-in for Minecraft's encryption answer: the shared secret and the challenge, RSA-encrypted.
package net.minecraft.network.protocol.login;

import java.security.PrivateKey;
import java.util.Arrays;

import javax.crypto.SecretKey;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraft.util.Crypt;

public record ServerboundKeyPacket(byte[] keybytes, byte[] encryptedChallenge)
        implements Packet<ServerLoginPacketListenerImpl> {
    public ServerboundKeyPacket(FriendlyByteBuf buf) {
        this(buf.readByteArray(), buf.readByteArray());
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeByteArray(keybytes).writeByteArray(encryptedChallenge);
    }

    @Override
    public void handle(ServerLoginPacketListenerImpl listener) {
        listener.handleKey(this);
    }

    public SecretKey getSecretKey(PrivateKey key) {
        return Crypt.decryptByteToSecretKey(key, keybytes);
    }

    /**
     * Minecraft's version answers false when decrypting the challenge throws; this one catches
     * nothing.
     */
    public boolean isChallengeValid(byte[] challenge, PrivateKey key) {
        return Arrays.equals(challenge, Crypt.decryptUsingKey(key, encryptedChallenge));
    }
}
