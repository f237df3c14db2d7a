/*
 * Decodes a media file with Xuggler into 16-bit stereo packets at AudioUtils.FOURTY_FOUR_KILO,
 * optionally reading it through a decrypting stream. A Load message runs open(), which opens the
 * container and reads a first packet. open() then finds the first audio stream's coder and uses
 * setup() to decide whether resampling is needed; it reports Loaded or a DecodeError to the
 * loader. Each pull then runs decode(), which drains decoded samples from outputBuffer and refills
 * it through readPacket() and decodePacket(). At end of stream the track is closed and the
 * remainder of the packet is zero-filled. While a track is open, SeekFrame messages move to a key
 * frame and are answered with the position reached.
 */
package com.belnovik.audio.actor;

import akka.actor.ActorRef;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.AudioUtils;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.fluo.utils.Memory;
import com.belnovik.media.Media;
import com.belnovik.media.utils.CryptoUtil;
import com.belnovik.protocol.Protocol;
import com.xuggle.ferry.IBuffer;
import com.xuggle.xuggler.IAudioResampler;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IContainerFormat;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;

import io.netty.buffer.ByteBuf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.apache.commons.math3.util.FastMath;

public class AudioDecoder extends AudioActor.Source implements Media.Storage {

    /**
     * Size in kilobytes read from a system property, defaulting to 4.
     */
    private static final int BUFFER_SIZE_KB = Integer.parseInt(System.getProperty(
            "fluo.audio.decoder.bufferSize", "4"));
    private final IAudioSamples.Format SAMPLE_FORMAT = IAudioSamples.Format.FMT_S16;

    private static final int MAX_FAULTY_PACKETS = 10;

    /**
     * With the default of 4 this is 8 * 4 * 1024 * 2 = 65536 bytes, and the resample buffer gets
     * one eighth of it, 8192 bytes.
     */
    private static final int BUFFER_SIZE = 8 * BUFFER_SIZE_KB * 1024 * 2;
    private static final int RESAMPLE_BUFFER_SIZE = BUFFER_SIZE / 8;

    /**
     * Decoded 16-bit samples are copied here; outputBuffer reads them back as little-endian
     * shorts, and its position and limit mark the samples not yet sent.
     */
    private final byte[] outputByteArray = new byte[BUFFER_SIZE];
    protected final ShortBuffer outputBuffer = ByteBuffer.wrap(outputByteArray)
            .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
    private final ByteBuffer decodeBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
    private final ByteBuffer resampleBuffer = ByteBuffer.allocateDirect(RESAMPLE_BUFFER_SIZE);
    /**
     * Direct buffers wrapped as IBuffers so the decoder and resampler write straight into them.
     */
    private final IBuffer decodeIBuffer = IBuffer.make(null, decodeBuffer, 0, BUFFER_SIZE);
    protected final IBuffer resampleIBuffer = IBuffer.make(null, resampleBuffer, 0,
            RESAMPLE_BUFFER_SIZE);

    /**
     * Stereo 16-bit samples: the direct decode target when no conversion is needed, otherwise the
     * resampler's output.
     */
    private final IAudioSamples decodeSamples = IAudioSamples.make(decodeIBuffer, 2, SAMPLE_FORMAT);

    private final File root;
    private final String encryptionKey;

    protected IPacket packet = IPacket.make();
    protected IContainer container;
    protected IStreamCoder coder;
    private IAudioResampler resampler;
    private boolean resample;

    protected IAudioSamples resampleSamples;

    protected boolean open = false;
    /**
     * Set while the packet that open() read first is still to be decoded.
     */
    private boolean firstPacket;
    protected String uri;
    protected ActorRef loader;

    public AudioDecoder() {
        this(null);
    }

    public AudioDecoder(File root) {
        this(root, null);
    }

    public AudioDecoder(File root, String encryptionKey) {
        // Flipping the fresh buffer sets its limit to 0, so decode() sees no leftover samples
        // before the first packet.
        outputBuffer.flip();
        this.root = root;
        this.encryptionKey = encryptionKey;
    }

    @Override
    protected void onMessage(Protocol.Message message) throws Exception {
        if (message instanceof Media.Storage.Load) {
            onLoad((Media.Storage.Load) message);
        }
        else if (message instanceof SeekFrame) {
            onSeekFrame((SeekFrame) message);
        }
        else
            super.onMessage(message);
    }

