/*
 * Feeds raw bytes to RNFrameDecoder through an embedded channel. It checks how varint length
 * prefixes split the bytes into frames, which lengths are rejected, and the frame caps that depend
 * on direction and protocol.
 */
package com.ralranix.ratnetworking.net;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.*;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.CorruptedFrameException;
import net.minecraft.network.*;
import net.minecraft.network.protocol.PacketFlow;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class RNFrameDecoderTest {
    static EmbeddedChannel ch(PacketFlow f) {
        return new EmbeddedChannel(new RNFrameDecoder(f));
    }

    static ByteBuf b(int... v) {
        ByteBuf b = Unpooled.buffer();
        for (int x : v) b.writeByte(x);
        return b;
    }

    @Test
    void splitsFramesSkipsZerosAndWaitsForPartial() {
        EmbeddedChannel ch = ch(PacketFlow.CLIENTBOUND);
        // Trace: the two zeros are empty frames and are skipped. The pairs 1,7 and 2,8,9 are whole
        // frames. The sequence 3,1,2 is one byte short, so nothing comes out until the final 3
        // arrives.
        ch.writeInbound(b(0, 0, 1, 7, 2, 8, 9, 3, 1, 2));
        assertEquals(b(7), ch.readInbound());
        assertEquals(b(8, 9), ch.readInbound());
        assertNull(ch.readInbound());
        ch.writeInbound(b(3));
        assertEquals(b(1, 2, 3), ch.readInbound());
    }

    @Test
    void badLengths() {
        EmbeddedChannel ch = ch(PacketFlow.CLIENTBOUND);
        // Four 255s give 28 one bits and 15 adds the last 4, so the length is 0xFFFFFFFF, which is
        // -1 and yields the shared BAD_LENGTH instance. A fifth byte of 255 still has its
        // continuation bit set and is refused as corrupt.
        assertSame(QuietDecoderException.BAD_LENGTH,
                assertThrows(Exception.class, () -> ch.writeInbound(b(255, 255, 255, 255, 15, 1))));
        assertThrows(CorruptedFrameException.class, () -> ch.writeInbound(b(255, 255, 255, 255, 255, 1)));
    }

    @ParameterizedTest
    @CsvSource({"CLIENTBOUND,false,134217728,", "CLIENTBOUND,false,134217729,clientbound",
            "SERVERBOUND,false,2097152,serverbound", "SERVERBOUND,true,16777216,",
            "SERVERBOUND,true,16777217,serverbound"})
    void frameLimit(PacketFlow f, boolean play, int len, String refused) {
        EmbeddedChannel ch = ch(f);
        ch.attr(Connection.f_129461_).set(play ? ConnectionProtocol.PLAY : ConnectionProtocol.LOGIN);
        ByteBuf in = Unpooled.buffer();
        new FriendlyByteBuf(in).writeVarInt(len);
        if (refused == null) {
            // Only the length prefix is written, so an accepted length produces no frame, and
            // writeInbound returns false while the decoder waits for the body.
            assertFalse(ch.writeInbound(in));
        } else {
            Exception e = assertThrows(CorruptedFrameException.class, () -> ch.writeInbound(in));
            assertTrue(e.getMessage().contains("limits." + refused + "MaxPacketSize"), e.getMessage());
        }
    }
}
