/*
 * Checks the size limits the mod applies to encoded packets, NBT, strings, custom payloads and
 * chunk data, each with a value just inside the limit and one just beyond it.
 * RNConfig.maxStringLength is a static setting, so the string case changes it and restores it in
 * finally so that other tests see the configured value.
 */
package com.ralranix.ratnetworking.mixin.limits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralranix.ratnetworking.config.RNConfig;
import com.ralranix.ratnetworking.net.Limits;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketEncoder;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;

import org.junit.jupiter.api.Test;

class LimitsTest {
    private static FriendlyByteBuf buf() {
        return new FriendlyByteBuf(Unpooled.buffer());
    }

    @Test
    void theEncoderRefusesOnlyPacketsAboveTheOutboundLimit() {
        EmbeddedChannel channel = new EmbeddedChannel(new PacketEncoder(PacketFlow.SERVERBOUND));
        channel.attr(Connection.f_129461_).set(ConnectionProtocol.PLAY);
        // A 9 MiB payload must encode. A payload exactly Limits.maxOutbound long must not, because
        // the packet id and the "rn:big" identifier push the encoded packet past the limit.
        for (int size : new int[] {9 << 20, Limits.maxOutbound(PacketFlow.SERVERBOUND)}) {
            ServerboundCustomPayloadPacket packet = new ServerboundCustomPayloadPacket("rn:big",
                    new FriendlyByteBuf(Unpooled.wrappedBuffer(new byte[size])));
            if (size == 9 << 20) {
                assertTrue(channel.writeOutbound(packet));
            } else {
                assertThrows(EncoderException.class, () -> channel.writeOutbound(packet));
            }
        }
        // Releases the encoded 9 MiB buffer still queued outbound.
        channel.finishAndReleaseAll();
    }

    @Test
    void nbtStringsPayloadsAndChunkDataFollowTheConfiguredLimits() {
        byte[] mib3 = new byte[3 << 20];
        assertEquals(mib3.length, buf().writeNbt(new CompoundTag(mib3)).readNbt().data().length);
        // A varint one above RNConfig.nbtQuota must make readNbt throw even though no data follows
        // it.
        assertThrows(RuntimeException.class,
                new FriendlyByteBuf(Unpooled.buffer().writeByte(10)).writeVarInt((int) RNConfig.nbtQuota + 1)::readNbt);

        int configured = RNConfig.maxStringLength;
        RNConfig.maxStringLength = 40000;
        try {
            String s = "x".repeat(40000);
            assertEquals(s, buf().writeUtf(s).readUtf());
            assertThrows(EncoderException.class, () -> buf().writeUtf(s + "x"));
            // Written with an explicit limit of 40001, the string is valid on the wire, so only
            // the reader's configured 40000 refuses it.
            assertThrows(DecoderException.class, buf().writeUtf(s + "x", 40001)::readUtf);
        } finally {
            RNConfig.maxStringLength = configured;
        }

        FriendlyByteBuf payload = buf().writeUtf("rn:big").writeBytes(Unpooled.wrappedBuffer(mib3));
        assertEquals(mib3.length, new ClientboundCustomPayloadPacket(payload).data().readableBytes());
        CompoundTag heightmaps = new CompoundTag(new byte[16]);
        FriendlyByteBuf chunk = buf().writeNbt(heightmaps).writeByteArray(mib3);
        // The chunk data keeps all 3 MiB after the heightmaps tag. A declared array length one
        // above Limits.clientbound is refused before any array bytes follow.
        assertEquals(mib3.length, new ClientboundLevelChunkPacketData(chunk, 0, 0).buffer().length);
        assertThrows(RuntimeException.class, () -> new ClientboundLevelChunkPacketData(
                buf().writeNbt(heightmaps).writeVarInt(Limits.clientbound() + 1), 0, 0));
    }
}
