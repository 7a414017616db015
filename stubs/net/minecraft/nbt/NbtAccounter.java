// Stand-in for Minecraft's NbtAccounter: the byte quota of one NBT read.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long usage;

    public NbtAccounter(long quota) {
        this.quota = quota;
    }

    public void accountBytes(long bytes) {
        this.usage += bytes;
        if (this.usage > this.quota) {
            throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + this.usage
                    + "bytes where max allowed: " + this.quota);
        }
    }
}
