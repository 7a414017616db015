package com.ralranix.ratnetworking.net;

import io.netty.buffer.ByteBuf;

/**
 * VarInt size lookup and codec. Output is byte-identical to vanilla (low 7 bits first, high bit =
 * continue).
 */
public final class VarInts {
    /**
     * {@code [Integer.numberOfLeadingZeros(value)]} → byte length. For {@code v > 0} this is
     * {@code ceil((31 - (clz - 1)) / 7)}; {@code v == 0} has {@code clz = 32} and is 1 byte.
     */
    private static final int[] EXACT_BYTE_LENGTHS;

    static {
        EXACT_BYTE_LENGTHS = new int[33];
        for (int clz = 0; clz <= 32; ++clz) {
            // clz 0 (negative values) gives ceil(32/7) = 5, clz 25 (up to 127) gives 1, and clz 24
            // gives ceil(8/7) = 2. clz 32 would give 0.
            EXACT_BYTE_LENGTHS[clz] = (int) Math.ceil((31.0 - (clz - 1)) / 7.0);
        }
        EXACT_BYTE_LENGTHS[32] = 1; // value 0
    }

    private VarInts() {}

    /** Byte length of {@code value}'s varint encoding (5 for negative values). */
    public static int size(int value) {
        // numberOfLeadingZeros returns 0 to 32, one per table slot. For example, 300 has 23
        // leading zeros, so ceil(9/7) = 2.
        return EXACT_BYTE_LENGTHS[Integer.numberOfLeadingZeros(value)];
    }

    /** Writes {@code value} as a varint, batching the bytes into as few writes as possible. */
    public static void write(ByteBuf buf, int value) {
        // Multi-byte writes are big-endian, so the low 7-bit group with its continue bit goes
        // first. For example, 300 writes 0xAC then 0x02.
        if ((value & (0xFFFFFFFF << 7)) == 0) {
            buf.writeByte(value); // 1 byte: [0, 0x80)
        } else if ((value & (0xFFFFFFFF << 14)) == 0) {
            // number is [0x80, 0x4000)
            buf.writeShort(((value & 0x7F | 0x80) << 8) | (value >>> 7));
        } else {
            writeFull(buf, value);
        }
    }

    /** Writes a varint of 3–5 bytes. */
    private static void writeFull(ByteBuf buf, int value) {
        if ((value & (0xFFFFFFFF << 21)) == 0) { // [0x4000, 0x200000); write 3 bytes at once
            buf.writeMedium(
                ((value & 0x7F | 0x80) << 16)
                    | (((value >>> 7) & 0x7F | 0x80) << 8)
                    | (value >>> 14)); // The bottom 7 bits + marker, the next 7 bits + marker,
                                       // then the last 7 bits without the continue bit
        } else if ((value & (0xFFFFFFFF << 28)) == 0) { // [0x200000, 0x10000000); write 4 bytes at once
            buf.writeInt(
                ((value & 0x7F | 0x80) << 24)
                    | (((value >>> 7) & 0x7F | 0x80) << 16)
                    | (((value >>> 14) & 0x7F | 0x80) << 8)
                    | (value >>> 21));
        } else { // The trailing case: put the first 4 bytes and then the fifth
            buf.writeInt(
                ((value & 0x7F | 0x80) << 24)
                    | (((value >>> 7) & 0x7F | 0x80) << 16)
                    | (((value >>> 14) & 0x7F | 0x80) << 8)
                    | ((value >>> 21) & 0x7F | 0x80));
            buf.writeByte(
                value >>> 28); // the top 4 bits
        }
    }

    /**
     * Reads a varint byte by byte; loops at most 5 times, and a 5th byte with the continuation bit
     * set throws {@link QuietDecoderException#VARINT_TOO_BIG}.
     */
    public static int read(ByteBuf buf) {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            // readByte throws if the buffer ends mid-varint.
            byte b = buf.readByte();
            // On the fifth byte the shift is 28, so only its low 4 bits land in the int.
            value |= (b & 0x7F) << (i * 7);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw QuietDecoderException.VARINT_TOO_BIG;
    }
}
