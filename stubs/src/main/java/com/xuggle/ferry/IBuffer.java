// Stand-in for Xuggler's com.xuggle.ferry.IBuffer (Xuggler is not served by any registry): only
// the members this project calls, over a direct NIO buffer that FFmpeg reads and writes.
package com.xuggle.ferry;

import java.nio.ByteBuffer;

public class IBuffer {

    private final ByteBuffer buffer;

    private IBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * A buffer over length bytes of a direct buffer, from offset.
     */
    public static IBuffer make(Object requestor, ByteBuffer buffer, int offset, int length) {
        ByteBuffer view = buffer.duplicate();
        view.position(offset).limit(offset + length);
        return new IBuffer(view.slice());
    }

    public int getBufferSize() {
        return buffer.capacity();
    }

    public ByteBuffer getByteBuffer(int offset, int length) {
        ByteBuffer view = buffer.duplicate();
        view.position(offset).limit(offset + length);
        return view.slice();
    }
}
