// Stand-in for the Velocity natives library's JavaVelocityCompressor (the real library is not served here).
package com.velocitypowered.natives.compression;

import com.velocitypowered.natives.util.BufferPreference;

import io.netty.buffer.ByteBuf;

import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

// zlib through java.util.zip, working on the ByteBufs' nioBuffers.
public class JavaVelocityCompressor implements VelocityCompressor {
    /**
     * Levels outside 1 to 9 throw here, including -1, which Velocity's Java compressor passes on
     * to Deflater as its default level.
     */
    public static final VelocityCompressorFactory FACTORY = level -> new JavaVelocityCompressor(checkLevel(level, 9));

    private final Inflater inflater = new Inflater();
    private final Deflater deflater;

    protected JavaVelocityCompressor(int level) {
        this.deflater = new Deflater(level);
    }

    static int checkLevel(int level, int max) {
        if (level < 1 || level > max) throw new IllegalArgumentException("Invalid compression level " + level);
        return level;
    }

    @Override
    public void inflate(ByteBuf source, ByteBuf destination, int uncompressedSize) throws DataFormatException {
        inflater.setInput(nio(source, source.readerIndex(), source.readableBytes()));
        try {
            // Grows destination as needed, never past its max capacity.
            while (!inflater.finished() && destination.maxWritableBytes() > 0) {
                destination.ensureWritable(1);
                int n = inflater.inflate(nio(destination, destination.writerIndex(), destination.writableBytes()));
                destination.writerIndex(destination.writerIndex() + n);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
            }
            if (!inflater.finished()) {
                throw new DataFormatException("Stream did not end within " + destination.writerIndex()
                        + " bytes (claimed " + uncompressedSize + ")");
            }
            source.skipBytes(source.readableBytes() - inflater.getRemaining());
        } finally {
            inflater.reset();
        }
    }

    @Override
    public void deflate(ByteBuf source, ByteBuf destination) throws DataFormatException {
        deflater.setInput(nio(source, source.readerIndex(), source.readableBytes()));
        deflater.finish();
        try {
            while (!deflater.finished()) {
                destination.ensureWritable(1);
                int n = deflater.deflate(nio(destination, destination.writerIndex(), destination.writableBytes()));
                destination.writerIndex(destination.writerIndex() + n);
            }
            source.skipBytes(source.readableBytes());
        } finally {
            deflater.reset();
        }
    }

    private ByteBuffer nio(ByteBuf buf, int index, int length) {
        if (preferredBufferType() == BufferPreference.DIRECT_REQUIRED && !buf.isDirect()) {
            throw new IllegalArgumentException("Direct buffer required");
        }
        return buf.nioBuffer(index, length);
    }

    @Override
    public void close() {
        inflater.end();
        deflater.end();
    }

    @Override public BufferPreference preferredBufferType() { return BufferPreference.HEAP_PREFERRED; }
}
