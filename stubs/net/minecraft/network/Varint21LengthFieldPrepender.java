// Stand-in for Minecraft's length prepender: refuses bodies whose length needs more than 3 VarInt bytes.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class Varint21LengthFieldPrepender extends MessageToByteEncoder<ByteBuf> {
    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) throws Exception {
        int length = msg.readableBytes();
        int size = FriendlyByteBuf.m_130053_(length);
        if (size > 3) {
            throw new IllegalArgumentException("unable to fit " + length + " into 3");
        }
        out.ensureWritable(size + length);
        new FriendlyByteBuf(out).writeVarInt(length);
        out.writeBytes(msg, msg.readerIndex(), length);
    }
}