    @Override
    public void postStop() throws Exception {
        close();
    }

    protected void onLoad(Media.Storage.Load load) throws Exception {
        log.debug("Loading track with URI: [{}].", load.uri);
        // The loader receives Loaded and every DecodeError for this track.
        loader = sender();
        uri = load.uri;
        open();
    }

    protected void onSeekFrame(SeekFrame seek) {
        if (!open) {
            log.warning("Received skip message while track is not open.");
            return;
        }

        /**
         * We are not able to seek on encrypted streams.
         */
        if (encryptionKey != null) {
            // Encrypted input is read as a stream, so the seek is dropped and no FrameSought reply
            // is sent.
            return;
        }

        IStream stream = coder.getStream();
        double timeBase = stream.getTimeBase().getDouble();
        long duration = stream.getDuration();
        // Converts milliseconds to time-base units: 1500 ms with a time base of 1/44100 gives 1.5
        // * 44100 = 66150. The result is clamped to the range from 0 to the stream duration.
        long targetPosition = FastMath.round(seek.position / 1000. / timeBase);
        if (targetPosition < 0) targetPosition = 0;
        else if (targetPosition > duration) targetPosition = duration;
        container.seekKeyFrame(stream.getIndex(), targetPosition, 0);
        // The packet read during open() precedes the seek point, so it must not be decoded
        // afterwards.
        firstPacket = false;

        // Replies with the clamped target converted back to milliseconds.
        sender().tell(new FrameSought(FastMath.round(targetPosition * 1000. * timeBase)), self());
    }

    @Override
    protected void onPull(AudioProtocol.Flow.Pull pull) {
        if (!open) emitSilence(pull);
        else {
            // decode() returns false only after a fatal decode or resample error, and the loader
            // is then told.
            if (!decode(pull)) respondError("Could not decode");
        }
    }

    private void open() {
        if (open) {
            log.debug("Another track is open, closing it first.");
            close();
        }

        // Without a root, the URI is used as the file path directly.
        String fileUri = root == null ? uri : Media.Storage.Util.pathOf(root, uri);
        container = IContainer.make();
        if (openContainer(container, fileUri) < 0) {
            respondError("Failed to open container.");
            return;
        }

        // The first packet is read before looking up the coder; decode starts from it.
        if (container.readNextPacket(packet) < 0) {
            respondError("Failed to read first packet.");
            close();
            return;
        }

        if ((coder = firstAudioCoder(container)) == null) {
            respondError("No audio stream found.");
            close();
            return;
        }

        if (coder.open(null, null) < 0) {
            respondError("Failed to open stream coder.");
            close();
            return;
        }

        // setup() has already closed the track when it fails.
        if (!setup()) {
            respondError("Failed to resample");
            return;
        }

        open = true;
        // Tells readPacket() to start from the packet read above instead of reading a new one.
        firstPacket = true;
        loader.tell(new Media.Storage.Loaded(uri, 100), self());
    }

    protected int openContainer(IContainer container, String fileUri) {
        if (encryptionKey == null) {
            return container.open(fileUri,
                    IContainer.Type.READ, IContainerFormat.make());
        } else {
            try {
                File file = new File(fileUri);
                InputStream inputStream = CryptoUtil.decryptedInputStream(file, encryptionKey);
                int result = container.open(inputStream, IContainerFormat.make());
                // The decrypting stream is closed when the container cannot open it.
                if (result < 0) inputStream.close();
                return result;
            } catch (IOException e) {
                // An I/O failure is reported like a failed container open, so open() handles both
                // the same way.
                return -1;
            }
        }
    }

    protected void close() {
        log.info("Closing track.");
        if (container == null || !container.isOpened()) {
            log.debug("Nothing to close, no container is open.");
            return;
        }

        // The coder is closed before the container, and a failure of either throws rather than
        // leaving half-closed state.
        if (coder != null && coder.isOpen() && coder.close() < 0)
            throw new RuntimeException("Failed to close stream coder.");
        if (container != null && container.isOpened() && container.close() < 0)
            throw new RuntimeException("Failed to close container.");
        log.info("Track closed.");
        open = false;
    }

