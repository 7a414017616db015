/*
 * Checks that a SharedCompressor built with a count of 2 closes its compressor when the second
 * handler leaves the pipeline, not the first, and that a further release does not close it again.
 */
package com.ralranix.ratnetworking.net.compression;

import static org.junit.jupiter.api.Assertions.*;

import com.velocitypowered.natives.compression.VelocityCompressor;
import com.velocitypowered.natives.util.BufferPreference;
import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.network.protocol.PacketFlow;
import org.junit.jupiter.api.Test;

class SharedCompressorTest {
    /**
     * Counts calls to the stub compressor's close.
     */
    int closed;

    @Test
    void closedOnLastReleaseOnly() {
        SharedCompressor s = new SharedCompressor(new VelocityCompressor() {
            public void inflate(ByteBuf s, ByteBuf d, int n) {}
            public void deflate(ByteBuf s, ByteBuf d) {}
            public void close() {
                closed++;
            }
            public BufferPreference preferredBufferType() {
                return null;
            }
        }, 2);
        RNCompressEncoder enc = new RNCompressEncoder(s, 256);
        EmbeddedChannel ch = new EmbeddedChannel(enc, new RNCompressDecoder(s, PacketFlow.CLIENTBOUND, 256, true));
        ch.pipeline().remove(enc);
        assertEquals(0, closed);
        // Once the encoder is removed, the decoder is first in the pipeline.
        ch.pipeline().removeFirst();
        assertEquals(1, closed);
        s.release();
        assertEquals(1, closed);
    }
}
