// Stand-in for Minecraft's chunk data: heightmaps (a CompoundTag) and the section buffer (vanilla cap 2 MiB).
package net.minecraft.network.protocol.game;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Block entities are neither read nor written here, unlike vanilla, whose chunk data ends with a
 * list of them.
 */
public class ClientboundLevelChunkPacketData {
    private final CompoundTag heightmaps;
    private final byte[] buffer;

    public ClientboundLevelChunkPacketData(CompoundTag heightmaps, byte[] buffer) {
        this.heightmaps = heightmaps;
        this.buffer = buffer;
    }

    public ClientboundLevelChunkPacketData(FriendlyByteBuf buf, int x, int z) {
        this.heightmaps = buf.readNbt();
        if (this.heightmaps == null) {
            throw new RuntimeException("Can't read heightmap in packet for [" + x + ", " + z + "]");
        }
        int i = buf.readVarInt();
        if (i > 2097152) {
            throw new RuntimeException("Chunk Packet trying to allocate too much memory on read.");
        }
        this.buffer = new byte[i];
        buf.unwrap().readBytes(this.buffer);
    }

    public byte[] buffer() {
        return buffer;
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeNbt(heightmaps).writeByteArray(buffer);
    }
}
