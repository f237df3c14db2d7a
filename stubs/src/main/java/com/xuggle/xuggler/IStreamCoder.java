// Stand-in for Xuggler's IStreamCoder (Xuggler is not served by any registry): an FFmpeg decoder
// that gives interleaved signed 16-bit samples at the stream's own rate and channels, or an
// encoder that takes them in encoder-frame-sized steps.
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avcodec.AV_PROFILE_AAC_LOW;
import static org.bytedeco.ffmpeg.global.avcodec.AV_PROFILE_AAC_LTP;
import static org.bytedeco.ffmpeg.global.avcodec.av_grow_packet;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_alloc;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_free;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_move_ref;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_alloc_context3;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_decoder;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_encoder;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_flush_buffers;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_free_context;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_open2;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_parameters_to_context;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_receive_frame;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_receive_packet;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_send_frame;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_send_packet;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO;
import static org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_S16;
import static org.bytedeco.ffmpeg.global.avutil.av_audio_fifo_alloc;
import static org.bytedeco.ffmpeg.global.avutil.av_audio_fifo_free;
import static org.bytedeco.ffmpeg.global.avutil.av_audio_fifo_read;
import static org.bytedeco.ffmpeg.global.avutil.av_audio_fifo_size;
import static org.bytedeco.ffmpeg.global.avutil.av_audio_fifo_write;
import static org.bytedeco.ffmpeg.global.avutil.av_channel_layout_copy;
import static org.bytedeco.ffmpeg.global.avutil.av_channel_layout_default;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_alloc;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_free;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_get_buffer;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_unref;
import static org.bytedeco.ffmpeg.global.avutil.av_opt_set_int;
import static org.bytedeco.ffmpeg.global.swresample.swr_alloc_set_opts2;
import static org.bytedeco.ffmpeg.global.swresample.swr_convert;
import static org.bytedeco.ffmpeg.global.swresample.swr_free;
import static org.bytedeco.ffmpeg.global.swresample.swr_get_out_samples;
import static org.bytedeco.ffmpeg.global.swresample.swr_init;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVAudioFifo;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.javacpp.PointerPointer;

import java.util.ArrayDeque;

public class IStreamCoder {

    public enum Direction {
        ENCODING, DECODING
    }

