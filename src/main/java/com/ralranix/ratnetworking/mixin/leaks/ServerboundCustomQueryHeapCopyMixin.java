package com.ralranix.ratnetworking.mixin.leaks;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Reads the data of a login query answer into a heap buffer, as {@link CustomPayloadHeapCopyMixin}
 * does for the other payload packets. Forge never releases these buffers.
 */
@Mixin(ServerboundCustomQueryPacket.class)
public abstract class ServerboundCustomQueryHeapCopyMixin {

    /**
     * The payload is read in the constructor's static lambda; both of its names are listed, as in
     * ServerboundCustomQueryPacketLimitMixin.
     */
    @Redirect(method = { "lambda$new$0", "m_238038_" }, remap = false,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/FriendlyByteBuf;readBytes(I)Lio/netty/buffer/ByteBuf;"))
    private static ByteBuf ratnetworking$heapCopy(final FriendlyByteBuf buf, final int length) {
        final byte[] data = new byte[length];
        buf.readBytes(data);
        return Unpooled.wrappedBuffer(data);
    }
}
