/*
 * Checks FlushControl.Handler. Flushes pass straight through until hold(). After that they are
 * withheld until a release, a large enough backlog, close, or removal of the handler.
 */
package com.ralranix.ratnetworking.net.flush;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class FlushControlTest {
    final FlushControl.Handler h = new FlushControl.Handler();
    final EmbeddedChannel ch = new EmbeddedChannel(h);

    /**
     * Writes and flushes a buffer of the given size, then returns how many messages have reached
     * the channel's outbound queue so far.
     */
    int sent(int bytes) {
        ch.write(Unpooled.buffer().writeZero(bytes));
        ch.flush();
        return ch.outboundMessages().size();
    }

    @Test
    void heldFlushesWaitForRelease() {
        assertEquals(1, sent(1));
        h.hold();
        assertEquals(1, sent(1));
        assertEquals(1, sent(1));
        h.release(ch);
        // The delayed flush from release runs as a pending task, so the count only rises here.
        ch.runPendingTasks();
        assertEquals(3, ch.outboundMessages().size());
        assertEquals(4, sent(1));
    }

    @Test
    void capFlushesAtOnce() {
        h.hold();
        // 65535 bytes stay held. One more byte brings the backlog to 65536, and both go out at
        // once; the next byte is held again.
        assertEquals(0, sent(65535));
        assertEquals(2, sent(1));
        assertEquals(2, sent(1));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void pendingFlushRunsOnCloseAndRemoval(boolean close) {
        h.hold();
        assertEquals(0, sent(1));
        if (close) ch.close();
        else ch.pipeline().remove(h);
        assertEquals(1, ch.outboundMessages().size());
    }
}
