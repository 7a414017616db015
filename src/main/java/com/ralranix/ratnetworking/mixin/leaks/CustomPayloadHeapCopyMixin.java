package com.ralranix.ratnetworking.mixin.leaks;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Reads the data of custom payloads (both ways) and of the clientbound login query into a heap
 * buffer. Vanilla's readBytes takes a buffer from the source's allocator, pooled and direct on a
 * network connection, which leaks when the packet's data is never released.
 */
@Mixin({ ClientboundCustomPayloadPacket.class, ServerboundCustomPayloadPacket.class, ClientboundCustomQueryPacket.class })
public abstract class CustomPayloadHeapCopyMixin {

    @Redirect(method = "<init>(Lnet/minecraft/network/FriendlyByteBuf;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/FriendlyByteBuf;readBytes(I)Lio/netty/buffer/ByteBuf;"))
    private ByteBuf ratnetworking$heapCopy(final FriendlyByteBuf buf, final int length) {
        // Same bytes and reader index as vanilla; a heap buffer needs no release to be freed.
        final byte[] data = new byte[length];
        buf.readBytes(data);
        return Unpooled.wrappedBuffer(data);
    }
}
