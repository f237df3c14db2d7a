/*
 * Encodes the 16-bit samples carried by each packet with a Xuggler stream coder, while passing the
 * packet itself on downstream with its data left readable. The coder is opened in preStart and
 * closed in postStop. Between those calls, onPacket copies the packet's bytes chunk by chunk into
 * one reused IAudioSamples through a ShortBuffer view, runs each chunk through the coder, and
 * hands every complete encoded IPacket to the subclass through encoded. Silence produced for a
 * pull takes the same path, so silent stretches are encoded too.
 */
package com.belnovik.audio.actor;

import com.belnovik.audio.AudioProtocol.Flow.Packet;
import com.belnovik.audio.AudioProtocol.Flow.Pull;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.ISimpleMediaFile;
import com.xuggle.xuggler.IStreamCoder;

import io.netty.buffer.ByteBuf;

import java.nio.ShortBuffer;

/**
 * Audio encoder.
 */
public abstract class AudioEncoder extends AudioActor.Processor {
    private static final int ENCODE_CHUNK = 2205;
    private static final String AAC_PROFILE = "profile";
    private static final int AAC_HE_PROFILE = 4;
    private static final int AAC_HE_V2_PROFILE = 28;

    protected final ISimpleMediaFile streamInfo;
    protected IStreamCoder coder;
    private final IAudioSamples samples;
    private final ShortBuffer buffer;
    private IPacket packet = IPacket.make();

    public AudioEncoder(final ISimpleMediaFile streamInfo) throws Exception {
        this.streamInfo = streamInfo;
        this.samples = IAudioSamples.make(ENCODE_CHUNK, streamInfo.getAudioChannels(), streamInfo.getAudioSampleFormat());
        this.samples.setComplete(true, ENCODE_CHUNK, streamInfo.getAudioSampleRate(),
                streamInfo.getAudioChannels(), streamInfo.getAudioSampleFormat(), 0);
        // encode writes each chunk through this short view before it hands samples to the coder.
        this.buffer = samples.getByteBuffer().asShortBuffer();
    }

    @Override
    public void preStart() throws Exception {
        open();
    }

    @Override
    public void postStop() throws Exception {
        close();
    }

    @Override
    protected Design makeDesign() {
        return new EncoderDesign();
    }

    class EncoderDesign extends Design {
        @Override
        protected ProcessorSourceDesign makeSourceDesign() {
            return new EncoderSourceDesign();
        }

        class EncoderSourceDesign extends ProcessorSourceDesign {
            @Override
            protected void emitSilence(final Pull pull) {
                AudioEncoder.this.onPacket(makeSilence(pull));
            }
        }
    }

    @Override
    protected void onPacket(final Packet packet) {
        encode(packet.data);
        emit(packet);
    }

    private void encode(final ByteBuf data) {
        try {
            // The mark is restored after the loop, so the emitted packet still has all its bytes
            // readable; encoding moves the reader index only for the duration of this method.
            data.markReaderIndex();
            while(data.readableBytes() >= Short.BYTES) {
                buffer.clear();
                // A short tail makes the last chunk smaller; an odd trailing byte is left unread.
                if(data.readableBytes() < buffer.remaining() * Short.BYTES) {
                    // Example: with 11 readable bytes and more room than that in the buffer, the
                    // limit becomes 5 shorts; after they are read, 1 byte remains, which is below
                    // Short.BYTES, so the outer loop stops.
                    buffer.limit(data.readableBytes() / Short.BYTES);
                }
                while(buffer.hasRemaining()) {
                    buffer.put(data.readShort());
                }
                buffer.flip();
                // The sample count is per channel: 10 shorts with 2 channels marks 5 samples
                // complete.
                samples.setComplete(true, buffer.remaining() / streamInfo.getAudioChannels(),
                        streamInfo.getAudioSampleRate(), streamInfo.getAudioChannels(),
                        streamInfo.getAudioSampleFormat(), 0);
                encodeSamples();
            }
            data.resetReaderIndex();
        } catch(final Exception e) {
            // On failure, the packet's buffer is released here and the exception is rethrown, so
            // onPacket never emits the packet.
            data.release();
            throw e;
        }
    }

    private void encodeSamples() {
        int consumed = 0;
        while(consumed < samples.getNumSamples()) {
            int result;
            // The coder may take only part of the chunk per call, so consumed is passed back as
            // the start offset until the whole chunk is taken; a non-positive result aborts
            // through die.
            if((result = coder.encodeAudio(packet, samples, consumed)) <= 0) {
                die("Could not encode audio samples.", result);
            }
            consumed += result;
            if(packet.isComplete()) {
                encoded(packet);
                // The same IPacket is reused for every chunk, so encoded must copy anything it
                // keeps before it returns.
                packet.reset();
            }
        }
    }

    protected abstract void encoded(final IPacket encodedPacket);

    protected void open() throws Exception {
        coder = IStreamCoder.make(IStreamCoder.Direction.ENCODING, streamInfo.getAudioCodec());
        coder.setBitRate(streamInfo.getAudioBitRate());
        coder.setSampleRate(streamInfo.getAudioSampleRate());
        coder.setChannels(streamInfo.getAudioChannels());

        // For AAC, bit rates up to 40000 select the HE v2 profile and bit rates up to 80000 select
        // the HE profile; above that, no profile property is set.
        if(ICodec.ID.CODEC_ID_AAC.equals(streamInfo.getAudioCodec())) {
            if(streamInfo.getAudioBitRate() <= 40000) {
                coder.setProperty(AAC_PROFILE, AAC_HE_V2_PROFILE);
            } else if(streamInfo.getAudioBitRate() <= 80000) {
                coder.setProperty(AAC_PROFILE, AAC_HE_PROFILE);
            }
        }

        int result;
        if((result = coder.open(null, null)) < 0) {
            die("Could not open stream coder.", result);
        }
    }

    protected void close() throws Exception {
        int result;
        if(coder != null && coder.isOpen()) {
            if((result = coder.close()) < 0) {
                log.warning("Could not close stream coder: [{}].", result);
            }
        }
        coder = null;
    }

    protected static void die(final String message, final int result) {
        final IError error = IError.make(result);
        throw new RuntimeException(String.format("%s [%s]-[%s]-[%s]",
                message, error.getErrorNumber(), error.getType(), error.getDescription()));
    }
}
