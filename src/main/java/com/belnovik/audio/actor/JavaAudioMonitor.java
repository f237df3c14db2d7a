/*
 * Passes every packet downstream unchanged and, while switched on, also plays its bytes on a Java
 * Sound output line as 16-bit signed big-endian stereo at AudioUtils.FOURTY_FOUR_KILO. A system
 * property can pick a mixer and source line by index; otherwise the default source line is used.
 * Bytes gather in a fixed array and go to the line only when it is full.
 */
package com.belnovik.audio.actor;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.AudioUtils;
import com.belnovik.audio.JavaAudioInfo;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class JavaAudioMonitor extends AudioActor.Processor {

    static {
        JavaAudioInfo.printInfo();
    }

    /**
     * Expected as two integers joined by a colon, indexing AudioSystem.getMixerInfo() and then the
     * mixer's source lines; a malformed or out-of-range value makes the constructor throw.
     */
    private static final String MIXER_LINE = System.getProperty("fluo.monitor.mixer.line");

    public static final String SWITCH = "switch";

    private static final int BUFFER_SIZE = 1 << 14;
    private final byte[] audioArray = new byte[BUFFER_SIZE];
    private final ByteBuf audioBuffer;
    private final SourceDataLine line;
    private final Mixer mixer;
    /**
     * Toggled by SWITCH messages; while false, packets are only forwarded.
     */
    boolean on = true;

    public JavaAudioMonitor() throws LineUnavailableException {
        audioBuffer = Unpooled.wrappedBuffer(audioArray);
        // A wrapped buffer starts with its writer index at capacity, so it is reset to mark the
        // array empty.
        audioBuffer.writerIndex(0);
        AudioFormat format = new AudioFormat(AudioUtils.FOURTY_FOUR_KILO, 16, 2, true, true);
        if (MIXER_LINE != null) {
            String[] split = MIXER_LINE.split(":");
            int mixerIdx = Integer.parseInt(split[0]);
            int lineIdx = Integer.parseInt(split[1]);
            log.info("Opening mixer [{}], line [{}].", mixerIdx, lineIdx);
            mixer = AudioSystem.getMixer(AudioSystem.getMixerInfo()[mixerIdx]);
            mixer.open();
            try {
                line = (SourceDataLine) mixer.getLine(mixer.getSourceLineInfo()[lineIdx]);
                // The chosen line gets a 65536-byte buffer; the default line below uses its own
                // default size.
                line.open(format, 1 << 16);
            } catch (LineUnavailableException e) {
                // The mixer opened above is closed again when its line cannot be had.
                mixer.close();
                throw e;
            }
        } else {
            mixer = null;
            line = AudioSystem.getSourceDataLine(format);
            line.open(format);
        }
        line.start();
    }

    @Override
    public void postStop() throws Exception {
        line.close();
        if (mixer != null) mixer.close();
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (SWITCH.equals(message)) {
            on = !on;
        } else {
            super.onReceive(message);
        }
    }

    @Override
    protected void onPacket(AudioProtocol.Flow.Packet message) {
        if (on) {
            monitor(message);
        }
        emit(message);
    }

    private void monitor(AudioProtocol.Flow.Packet message) {
        try {
            message.data.markReaderIndex();
            while (message.data.isReadable()) {
                // Leftover bytes stay in the array across packets: 16384 bytes must gather before
                // anything is played, so several small packets may pass first.
                audioBuffer.writeByte(message.data.readByte());
                if (!audioBuffer.isWritable()) {
                    // SourceDataLine.write blocks until the line has taken all bytes, holding up
                    // this actor meanwhile.
                    line.write(audioArray, 0, audioBuffer.readableBytes());
                    // The reader index never moves, so resetting the writer index alone empties
                    // the buffer.
                    audioBuffer.writerIndex(0);
                }
            }
            // Restoring the reader index lets downstream read the whole packet after the copy.
            message.data.resetReaderIndex();
        } catch (Exception e) {
            // On failure the packet is released and rethrown, so it is never emitted.
            message.data.release();
            throw e;
        }
    }
}
