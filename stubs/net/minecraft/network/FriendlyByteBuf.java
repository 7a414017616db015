// Stand-in for Minecraft's FriendlyByteBuf: a wrapper of a ByteBuf with the codec helpers packets call.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;

/**
 * Wraps a ByteBuf instead of extending it as vanilla's class does, so only these helpers are
 * available.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public ByteBuf unwrap() {
        return source;
    }

    /** getVarIntSize */
    public static int m_130053_(int value) {
        for (int i = 1; i < 5; ++i) {
            if ((value & -1 << i * 7) == 0) {
                return i;
            }
        }
        return 5;
    }

    public int readVarInt() {
        int value = 0;
        int size = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 127) << size++ * 7;
            if (size > 5) {
                throw new RuntimeException("VarInt too big");
            }
        } while ((b & 128) == 128);
        return value;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public String readUtf() {
        return readUtf(32767);
    }

    public String readUtf(int maxLength) {
        int maxBytes = maxLength * 3;
        int length = readVarInt();
        if (length > maxBytes) {
            throw new DecoderException("The received encoded string buffer length is longer than maximum allowed ("
                    + length + " > " + maxBytes + ")");
        } else if (length < 0) {
            throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        }
        String s = source.toString(source.readerIndex(), length, StandardCharsets.UTF_8);
        source.skipBytes(length);
        if (s.length() > maxLength) {
            throw new DecoderException("The received string length is longer than maximum allowed (" + s.length()
                    + " > " + maxLength + ")");
        }
        return s;
    }

    public FriendlyByteBuf writeUtf(String s) {
        return writeUtf(s, 32767);
    }

    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        if (s.length() > maxLength) {
            throw new EncoderException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeByteArray(bytes);
        return this;
    }

    public byte[] readByteArray() {
        // The length is taken as given; vanilla's readByteArray() throws a DecoderException when
        // it exceeds the readable bytes.
        byte[] bytes = new byte[readVarInt()];
        source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /**
     * The stand-in NBT is a tag id byte (0 when absent, 10 for a compound) and a length-prefixed
     * byte blob, accounted against a quota of 2 MiB.
     */
    public CompoundTag readNbt() {
        return readNbt(new NbtAccounter(2097152L));
    }

    public CompoundTag readNbt(NbtAccounter accounter) {
        if (source.readByte() == 0) {
            return null;
        }
        int length = readVarInt();
        accounter.accountBytes(length);
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return new CompoundTag(bytes);
    }

    public FriendlyByteBuf writeNbt(CompoundTag nbt) {
        source.writeByte(10);
        return writeByteArray(nbt.data());
    }

    public <T> T readNullable(Function<FriendlyByteBuf, T> reader) {
        return source.readBoolean() ? reader.apply(this) : null;
    }

    public void writeNullable(FriendlyByteBuf value) {
        source.writeBoolean(value != null);
        if (value != null) {
            writeBytes(value.unwrap().slice());
        }
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public ByteBuf readBytes(int length) {
        return source.readBytes(length);
    }

    public ByteBuf readBytes(byte[] destination) {
        return source.readBytes(destination);
    }

    public FriendlyByteBuf writeBytes(ByteBuf bytes) {
        source.writeBytes(bytes);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf writeLong(long value) {
        source.writeLong(value);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }

    public FriendlyByteBuf writeDouble(double value) {
        source.writeDouble(value);
        return this;
    }

    public boolean release() {
        return source.release();
    }
}
