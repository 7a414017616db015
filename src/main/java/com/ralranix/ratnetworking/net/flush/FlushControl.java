package com.ralranix.ratnetworking.net.flush;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Outbound flush batching: while a connection is held, flushes are deferred and
 * released together in one flush. The deferred outbound size is byte-capped;
 * once held bytes reach the cap the next flush runs immediately.
 */
public final class FlushControl {

    public static final String HANDLER_NAME = "ratnetworking_flush";

    /** Outbound bytes allowed to wait unflushed while held. */
    private static final int MAX_HELD_BYTES = 64 * 1024;

    private FlushControl() {}

    /**
     * Pipeline handler: defers flushes while held, and flushes anyway when the
     * written bytes since the last flush reach {@link #MAX_HELD_BYTES}.
     */
    public static final class Handler extends ChannelOutboundHandlerAdapter {
        private volatile boolean held;
        private boolean pending;
        /**
         * Counts ByteBuf bytes written since the last real flush; other message types are not
         * counted.
         */
        private int heldBytes;

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            if (msg instanceof ByteBuf buf) {
                // Only ByteBuf messages add to the byte cap.
                heldBytes += buf.readableBytes();
            }
            ctx.write(msg, promise);
        }

        /** Begins deferring flushes. Returns false if a hold was already open. */
        public boolean hold() {
            if (held) return false;
            held = true;
            return true;
        }

        /** Stops deferring and kicks the pending flush. */
        public void release(Channel channel) {
            // Runs on the event loop after the writes queued while held, so their flushes are still
            // deferred. held is cleared first so the flush below passes through this handler
            // instead of being deferred again.
            channel.eventLoop().execute(() -> {
                held = false;
                channel.flush();
            });
        }

        public boolean isHeld() {
            return held;
        }

        @Override
        public void flush(ChannelHandlerContext ctx) {
            // Once 64 KiB are held, the flush runs even during a hold, which bounds unflushed
            // outbound data.
            if (held && heldBytes < MAX_HELD_BYTES) {
                pending = true;
            } else {
                flushNow(ctx);
            }
        }

        private void flushNow(ChannelHandlerContext ctx) {
            pending = false;
            // The byte count restarts from zero after each real flush.
            heldBytes = 0;
            ctx.flush();
        }

        @Override
        public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
            // Never strand buffered outbound data behind a closing connection.
            if (pending) flushNow(ctx);
            super.close(ctx, promise);
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) {
            // Runs a deferred flush so removing the handler does not leave written data unflushed.
            if (pending) flushNow(ctx);
        }
    }

    /**
     * A set of connections opened for one batch, released together.
     */
    public static final class Batch {
        private static final Batch EMPTY = new Batch(List.of());

        /**
         * Even indexes hold a Handler and odd indexes hold its Channel; release steps by two.
         */
        private final List<Object> held; // alternating Handler, Channel

        private Batch(List<Object> held) {
            this.held = held;
        }

        public static Batch none() {
            return EMPTY;
        }

        /** Releases every connection in the batch. */
        public void release() {
            // Releasing the shared empty batch does nothing.
            for (int i = 0; i < held.size(); i += 2) {
                ((Handler) held.get(i)).release((Channel) held.get(i + 1));
            }
        }
    }

    /**
     * Opens a batch over the given players. Players already holding and players
     * without the handler are skipped.
     */
    public static Batch hold(List<ServerPlayer> players) {
        List<Object> held = null;
        for (int i = 0, n = players.size(); i < n; i++) {
            ServerPlayer player = players.get(i);
            if (player.f_8906_ == null) continue;
            Channel channel = player.f_8906_.f_9742_.channel();
            if (channel == null) continue; // no channel — nothing to hold
            Handler handler = handler(channel);
            // hold() fails on a handler that is already held, so only the batch that opened a hold
            // ever contains or releases it.
            if (handler != null && handler.hold()) {
                if (held == null) {
                    // Two entries per player, with the presized room capped at 64 players.
                    held = new ArrayList<>(Math.min(n, 64) * 2);
                }
                held.add(handler);
                held.add(channel);
            }
        }
        // Returns the shared EMPTY batch when nothing was held, so no list is allocated.
        return held == null ? Batch.EMPTY : new Batch(held);
    }

    /** Single-connection batch. */
    public static Batch hold(ServerPlayer player) {
        if (player.f_8906_ == null) return Batch.EMPTY;
        Channel channel = player.f_8906_.f_9742_.channel();
        if (channel == null) return Batch.EMPTY;
        Handler handler = handler(channel);
        // A handler already held belongs to another batch and is left out.
        if (handler == null || !handler.hold()) return Batch.EMPTY;
        List<Object> held = new ArrayList<>(2);
        held.add(handler);
        held.add(channel);
        return new Batch(held);
    }

    private static Handler handler(Channel channel) {
        return channel.pipeline().get(HANDLER_NAME) instanceof Handler h ? h : null;
    }

    /**
     * Connection-tick safety net: releases any hold still open on the channel.
     */
    public static void onConnectionTick(Channel channel) {
        if (channel == null) return;
        Handler handler = handler(channel);
        if (handler != null && handler.isHeld()) {
            // Releases a hold whose batch was never released, so flushes cannot stay deferred
            // across ticks.
            handler.release(channel);
        }
    }
}
