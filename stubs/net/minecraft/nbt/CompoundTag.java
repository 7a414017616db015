// Stand-in for Minecraft's CompoundTag: the stand-in NBT is an opaque blob of bytes, no NBT parser.
package net.minecraft.nbt;

public record CompoundTag(byte[] data) {
}
