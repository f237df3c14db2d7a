// Stand-in for Xuggler's IContainer (Xuggler is not served by any registry): an FFmpeg input,
// opened from a file path or from an InputStream, with the format detected by FFmpeg.
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avformat.av_read_frame;
import static org.bytedeco.ffmpeg.global.avformat.av_seek_frame;
import static org.bytedeco.ffmpeg.global.avformat.avformat_alloc_context;
import static org.bytedeco.ffmpeg.global.avformat.avformat_close_input;
import static org.bytedeco.ffmpeg.global.avformat.avformat_find_stream_info;
import static org.bytedeco.ffmpeg.global.avformat.avformat_open_input;
import static org.bytedeco.ffmpeg.global.avformat.avio_alloc_context;
import static org.bytedeco.ffmpeg.global.avformat.avio_context_free;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_unref;
import static org.bytedeco.ffmpeg.global.avutil.AVERROR_EOF;
import static org.bytedeco.ffmpeg.global.avutil.AV_LOG_ERROR;
import static org.bytedeco.ffmpeg.global.avutil.av_free;
import static org.bytedeco.ffmpeg.global.avutil.av_log_set_level;
import static org.bytedeco.ffmpeg.global.avutil.av_malloc;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.Read_packet_Pointer_BytePointer_int;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class IContainer {

    private static final int IO_BUFFER_SIZE = 1 << 15;

    static {
        av_log_set_level(AV_LOG_ERROR);
    }

    /**
     * Only READ is defined here; Xuggler's IContainer.Type also has WRITE, for output containers.
     */
    public enum Type {
        READ
    }

    private AVFormatContext format;
    private AVIOContext io;
    private StreamReader reader;
    private InputStream input;
    private boolean closeInput;
    private final Map<Integer, IStream> streams = new HashMap<>();

    private IContainer() {
    }

    public static IContainer make() {
        return new IContainer();
    }

    /**
     * The type and format arguments are ignored and FFmpeg always probes the input, where Xuggler
     * can open with a given input format.
     */
    public int open(String url, Type type, IContainerFormat format) {
        this.format = avformat_alloc_context();
        return open(url);
    }

    public int open(InputStream stream, IContainerFormat format) {
        return open(stream, format, false, true);
    }

    public int open(InputStream stream, IContainerFormat format, boolean streamable,
            boolean closeStreamOnClose) {
        // Without a stream there is nothing to read: a read from it would throw inside FFmpeg's
        // callback, which ends the process.
        if (stream == null) return -1;
        this.format = avformat_alloc_context();
        this.input = stream;
        this.closeInput = closeStreamOnClose;
        this.reader = new StreamReader(stream);
        this.io = avio_alloc_context(new BytePointer(av_malloc(IO_BUFFER_SIZE)), IO_BUFFER_SIZE, 0,
                null, reader, null, null);
        this.format.pb(io);
        return open((String) null);
    }

    private int open(String url) {
        int result = avformat_open_input(format, url, null, (AVDictionary) null);
        if (result < 0) {
            format = null;
            freeIo();
            return result;
        }
        if ((result = avformat_find_stream_info(format, (PointerPointer) null)) < 0) close();
        return result;
    }

    public boolean isOpened() {
        return format != null;
    }

    public int getNumStreams() {
        return format.nb_streams();
    }

    public IStream getStream(int index) {
        return streams.computeIfAbsent(index, i -> new IStream(format, format.streams(i)));
    }

    /**
     * The duration in microseconds.
     */
    public long getDuration() {
        return format.duration();
    }

    public int readNextPacket(IPacket packet) {
        av_packet_unref(packet.packet);
        return av_read_frame(format, packet.packet);
    }

    public int seekKeyFrame(int streamIndex, long timestamp, int flags) {
        int result = av_seek_frame(format, streamIndex, timestamp, flags);
        if (result >= 0) streams.values().forEach(s -> {
            if (s.coder() != null) s.coder().flush();
        });
        return result;
    }

    public int close() {
        if (format == null) return -1;
        avformat_close_input(format);
        format = null;
        streams.clear();
        freeIo();
        return 0;
    }

    private void freeIo() {
        if (io != null) {
            av_free(io.buffer());
            avio_context_free(io);
            io = null;
        }
        if (input != null && closeInput) {
            try {
                input.close();
            } catch (IOException e) {
                // the container is closed either way
            }
        }
        input = null;
    }

    /**
     * Feeds FFmpeg from the stream; a stream that gives nothing more ends the input.
     */
    private static class StreamReader extends Read_packet_Pointer_BytePointer_int {
        private final InputStream stream;
        private byte[] bytes = new byte[0];

        StreamReader(InputStream stream) {
            this.stream = stream;
        }

        @Override
        public int call(Pointer opaque, BytePointer buffer, int size) {
            if (bytes.length < size) bytes = new byte[size];
            try {
                int read = stream.read(bytes, 0, size);
                if (read <= 0) return AVERROR_EOF;
                buffer.position(0).capacity(size).put(bytes, 0, read);
                return read;
            } catch (IOException e) {
                return AVERROR_EOF;
            }
        }
    }
}