    protected boolean setup() {
        int sampleRate = coder.getSampleRate();
        int channels = coder.getChannels();
        IAudioSamples.Format sampleFormat = coder.getSampleFormat();
        long bitDepth = IAudioSamples.findSampleBitDepth(sampleFormat);

        log.debug("Track codec: [{}].", coder.getCodec().getLongName());
        log.debug("Track sample rate: [{}]Hz.", sampleRate);
        log.debug("Track channels: [{}].", channels);
        log.debug("Track sample format: [{}].", sampleFormat);
        log.debug("Track bits per sample: [{}].", bitDepth);

        // Streams that report zero channels or a zero rate are treated as stereo at the output
        // rate.
        if (channels == 0) {
            log.warning("Setting manually channels value to {}", 2);
            channels = 2;
        }

        if (sampleRate == 0) {
            log.warning("Setting manually sample rate value to {}", AudioUtils.FOURTY_FOUR_KILO);
            sampleRate = AudioUtils.FOURTY_FOUR_KILO;
        }

        // Holds samples in the track's own channel count and format; when resampling, decoding
        // lands here first.
        resampleSamples = IAudioSamples.make(resampleIBuffer, channels, sampleFormat);

        if (!checkResampler(sampleRate, channels, sampleFormat)) {
            log.warning("Resampling not supported for the open track. Closing.");
            close();
            return false;
        } else {
            return true;
        }
    }

    protected boolean decode(AudioProtocol.Flow.Pull pull) {
        if (!open)
            throw new IllegalStateException("No track open.");

        // Each requested frame is two channels of 2 bytes, so a force of 1024 yields 4096 bytes.
        int bytes = pull.force * 4;
        ByteBuf data = Memory.ALLOCATOR.buffer(bytes, bytes);
        while (data.isWritable()) {
            if (outputBuffer.hasRemaining()) {
                data.writeShort(filter(outputBuffer.get()));
            }
            else if (readPacket()) {
                int decode = decodePacket();
                // -1 means the track failed and was closed, which is reported as an error; 1 means
                // the stream ended while skipping a bad packet. In both cases the rest of the
                // packet is silence.
                if (decode != 0) {
                    data.writeZero(data.writableBytes());
                    emit(new AudioProtocol.Flow.Packet(data));
                    return decode == 1;
                }
            }
            else {
                // End of stream: the padded packet is still emitted, and later pulls get silence
                // because close() cleared the open flag.
                data.writeZero(data.writableBytes());
                emit(new AudioProtocol.Flow.Packet(data));
                return true;
            }
        }
        emit(new AudioProtocol.Flow.Packet(data));
        return true;
    }

    protected short filter(short value) {
        return value;
    }

    protected boolean readPacket() {
        // Packets of other streams, such as cover art, are passed over.
        do {
            // continue jumps to the loop condition, so the pre-read packet is used only if it
            // belongs to the audio stream; packets of other streams are skipped by reading on.
            if (firstPacket) {
                firstPacket = false;
                continue;
            }
            packet.reset();
            if (container.readNextPacket(packet) < 0) {
                log.debug("Reached EOS.");
                close();
                return false;
            }
        } while (packet.getStreamIndex() != coder.getStream().getIndex());
        return true;
    }

