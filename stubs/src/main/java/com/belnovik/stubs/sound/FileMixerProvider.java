// Stand-in for a sound card: this machine has none. One mixer whose source line takes 44.1 kHz
// 16-bit stereo PCM and writes it to the file named by the system property fluo.sound.file
// (nothing is written without it).
package com.belnovik.stubs.sound;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class FileMixerProvider extends MixerProvider {

    public static final String FILE_PROPERTY = "fluo.sound.file";

    private static final AudioFormat[] FORMATS = {
            new AudioFormat(44100F, 16, 2, true, true),
            new AudioFormat(44100F, 16, 2, true, false)
    };
    private static final int BUFFER_SIZE = 1 << 16;
    private static final Mixer.Info MIXER_INFO =
            new Mixer.Info("File sound device", "stand-in", "Writes PCM to a file", "1") {
            };
    private static final DataLine.Info LINE_INFO =
            new DataLine.Info(SourceDataLine.class, FORMATS, AudioSystem.NOT_SPECIFIED, BUFFER_SIZE);

    private final FileMixer mixer = new FileMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{MIXER_INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || MIXER_INFO.equals(info)) return mixer;
        throw new IllegalArgumentException("Unknown mixer: " + info);
    }

    private static class BaseLine implements Line {
        private final Line.Info info;
        boolean open;

        BaseLine(Line.Info info) {
            this.info = info;
        }

        @Override
        public Line.Info getLineInfo() {
            return info;
        }

        @Override
        public void open() throws LineUnavailableException {
            open = true;
        }

        @Override
        public void close() {
            open = false;
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public Control[] getControls() {
            return new Control[0];
        }

        @Override
        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        @Override
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("No controls.");
        }

        /**
         * Listeners are dropped, so no OPEN, CLOSE, START or STOP events ever reach them, unlike
         * Java Sound lines, which send these events to registered listeners.
         */
        @Override
        public void addLineListener(LineListener listener) {
        }

        @Override
        public void removeLineListener(LineListener listener) {
        }
    }

    private static class FileMixer extends BaseLine implements Mixer {

        FileMixer() {
            super(new Line.Info(Mixer.class));
        }

        @Override
        public Mixer.Info getMixerInfo() {
            return MIXER_INFO;
        }

        @Override
        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[]{LINE_INFO};
        }

        @Override
        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        @Override
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return info.matches(LINE_INFO);
        }

        @Override
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) throw new IllegalArgumentException("Unsupported line: " + info);
            return new FileLine();
        }

        @Override
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        @Override
        public Line[] getSourceLines() {
            return new Line[0];
        }

        @Override
        public Line[] getTargetLines() {
            return new Line[0];
        }

        @Override
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("Synchronization is not supported.");
        }

        @Override
        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("Synchronization is not supported.");
        }

        @Override
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /**
     * Writes what it is given to the file named by the property, from the time it is opened.
     */
    private static class FileLine extends BaseLine implements SourceDataLine {
        private AudioFormat format = FORMATS[0];
        private int bufferSize = BUFFER_SIZE;
        private OutputStream output;
        private boolean running;
        private long frames;

        FileLine() {
            super(LINE_INFO);
        }

        @Override
        public void open() throws LineUnavailableException {
            open(format, bufferSize);
        }

        @Override
        public void open(AudioFormat format) throws LineUnavailableException {
            open(format, BUFFER_SIZE);
        }

        @Override
        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (!LINE_INFO.isFormatSupported(format)) {
                throw new IllegalArgumentException("Unsupported format: " + format);
            }
            String file = System.getProperty(FILE_PROPERTY);
            try {
                output = file == null ? null : new FileOutputStream(file);
            } catch (IOException e) {
                throw (LineUnavailableException) new LineUnavailableException(e.getMessage()).initCause(e);
            }
            this.format = format;
            this.bufferSize = bufferSize;
            frames = 0;
            super.open();
        }

        @Override
        public void close() {
            try {
                if (output != null) output.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } finally {
                output = null;
                running = false;
                super.close();
            }
        }

        @Override
        public int write(byte[] bytes, int offset, int length) {
            if (!open) throw new IllegalStateException("Line not open.");
            // A length that is not a whole number of frames is cut down to whole frames here,
            // where SourceDataLine.write throws IllegalArgumentException. This write also never
            // blocks, while a real line's write blocks until all the requested bytes are written.
            int whole = length - length % format.getFrameSize();
            try {
                if (output != null) output.write(bytes, offset, whole);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            frames += whole / format.getFrameSize();
            return whole;
        }

        /**
         * Returns at once, as write holds nothing back, whereas a real line's drain blocks until
         * its buffered data has played.
         */
        @Override
        public void drain() {
        }

        @Override
        public void flush() {
        }

        @Override
        public void start() {
            running = true;
        }

        @Override
        public void stop() {
            running = false;
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public boolean isActive() {
            return running;
        }

        @Override
        public AudioFormat getFormat() {
            return format;
        }

        @Override
        public int getBufferSize() {
            return bufferSize;
        }

        /**
         * Always the full buffer size, as nothing is queued; on a real line this shrinks while
         * unplayed data fills the buffer.
         */
        @Override
        public int available() {
            return bufferSize;
        }

        @Override
        public int getFramePosition() {
            return (int) frames;
        }

        @Override
        public long getLongFramePosition() {
            return frames;
        }

        @Override
        public long getMicrosecondPosition() {
            return (long) (frames * 1_000_000L / format.getFrameRate());
        }

        @Override
        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}