    private static final int[] AAC_SAMPLE_RATES =
            {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private final Direction direction;
    private final IStream stream;
    private final AVCodec codec;
    private final ICodec.ID codecId;
    private AVCodecContext context;
    private final AVFrame frame = av_frame_alloc();
    private SwrContext converter;
    private AVAudioFifo fifo;
    private final ArrayDeque<AVPacket> encoded = new ArrayDeque<>();
    private long pts;
    private boolean open;

    private int bitRate;
    private int sampleRate;
    private int channels;

    private IStreamCoder(Direction direction, IStream stream, AVCodec codec, ICodec.ID codecId) {
        this.direction = direction;
        this.stream = stream;
        this.codec = codec;
        this.codecId = codecId;
    }

    static IStreamCoder decoder(IStream stream) {
        AVCodecParameters parameters = stream.stream.codecpar();
        return new IStreamCoder(Direction.DECODING, stream, avcodec_find_decoder(parameters.codec_id()),
                ICodec.ID.of(parameters.codec_id()));
    }

    public static IStreamCoder make(Direction direction, ICodec.ID id) {
        AVCodec codec = direction == Direction.ENCODING ? avcodec_find_encoder(id.avId) : avcodec_find_decoder(id.avId);
        return new IStreamCoder(direction, null, codec, id);
    }

    /**
     * An encoder from make has no stream and so reports CODEC_TYPE_UNKNOWN, where Xuggler gives
     * the type of the coder's codec.
     */
    public ICodec.Type getCodecType() {
        return stream != null && stream.stream.codecpar().codec_type() == AVMEDIA_TYPE_AUDIO
                ? ICodec.Type.CODEC_TYPE_AUDIO : ICodec.Type.CODEC_TYPE_UNKNOWN;
    }

    public ICodec getCodec() {
        return codec == null || codec.isNull() ? null : new ICodec(codec);
    }

    public ICodec.ID getCodecID() {
        return codecId;
    }

    public IStream getStream() {
        return stream;
    }

    public int getSampleRate() {
        return stream != null ? stream.stream.codecpar().sample_rate() : sampleRate;
    }

    public int getChannels() {
        return stream != null ? stream.stream.codecpar().ch_layout().nb_channels() : channels;
    }

    /**
     * Decoded audio always comes out as interleaved signed 16-bit samples.
     */
    public IAudioSamples.Format getSampleFormat() {
        return IAudioSamples.Format.FMT_S16;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    /**
     * Passes a codec option on to FFmpeg when the coder opens.
     */
    public void setProperty(String name, long value) {
        if (context == null) context = avcodec_alloc_context3(codec);
        av_opt_set_int(context, name, value, 0);
    }

    /**
     * Both option arguments are ignored, where Xuggler applies them to the codec as it opens.
     * Codec options reach FFmpeg here only through setProperty before this call, since open reuses
     * the context that setProperty allocated.
     */
    public synchronized int open(Object options, Object unsetOptions) {
        if (codec == null || codec.isNull()) return -1;
        if (context == null) context = avcodec_alloc_context3(codec);
        int result;
        if (direction == Direction.DECODING) {
            if ((result = avcodec_parameters_to_context(context, stream.stream.codecpar())) < 0) return result;
            context.pkt_timebase(stream.stream.time_base());
        } else {
            context.bit_rate(bitRate).sample_rate(sampleRate).sample_fmt(codec.sample_fmts().get(0));
            av_channel_layout_default(context.ch_layout(), channels);
        }
        if ((result = avcodec_open2(context, codec, (PointerPointer) null)) < 0) return result;
        if (direction == Direction.ENCODING) {
            fifo = av_audio_fifo_alloc(context.sample_fmt(), channels, frameSize());
            converter = converter(context.ch_layout(), context.sample_fmt(), context.ch_layout(),
                    AV_SAMPLE_FMT_S16, sampleRate);
        }
        open = true;
        return 0;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized int close() {
        if (!open) return -1;
        open = false;
        avcodec_free_context(context);
        context = null;
        if (converter != null) swr_free(converter);
        converter = null;
        if (fifo != null) av_audio_fifo_free(fifo);
        fifo = null;
        encoded.forEach(p -> av_packet_free(p));
        encoded.clear();
        return 0;
    }

    void flush() {
        if (!open) return;
        avcodec_flush_buffers(context);
        // Drops the frames of a packet that did not fit the samples yet.
        if (converter != null) swr_free(converter);
        converter = null;
    }

    /**
     * Decodes the packet into samples, as many frames as fit; the frames that do not fit wait in
     * the converter for the next calls, which do not send the packet again. Gives the bytes
     * consumed, 0 while frames of the packet are left, or a negative error.
     */
    public int decodeAudio(IAudioSamples samples, IPacket packet, int offset) {
        // The offset only shapes the return value: the packet is always sent whole, where Xuggler
        // starts decoding at that byte offset of the packet.
        int channels = context.ch_layout().nb_channels();
        int written = 0;
        int capacity = (int) (samples.buffer.capacity() / (2L * channels));
        if (framesLeft()) {
            written = swr_convert(converter, samples.pointers(0), capacity, (PointerPointer) null, 0);
            if (written < 0) return written;
        } else {
            int result = avcodec_send_packet(context, packet.packet);
            if (result < 0) return result;
        }
        while (avcodec_receive_frame(context, frame) >= 0) {
            if (converter == null) {
                converter = converter(frame.ch_layout(), AV_SAMPLE_FMT_S16, frame.ch_layout(),
                        frame.format(), frame.sample_rate());
            }
            int converted = swr_convert(converter, samples.pointers(written * 2 * channels), capacity - written,
                    frame.extended_data(), frame.nb_samples());
            av_frame_unref(frame);
            if (converted < 0) return converted;
            written += converted;
        }
        samples.setComplete(true, written, context.sample_rate(), channels,
                IAudioSamples.Format.FMT_S16, 0);
        return framesLeft() ? 0 : packet.getSize() - offset;
    }

    private boolean framesLeft() {
        return converter != null && swr_get_out_samples(converter, 0) > 0;
    }

    /**
     * Takes samples from offset up to the end of the encoder's next frame; packet is complete when
     * an encoded packet came out. Gives the samples consumed or a negative error.
     */
    public int encodeAudio(IPacket packet, IAudioSamples samples, long offset) {
        int count = (int) Math.min(samples.getNumSamples() - offset, frameSize() - av_audio_fifo_size(fifo));
        int result;
        AVFrame converted = av_frame_alloc();
        try {
            converted.nb_samples(count).format(context.sample_fmt()).sample_rate(sampleRate);
            av_channel_layout_copy(converted.ch_layout(), context.ch_layout());
            if ((result = av_frame_get_buffer(converted, 0)) < 0) return result;
            if ((result = swr_convert(converter, converted.extended_data(), count,
                    samples.pointers((int) offset * 2 * channels), count)) < 0) return result;
            av_audio_fifo_write(fifo, converted.extended_data(), result);
        } finally {
            av_frame_free(converted);
        }
        if (av_audio_fifo_size(fifo) >= frameSize() && (result = encodeFrame()) < 0) return result;
        packet.reset();
        AVPacket next = encoded.poll();
        if (next != null) {
            av_packet_move_ref(packet.packet, next);
            av_packet_free(next);
        }
        return count;
    }

    private int encodeFrame() {
        frame.nb_samples(frameSize()).format(context.sample_fmt()).sample_rate(sampleRate).pts(pts);
        av_channel_layout_copy(frame.ch_layout(), context.ch_layout());
        int result;
        if ((result = av_frame_get_buffer(frame, 0)) < 0) return result;
        av_audio_fifo_read(fifo, frame.extended_data(), frameSize());
        pts += frameSize();
        result = avcodec_send_frame(context, frame);
        av_frame_unref(frame);
        if (result < 0) return result;
        AVPacket out = av_packet_alloc();
        while (avcodec_receive_packet(context, out) >= 0) {
            if (codecId == ICodec.ID.CODEC_ID_AAC && (result = addAdtsHeader(out)) < 0) break;
            encoded.add(out);
            out = av_packet_alloc();
        }
        av_packet_free(out);
        return result;
    }

    /**
     * Puts a 7-byte ADTS header (no CRC) before an AAC packet. The encoder's users write each
     * packet to a stream as it is, which works for frames that carry their own headers, as FFmpeg's
     * external AAC encoders write them when no global header is asked for; FFmpeg's native AAC
     * encoder, used here, gives bare frames that neither a listener nor a decoder can find.
     */
    private int addAdtsHeader(AVPacket packet) {
        int size = packet.size();
        int length = size + 7;
        byte[] frame = new byte[length];
        packet.data().get(frame, 7, size);
        int result = av_grow_packet(packet, 7);
        if (result < 0) return result;
        int rateIndex = 0;
        while (AAC_SAMPLE_RATES[rateIndex] != sampleRate) rateIndex++;
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xf1;
        // ADTS numbers main, low, SSR and LTP as FFmpeg does; the HE profiles have a low core
        int profile = context.profile() <= AV_PROFILE_AAC_LTP ? context.profile() : AV_PROFILE_AAC_LOW;
        frame[2] = (byte) (profile << 6 | rateIndex << 2 | channels >> 2);
        frame[3] = (byte) ((channels & 3) << 6 | length >> 11);
        frame[4] = (byte) (length >> 3);
        frame[5] = (byte) ((length & 7) << 5 | 0x1f);
        frame[6] = (byte) 0xfc;
        packet.data().put(frame, 0, length);
        return 0;
    }

    private int frameSize() {
        return context.frame_size() > 0 ? context.frame_size() : 1024;
    }

    private static SwrContext converter(AVChannelLayout outLayout, int outFormat, AVChannelLayout inLayout,
            int inFormat, int rate) {
        SwrContext converter = new SwrContext(null);
        if (swr_alloc_set_opts2(converter, outLayout, outFormat, rate, inLayout, inFormat, rate, 0, null) < 0
                || swr_init(converter) < 0) {
            throw new IllegalStateException("Could not set up sample conversion.");
        }
        return converter;
    }
}
