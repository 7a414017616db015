// Stand-in for Minecraft's chunk packet: position and chunk data.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.client.multiplayer.ClientPacketListener;

public record ClientboundLevelChunkWithLightPacket(int x, int z, ClientboundLevelChunkPacketData chunkData) implements Packet<ClientPacketListener> {
    public ClientboundLevelChunkWithLightPacket(FriendlyByteBuf buf) {
        this(buf, buf.readInt(), buf.readInt());
    }

    private ClientboundLevelChunkWithLightPacket(FriendlyByteBuf buf, int x, int z) {
        this(x, z, new ClientboundLevelChunkPacketData(buf, x, z));
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        // No light data; Minecraft's packet writes the chunk's light data after the chunk data.
        buf.writeInt(x).writeInt(z); chunkData.write(buf);
    }

    @Override
    public void handle(ClientPacketListener listener) {
        listener.handleLevelChunkWithLight(this);
    }
}
