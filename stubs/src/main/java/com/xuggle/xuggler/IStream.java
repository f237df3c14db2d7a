// Stand-in for Xuggler's IStream (Xuggler is not served by any registry): a stream of an FFmpeg
// container, with the one coder that decodes it.
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avutil.AV_NOPTS_VALUE;
import static org.bytedeco.ffmpeg.global.avutil.av_rescale_q;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVRational;

public class IStream {

    private static final AVRational MICROSECONDS = new AVRational().num(1).den(1_000_000);

    final AVStream stream;
    private final AVFormatContext format;
    private IStreamCoder coder;

    IStream(AVFormatContext format, AVStream stream) {
        this.format = format;
        this.stream = stream;
    }

    public synchronized IStreamCoder getStreamCoder() {
        if (coder == null) coder = IStreamCoder.decoder(this);
        return coder;
    }

    public IRational getTimeBase() {
        return new IRational(stream.time_base().num(), stream.time_base().den());
    }

    /**
     * In time-base units; from the container's duration when the stream has none of its own.
     */
    public long getDuration() {
        // With no duration known this gives 0, where Xuggler passes on the no-timestamp value.
        if (stream.duration() != AV_NOPTS_VALUE) return stream.duration();
        if (format.duration() == AV_NOPTS_VALUE) return 0;
        return av_rescale_q(format.duration(), MICROSECONDS, stream.time_base());
    }

    public int getIndex() {
        return stream.index();
    }

    IStreamCoder coder() {
        return coder;
    }
}
