/*
 * Checks RNCompressEncoder and RNCompressDecoder with a threshold of 256. It covers round trips
 * through native and Java compressors, and hand-built frames whose claimed length or zlib stream
 * the validating decoder must refuse with a specific message. frame() builds those inputs directly
 * with java.util.zip.
 */
package com.ralranix.ratnetworking.net.compression;

import static org.junit.jupiter.api.Assertions.*;

import com.velocitypowered.natives.compression.*;
import com.velocitypowered.natives.util.Natives;
import io.netty.buffer.*;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;
import java.util.zip.Deflater;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.*;

class RNCompressTest {
    static SharedCompressor java() {
        // Level 6; the 2 is the number of releases that close the compressor, as
        // SharedCompressorTest shows.
        return new SharedCompressor(JavaVelocityCompressor.FACTORY.create(6), 2);
    }

    static EmbeddedChannel dec(boolean validate) {
        return new EmbeddedChannel(new RNCompressDecoder(java(), PacketFlow.CLIENTBOUND, 256, validate));
    }

    static ByteBuf data(int n) {
        ByteBuf b = Unpooled.buffer();
        for (int i = 0; i < n; i++) b.writeByte(i * i / 7);
        return b;
    }

    /**
     * Writes claim as the varint length prefix, then the zlib stream of data(real), optionally
     * deflated with a one-byte preset dictionary.
     */
    static ByteBuf frame(int claim, int real, boolean dict) {
        Deflater d = new Deflater();
        if (dict) d.setDictionary(new byte[] {1});
        d.setInput(data(real).array(), 0, real);
        d.finish();
        byte[] z = new byte[real + 64];
        ByteBuf f = Unpooled.buffer();
        new FriendlyByteBuf(f).writeVarInt(claim);
        return f.writeBytes(z, 0, d.deflate(z));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void roundTrip(boolean nat) {
        VelocityCompressor c = (nat ? Natives.compress.get() : JavaVelocityCompressor.FACTORY).create(6);
        SharedCompressor s = new SharedCompressor(c, 2);
        EmbeddedChannel enc = new EmbeddedChannel(new RNCompressEncoder(s, 256)),
                dec = new EmbeddedChannel(new RNCompressDecoder(s, PacketFlow.CLIENTBOUND, 256, true));
        for (int n : new int[] {1, 255, 256, 100000}) {
            enc.writeOutbound(data(n));
            ByteBuf wire = enc.readOutbound();
            // Sizes below 256 go out with a leading 0. The varint for 256 starts with 0x80, and
            // the one for 100000 also starts with a nonzero byte.
            assertEquals(n < 256, wire.getByte(0) == 0);
            dec.writeInbound(wire);
            assertEquals(data(n), dec.readInbound());
        }
    }

    @Test
    void claimBelowThresholdAcceptedWhenNotValidating() {
        EmbeddedChannel ch = dec(false);
        ch.writeInbound(frame(100, 100, false));
        assertEquals(data(100), ch.readInbound());
    }

    @ParameterizedTest
    @CsvSource({"-1,300,false,negative size", "100,100,false,below server threshold",
            "134217729,300,false,limits.clientboundMaxPacketSize", "1000000,300,false,cannot inflate to",
            "300,300,true,preset dictionary", "400,300,false,decompressed to 300 bytes instead of 400",
            "299,300,false,Badly compressed packet"})
    void refused(int claim, int real, boolean dict, String message) {
        // Each row breaks one rule against 300 real bytes, except the row below the threshold. The
        // broken rules are a negative claim, a claim one above the client-bound limit, a preset
        // dictionary, a claim far too large, and a claim 100 over or 1 under the real size.
        Exception e = assertThrows(DecoderException.class, () -> dec(true).writeInbound(frame(claim, real, dict)));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }
}
