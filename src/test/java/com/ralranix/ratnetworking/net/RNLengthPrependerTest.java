/*
 * Checks RNLengthPrepender in both modes. Zero-copy emits the varint header and the untouched body
 * as two messages, and copy mode emits one buffer holding both. In either mode, a body over the
 * client-bound limit is refused and released.
 */
package com.ralranix.ratnetworking.net;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.*;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.EncoderException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class RNLengthPrependerTest {
    static EmbeddedChannel ch(boolean zeroCopy) {
        return new EmbeddedChannel(new RNLengthPrepender(PacketFlow.CLIENTBOUND, zeroCopy));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void prependsLength(boolean zeroCopy) {
        EmbeddedChannel ch = ch(zeroCopy);
        ByteBuf body = Unpooled.buffer().writeZero(300), want = Unpooled.buffer();
        new FriendlyByteBuf(want).writeVarInt(300);
        // The extra retain keeps body readable for the comparisons after the handler has used up
        // its reference; 300 needs a two-byte varint.
        ch.writeOutbound(body.retain());
        if (zeroCopy) {
            assertEquals(want, ch.readOutbound());
            assertSame(body, ch.readOutbound());
        } else {
            assertEquals(want.writeBytes(body), ch.readOutbound());
        }
        assertNull(ch.readOutbound());
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void overLimitIsRefusedAndReleased(boolean zeroCopy) {
        // 129 wrapped 1 MiB views of one ByteBuffer make a 129 MiB composite, above the 128 MiB
        // client-bound limit, without allocating 129 MiB.
        ByteBuffer[] parts = new ByteBuffer[129];
        Arrays.fill(parts, ByteBuffer.allocate(1 << 20));
        ByteBuf big = Unpooled.wrappedBuffer(parts);
        Exception e = assertThrows(EncoderException.class, () -> ch(zeroCopy).writeOutbound(big));
        assertTrue(e.getMessage().contains("limits.clientboundMaxPacketSize"), e.getMessage());
        assertEquals(0, big.refCnt());
    }
}
