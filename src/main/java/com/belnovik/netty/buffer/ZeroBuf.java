package com.belnovik.netty.buffer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class ZeroBuf {

    private ZeroBuf() {
    }

    /**
     * A buffer holding the given number of readable zero bytes.
     */
    public static ByteBuf allocate(int bytes) {
        // Capacity and max capacity are both bytes, so the buffer is full on return and cannot
        // grow.
        return Unpooled.buffer(bytes, bytes).writeZero(bytes);
    }
}
