/*
 * Makes WAV files of a sine tone as test input and measures the level of 16-bit PCM. wav writes a
 * 44-byte PCM header followed by little-endian samples, with the same sample in every channel of a
 * frame. rms reads big-endian samples, which is the opposite byte order to what wav writes.
 */
package com.belnovik.testing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Test input: WAV files holding a sine tone.
 */
public final class Tones {

    /**
     * Peak value of the tone, so a full sine at this peak has an RMS near 8000 / √2 ≈ 5657.
     */
    public static final short AMPLITUDE = 8000;

    private Tones() {
    }

    public static File wav(File file, int rate, int channels, double seconds, double frequency) throws IOException {
        // Fractions of a frame are dropped: 44100 Hz for 0.5 s gives 22050 frames, which is 88200
        // bytes in stereo.
        int frames = (int) (rate * seconds);
        ByteBuffer data = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            short sample = (short) (AMPLITUDE * Math.sin(2 * Math.PI * frequency * i / rate));
            for (int c = 0; c < channels; c++) data.putShort(sample);
        }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts the 36 header bytes after that field plus the data. Block align is
        // channels × 2, and byte rate is rate × channels × 2.
        header.put("RIFF".getBytes()).putInt(36 + data.capacity()).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes()).putInt(data.capacity());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.array());
        out.write(data.array());
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /**
     * Root mean square of big-endian 16-bit samples.
     */
    public static double rms(byte[] bigEndianSamples) {
        ByteBuffer samples = ByteBuffer.wrap(bigEndianSamples);
        double sum = 0;
        int count = 0;
        // A trailing odd byte is skipped, and with no whole sample rms gives 0.
        while (samples.remaining() >= 2) {
            double s = samples.getShort();
            sum += s * s;
            count++;
        }
        return count == 0 ? 0 : Math.sqrt(sum / count);
    }
}
