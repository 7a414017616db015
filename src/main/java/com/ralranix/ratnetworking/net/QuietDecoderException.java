package com.ralranix.ratnetworking.net;

import io.netty.handler.codec.DecoderException;

/**
 * A decoder failure thrown as a shared instance without a stack trace, so a flood of bad input
 * costs nothing to throw.
 */
public final class QuietDecoderException extends DecoderException {
    /** A VarInt whose fifth byte still has the continuation bit set. */
    public static final QuietDecoderException VARINT_TOO_BIG = new QuietDecoderException("VarInt too big");
    /** A frame length that decodes to a negative number. */
    public static final QuietDecoderException BAD_LENGTH = new QuietDecoderException("Bad packet length");

    private QuietDecoderException(String message) {
        super(message);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        // Shared instances: no stack trace is captured.
        return this;
    }
}
