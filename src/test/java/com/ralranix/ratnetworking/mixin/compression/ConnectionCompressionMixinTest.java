/*
 * Drives Connection.setupCompression through three cases on an embedded client-bound pipeline. The
 * first call replaces the vanilla compression handlers with RNCompressDecoder and
 * RNCompressEncoder. A second call with a new threshold keeps those same instances. A negative
 * threshold removes both. Ended zlib objects are detected by the NullPointerException that
 * Inflater and Deflater throw once they are closed.
 */
package com.ralranix.ratnetworking.mixin.compression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralranix.ratnetworking.mixin.access.CompressionDecoderAccessor;
import com.ralranix.ratnetworking.mixin.access.CompressionEncoderAccessor;
import com.ralranix.ratnetworking.net.compression.RNCompressDecoder;
import com.ralranix.ratnetworking.net.compression.RNCompressEncoder;
import com.ralranix.ratnetworking.net.compression.SharedCompressor;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.network.CompressionDecoder;
import net.minecraft.network.CompressionEncoder;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;

import org.junit.jupiter.api.Test;

/** setupCompression installs, updates and removes the mod's handlers. */
class ConnectionCompressionMixinTest {
    @Test
    void vanillaHandlersAreReplacedAndEndedThresholdsUpdateInPlaceAndANegativeOneRemovesBoth() throws Exception {
        Connection connection = new Connection(PacketFlow.CLIENTBOUND);
        ChannelPipeline pipeline = new EmbeddedChannel(connection).pipeline();
        // configureSerialization provides the "decoder" and "encoder" handlers that the vanilla
        // compressors are placed before, giving the layout that exists when compression starts.
        Connection.configureSerialization(pipeline, PacketFlow.CLIENTBOUND);
        CompressionDecoder vanillaDecoder = new CompressionDecoder(64, false);
        CompressionEncoder vanillaEncoder = new CompressionEncoder(64);
        pipeline.addBefore("decoder", "decompress", vanillaDecoder);
        pipeline.addBefore("encoder", "compress", vanillaEncoder);
        // The vanilla Inflater and Deflater are captured through the accessor mixins before
        // replacement, because afterwards their handlers are gone and only these references can
        // show that they were ended.
        Inflater inflater = ((CompressionDecoderAccessor) vanillaDecoder).ratnetworking$inflater();
        Deflater deflater = ((CompressionEncoderAccessor) vanillaEncoder).ratnetworking$deflater();

        connection.setupCompression(256, false);
        RNCompressDecoder decoder = (RNCompressDecoder) pipeline.get("decompress");
        RNCompressEncoder encoder = (RNCompressEncoder) pipeline.get("compress");
        assertThrows(NullPointerException.class, inflater::getBytesRead, "vanilla's Inflater is ended");
        assertThrows(NullPointerException.class, deflater::getBytesRead, "vanilla's Deflater is ended");

        // Threshold 512 with validation on must update the handlers already installed rather than
        // build new ones.
        connection.setupCompression(512, true);
        assertSame(decoder, pipeline.get("decompress"));
        assertSame(encoder, pipeline.get("compress"));
        assertEquals(512, encoder.getThreshold());

        // The encoder's SharedCompressor is read by reflection before the -1 call, because after
        // it no handler is left to reach it through.
        Field field = RNCompressEncoder.class.getDeclaredField("compressor");
        field.setAccessible(true);
        SharedCompressor shared = (SharedCompressor) field.get(encoder);
        connection.setupCompression(-1, false);
        assertNull(pipeline.get("decompress"));
        assertNull(pipeline.get("compress"));
        assertThrows(NullPointerException.class, () -> shared.get().deflate(Unpooled.directBuffer().writeByte(1),
                Unpooled.directBuffer()), "the shared compressor is closed once both handlers are gone");
    }
}