    protected int decodePacket() {
        // One packet may take several decodeAudio calls, each consuming part of it from
        // packetOffset onward.
        int packetOffset = 0;
        int faultyPackets = 0;
        int decodedSize;
        int outputSize = 0;

        while (packetOffset < packet.getSize()) {
            // Decoding goes into the track-format buffer when conversion is needed, otherwise
            // straight into the stereo 16-bit buffer.
            IAudioSamples samples = resample ? resampleSamples : decodeSamples;
            int bytesDecoded = coder.decodeAudio(samples, packet, packetOffset);
            if (bytesDecoded < 0) {
                log.warning("Could not decode packet. Skipping.");
                IError error = IError.make(bytesDecoded);
                log.warning("Error: [{}]-[{}]-[{}].",
                        error.getErrorNumber(), error.getType(),
                        error.getDescription());

                // Errors are counted per call, so the eleventh bad packet in one call closes the
                // track. Before that, each bad packet is dropped and the next audio packet is
                // decoded from its start.
                if (++faultyPackets > MAX_FAULTY_PACKETS) {
                    log.warning("Too many decode errors. Closing track.");
                    close();
                    return -1;
                } else if (!readPacket()) {
                    // readPacket() has already closed the track at end of stream.
                    return 1;
                }
                packetOffset = 0;
                outputBuffer.clear().flip();
            } else {
                packetOffset += bytesDecoded;
                if (resample) {
                    long numSamples = resampleSamples.getNumSamples();
                    // Converts the samples just decoded into decodeSamples; a non-positive result
                    // is treated as fatal.
                    if (resampler.resample(decodeSamples, resampleSamples, numSamples) <= 0) {
                        log.warning("Could not resample audio. Closing track.");
                        close();
                        return -1;
                    }
                }

                // Each decode or resample result is copied out after the ones before it, so a
                // packet yielding several frames keeps them all.
                decodedSize = decodeSamples.getSize();
                if (decodedSize < 0) {
                    log.warning("Could not determine decoded sample bytes. Closing container.");
                    close();
                    return -1;
                }

                try {
                    // Throws if the accumulated output would pass BUFFER_SIZE, which closes the
                    // track.
                    decodeSamples.get(0, outputByteArray, outputSize, decodedSize);
                } catch (Throwable t) {
                    log.error("Could not copy decoded samples.", t);
                    log.debug("Decoded sample bytes: [{}]. Output array length: [{}]",
                            decodedSize, outputByteArray.length);
                    close();
                    return -1;
                }
                outputSize += decodedSize;
            }
        }

        // The limit is counted in shorts: 4608 decoded bytes give 2304 shorts, which is 1152
        // stereo frames.
        outputBuffer.position(0);
        outputBuffer.limit(outputSize / 2);
        return 0;
    }

    protected boolean checkResampler(int sampleRate, int channels, IAudioSamples.Format format) {
        // Reset each time so the setting for the previous track does not carry over.
        resample = false;
        // Conversion is needed if the rate, the channel count or the sample format differs from
        // the stereo 16-bit output.
        if (sampleRate != AudioUtils.FOURTY_FOUR_KILO || channels != 2 || !SAMPLE_FORMAT.equals(format)) {
            resampler = IAudioResampler.make(2, channels, AudioUtils.FOURTY_FOUR_KILO, sampleRate,
                    SAMPLE_FORMAT, format);
            // Rejects the track if a full resample buffer could convert to more samples than
            // decodeSamples can hold.
            int maxSourceSamples = (int) resampleSamples.getMaxSamples();
            int minTargetSamples = resampler.getMinimumNumSamplesRequiredInOutputSamples(
                    maxSourceSamples);
            if (minTargetSamples > decodeSamples.getMaxSamples()) {
                return false;
            }
            resample = true;
            log.debug("Will resample audio.");
        }
        return true;
    }

    private void respondError(String msg) {
        AudioControl.DecodeError error = new AudioControl.DecodeError(
                new Exception(msg), uri);
        loader.tell(error, self());
    }

    /**
     * This returns null when the container has no audio stream.
     */
    public static IStreamCoder firstAudioCoder(IContainer container) {
        // find the stream object
        IStreamCoder coder = null;
        IStream stream;
        // Takes the first audio stream; an audio stream with no usable codec throws instead of
        // falling through to later streams.
        for (int i = 0; i < container.getNumStreams(); i++) {
            stream = container.getStream(i);
            coder = stream.getStreamCoder();
            // find the audio stream
            if (coder.getCodecType() == ICodec.Type.CODEC_TYPE_AUDIO) {

                if (coder.getCodec() != null) {
                    return coder;
                }
                else {
                    throw new RuntimeException("Unknown codec for audio stream: " +
                            i + ", " + coder.getCodecID());
                }
            }
        }
        return null;
    }

    /**
     * Requested position in milliseconds.
     */
    public static class SeekFrame implements Protocol.Message {
        public final long position;

        public SeekFrame(long position) {
            this.position = position;
        }
    }

    /**
     * Position actually sought, in milliseconds, after clamping.
     */
    public static class FrameSought implements Protocol.Message {
        public final long position;

        public FrameSought(long position) {
            this.position = position;
        }
    }
}
