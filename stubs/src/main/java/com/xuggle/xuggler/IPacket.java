// Stand-in for Xuggler's IPacket (Xuggler is not served by any registry): an FFmpeg AVPacket, read
// from a container or written by an encoder.
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avcodec.av_packet_alloc;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_free;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_unref;

import org.bytedeco.ffmpeg.avcodec.AVPacket;

import java.nio.ByteBuffer;

public class IPacket implements IMediaData {

    final AVPacket packet;

    private IPacket() {
        packet = av_packet_alloc();
    }

    public static IPacket make() {
        return new IPacket();
    }

    public void reset() {
        av_packet_unref(packet);
    }

    public int getSize() {
        return packet.size();
    }

    public int getStreamIndex() {
        return packet.stream_index();
    }

    public boolean isComplete() {
        return packet.size() > 0;
    }

    /**
     * The packet's data; valid until the packet is reset.
     */
    public ByteBuffer getByteBuffer() {
        return packet.data().capacity(packet.size()).asByteBuffer();
    }

    @Override
    public void delete() {
        av_packet_free(packet);
    }
}
