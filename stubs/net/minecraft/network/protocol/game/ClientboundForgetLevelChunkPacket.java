// Stand-in for Minecraft's chunk unload packet.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.client.multiplayer.ClientPacketListener;

public record ClientboundForgetLevelChunkPacket(int x, int z) implements Packet<ClientPacketListener> {
    public ClientboundForgetLevelChunkPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readInt());
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeInt(x).writeInt(z);
    }

    @Override
    public void handle(ClientPacketListener listener) {
        listener.handleForgetLevelChunk(this);
    }
}
