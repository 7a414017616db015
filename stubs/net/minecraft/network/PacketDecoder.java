// Stand-in for Minecraft's packet decoder: VarInt id, then the packet of the channel's protocol.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.IOException;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class PacketDecoder extends ByteToMessageDecoder {
    private final PacketFlow flow;

    public PacketDecoder(PacketFlow flow) {
        this.flow = flow;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        if (in.readableBytes() == 0) {
            return;
        }
        ConnectionProtocol protocol = ctx.channel().attr(Connection.f_129461_).get();
        FriendlyByteBuf buf = new FriendlyByteBuf(in);
        int id = buf.readVarInt();
        Packet<?> packet = protocol.createPacket(this.flow, id, buf);
        if (packet == null) {
            throw new IOException("Bad packet id " + id);
        }
        if (in.readableBytes() > 0) {
            throw new IOException("Packet " + protocol + "/" + id + " (" + packet.getClass().getSimpleName()
                    + ") was larger than I expected, found " + in.readableBytes() + " bytes extra whilst reading packet " + id);
        }
        out.add(packet);
    }
}
