// Stand-in for Minecraft's chunk data: heightmaps (an NBT blob) and the section buffer (vanilla cap 2 MiB).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;

public class ClientboundLevelChunkPacketData {
    private final byte[] heightmaps;
    private final byte[] buffer;

    public ClientboundLevelChunkPacketData(byte[] heightmaps, byte[] buffer) {
        this.heightmaps = heightmaps;
        this.buffer = buffer;
    }

    public ClientboundLevelChunkPacketData(FriendlyByteBuf buf) {
        this.heightmaps = buf.readNbt();
        int i = buf.readVarInt();
        if (i > 2097152) {
            throw new RuntimeException("Chunk Packet trying to allocate too much memory on read.");
        }
        this.buffer = new byte[i];
        buf.unwrap().readBytes(this.buffer);
    }

    public byte[] heightmaps() {
        return heightmaps;
    }

    public byte[] buffer() {
        return buffer;
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeNbt(heightmaps).writeByteArray(buffer);
    }
}
