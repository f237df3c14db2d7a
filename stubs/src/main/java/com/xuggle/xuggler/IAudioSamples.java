// Stand-in for Xuggler's IAudioSamples (Xuggler is not served by any registry): interleaved signed
// 16-bit samples in a direct buffer, in the platform's byte order, that FFmpeg writes and reads.
package com.xuggle.xuggler;

import com.xuggle.ferry.IBuffer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IAudioSamples {

    public enum Format {
        FMT_S16
    }

    final ByteBuffer buffer;
    int channels;
    private long numSamples;

    private IAudioSamples(ByteBuffer buffer, int channels) {
        this.buffer = buffer.order(ByteOrder.nativeOrder());
        this.channels = channels;
    }

    public static IAudioSamples make(IBuffer buffer, int channels, Format format) {
        return new IAudioSamples(buffer.getByteBuffer(0, buffer.getBufferSize()), channels);
    }

    public static IAudioSamples make(long numSamples, long channels, Format format) {
        int bytes = (int) (numSamples * channels * 2);
        return new IAudioSamples(ByteBuffer.allocateDirect(bytes), (int) channels);
    }

    public static long findSampleBitDepth(Format format) {
        return 16;
    }

    public long getNumSamples() {
        return numSamples;
    }

    public long getMaxSamples() {
        return buffer.capacity() / (2L * channels);
    }

    public int getSize() {
        return (int) (numSamples * channels * 2);
    }

    public void get(int srcPos, byte[] dest, int destPos, int length) {
        ByteBuffer view = buffer.duplicate();
        view.position(srcPos);
        view.get(dest, destPos, length);
    }

    /**
     * Only the count and channels are kept; the rate, format and pts are dropped, with no getters
     * for them as Xuggler has.
     */
    public void setComplete(boolean complete, long numSamples, int sampleRate, int channels,
            Format format, long pts) {
        this.numSamples = complete ? numSamples : 0;
        this.channels = channels;
    }

    /**
     * The samples from byteOffset on, as FFmpeg's array of one data pointer.
     */
    PointerPointer<BytePointer> pointers(int byteOffset) {
        ByteBuffer view = buffer.duplicate();
        view.position(byteOffset);
        return new PointerPointer<BytePointer>(1).put(0, new BytePointer(view.slice()));
    }

    /**
     * The whole sample buffer, in the platform's byte order.
     */
    public ByteBuffer getByteBuffer() {
        ByteBuffer view = buffer.duplicate().order(ByteOrder.nativeOrder());
        view.clear();
        return view;
    }
}
