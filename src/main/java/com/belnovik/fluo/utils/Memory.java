/*
 * Shares one pooled Netty allocator preferring direct buffers; the class cannot be instantiated.
 */
package com.belnovik.fluo.utils;

import io.netty.buffer.PooledByteBufAllocator;

public class Memory
{
    public static final PooledByteBufAllocator ALLOCATOR = new PooledByteBufAllocator(true);

    private Memory() {}
}
