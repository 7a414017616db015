// Stand-in for Minecraft's frame splitter: lengths of at most 3 VarInt bytes.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

import java.util.List;

public class Varint21FrameDecoder extends ByteToMessageDecoder {
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        in.markReaderIndex();
        byte[] header = new byte[3];
        for (int i = 0; i < header.length; ++i) {
            if (!in.isReadable()) {
                in.resetReaderIndex();
                return;
            }
            header[i] = in.readByte();
            if (header[i] >= 0) {
                int length = new FriendlyByteBuf(Unpooled.wrappedBuffer(header)).readVarInt();
                if (in.readableBytes() >= length) {
                    out.add(in.readBytes(length));
                } else {
                    in.resetReaderIndex();
                }
                return;
            }
        }
        throw new CorruptedFrameException("length wider than 21-bit");
    }
}
