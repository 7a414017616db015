// Stand-in for Minecraft's packet encoder (packets above 8388608 bytes refused).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.io.IOException;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class PacketEncoder extends MessageToByteEncoder<Packet<?>> {
    /** flow */
    private final PacketFlow f_130543_;

    public PacketEncoder(PacketFlow flow) {
        this.f_130543_ = flow;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Packet<?> packet, ByteBuf out) throws Exception {
        ConnectionProtocol protocol = ctx.channel().attr(Connection.f_129461_).get();
        int id = protocol.getPacketId(this.f_130543_, packet);
        if (id < 0) {
            throw new IOException("Can't serialize unregistered packet " + packet.getClass().getSimpleName());
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(out);
        buf.writeVarInt(id);
        int start = out.writerIndex();
        // Unlike Minecraft's encoder, a write that throws is not logged here, and a skippable
        // packet's failure is not turned into a SkipPacketException.
        packet.write(buf);
        int size = out.writerIndex() - start;
        if (size > 8388608) {
            throw new IllegalArgumentException("Packet too big (is " + size + ", should be less than 8388608): " + packet);
        }
    }
}
