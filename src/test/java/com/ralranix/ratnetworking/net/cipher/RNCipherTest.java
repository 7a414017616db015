/*
 * Checks that RNCipherEncoder, with either the native or the Java Velocity cipher, produces
 * exactly the bytes of JCE AES/CFB8 using the key as IV, and that RNCipherDecoder turns those
 * bytes back into the input. Input is fed in chunks, so cipher state must carry over between
 * calls.
 */
package com.ralranix.ratnetworking.net.cipher;

import static org.junit.jupiter.api.Assertions.*;

import com.velocitypowered.natives.encryption.*;
import com.velocitypowered.natives.util.Natives;
import io.netty.buffer.*;
import io.netty.channel.embedded.EmbeddedChannel;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.spec.*;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class RNCipherTest {
    static final SecretKeySpec KEY = new SecretKeySpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, "AES");

    /**
     * Splits the input into step-sized chunks, passes each through the channel in the given
     * direction, and joins what comes out, releasing each output buffer. With a step of 777,
     * direct and heap buffers alternate by offset parity.
     */
    static byte[] pass(EmbeddedChannel ch, byte[] in, int step, boolean out) {
        ByteBuf all = Unpooled.buffer();
        for (int i = 0; i < in.length; i += step) {
            int n = Math.min(step, in.length - i);
            ByteBuf b = (i % 2 == 0 ? Unpooled.directBuffer() : Unpooled.buffer()).writeBytes(in, i, n);
            ByteBuf r;
            if (out) {
                ch.writeOutbound(b);
                r = ch.readOutbound();
            } else {
                ch.writeInbound(b);
                r = ch.readInbound();
            }
            all.writeBytes(r);
            r.release();
        }
        return ByteBufUtil.getBytes(all);
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void matchesJceAndRoundTrips(boolean nat) throws Exception {
        VelocityCipherFactory f = nat ? Natives.cipher.get() : JavaVelocityCipher.FACTORY;
        byte[] data = new byte[5000];
        new Random(1).nextBytes(data);
        Cipher jce = Cipher.getInstance("AES/CFB8/NoPadding");
        jce.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(KEY.getEncoded()));
        // Encoding uses 777-byte chunks and decoding uses 1234-byte chunks, so neither result can
        // depend on where chunk boundaries fall.
        byte[] wire = pass(new EmbeddedChannel(new RNCipherEncoder(f.forEncryption(KEY))), data, 777, true);
        assertArrayEquals(jce.doFinal(data), wire);
        assertArrayEquals(data, pass(new EmbeddedChannel(new RNCipherDecoder(f.forDecryption(KEY))), wire, 1234, false));
    }
}
