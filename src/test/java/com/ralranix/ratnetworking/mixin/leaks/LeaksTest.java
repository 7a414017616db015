/*
 * Checks two buffer-ownership rules. Packets built from a pooled direct buffer must keep their
 * payload in heap memory. The legacy query handler must release data that arrives after its
 * channel has closed.
 */
package com.ralranix.ratnetworking.mixin.leaks;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;
import net.minecraft.server.network.LegacyQueryHandler;

import org.junit.jupiter.api.Test;

class LeaksTest {
    @Test
    void payloadsFromAPooledDirectBufferHoldHeapData() {
        FriendlyByteBuf payload = new FriendlyByteBuf(PooledByteBufAllocator.DEFAULT.directBuffer());
        payload.writeUtf("rn:test").writeInt(7);
        FriendlyByteBuf query = new FriendlyByteBuf(PooledByteBufAllocator.DEFAULT.directBuffer()).writeVarInt(1);
        // The boolean is written through unwrap(), the raw buffer, so the int 7 that the packet's
        // data must start with follows a varint and a boolean.
        query.unwrap().writeBoolean(true);
        query.writeInt(7);
        for (FriendlyByteBuf data : List.of(new ClientboundCustomPayloadPacket(payload).data(),
                new ServerboundCustomQueryPacket(query).data())) {
            // hasArray is true only for heap-backed buffers, so this fails if the packet kept a
            // view of its direct source.
            assertTrue(data.unwrap().hasArray());
            assertEquals(7, data.readInt());
        }
        payload.release();
        query.release();
    }

    @Test
    void dataOnAClosedLegacyQueryChannelIsReleasedAndDropped() {
        LegacyQueryHandler handler = new LegacyQueryHandler(null);
        EmbeddedChannel channel = new EmbeddedChannel();
        channel.pipeline().addLast("legacy_query", handler);
        // The context is taken while the handler is still in the pipeline, before close tears the
        // channel down.
        ChannelHandlerContext ctx = channel.pipeline().context(handler);
        channel.close();
        ByteBuf msg = Unpooled.buffer().writeByte(0x10);
        assertDoesNotThrow(() -> handler.channelRead(ctx, msg));
        assertEquals(0, msg.refCnt());
    }
}
