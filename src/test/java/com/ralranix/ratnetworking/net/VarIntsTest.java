/*
 * Checks VarInts against FriendlyByteBuf on encoding, size and decoding, and checks that an
 * over-long varint is refused after exactly five bytes have been consumed.
 */
package com.ralranix.ratnetworking.net;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.*;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class VarIntsTest {
    /**
     * The values sit on each edge between 1 and 5 encoded bytes; negative values and
     * Integer.MAX_VALUE take all five.
     */
    @ParameterizedTest
    @ValueSource(ints = {0, 1, 127, 128, 16383, 16384, 2097151, 2097152, 268435455, 268435456, -1,
            Integer.MIN_VALUE, Integer.MAX_VALUE})
    void sizeAndBytesMatchVanilla(int v) {
        ByteBuf a = Unpooled.buffer(), b = Unpooled.buffer();
        VarInts.write(a, v);
        new FriendlyByteBuf(b).writeVarInt(v);
        assertEquals(b, a);
        assertEquals(a.readableBytes(), VarInts.size(v));
        assertEquals(a.readableBytes(), FriendlyByteBuf.m_130053_(v));
        // Each implementation reads the other's output, so a mismatch in either direction fails.
        assertEquals(v, VarInts.read(b));
        assertEquals(v, new FriendlyByteBuf(a).readVarInt());
    }

    @Test
    void fifthByteWithContinuationIsTooBig() {
        ByteBuf in = Unpooled.wrappedBuffer(new byte[] {-1, -1, -1, -1, -1, 1});
        assertSame(QuietDecoderException.VARINT_TOO_BIG, assertThrows(Exception.class, () -> VarInts.read(in)));
        assertEquals(1, in.readableBytes());
    }
}
