/*
 * Tests the decoder actor, which reads media files from a root directory, loads one on
 * Media.Storage.Load and plays it into its drain as 44.1 kHz stereo packets. Tones writes WAV
 * fixtures into a new temporary directory for each test. assertTone checks a packet for the
 * expected tone by counting zero crossings, comparing channels and measuring RMS. The tests cover
 * a track with an embedded cover-art tag, resampling from other rates and channel counts, a
 * missing file, and an AES-CTR encrypted file that starts with its IV.
 */
package com.belnovik.audio.actor;

import static com.belnovik.testing.AudioKit.SYSTEM;
import static com.belnovik.testing.AudioKit.bytes;
import static com.belnovik.testing.AudioKit.drainOf;
import static com.belnovik.testing.AudioKit.samples;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.audio.AudioProtocol.Flow.Packet;
import com.belnovik.audio.AudioProtocol.Flow.Pull;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.media.Media;
import com.belnovik.testing.Tones;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioDecoderTest {

    /**
     * Hex form of the AES key, given both to the test's cipher and to the decoder's props.
     */
    private static final String KEY = "000102030405060708090a0b0c0d0e0f";

    /**
     * JUnit makes a new directory for each test, and it serves as the decoder's media root.
     */
    @TempDir
    Path media;

    @Test
    void aLoadedTrackPlaysAt44kStereoSeeksAndEndsInSilence() throws Exception {
        // The cover art is appended after the audio, so the decoder has to pass over a non-audio
        // chunk.
        addCoverArt(Tones.wav(media.resolve("tone.wav").toFile(), 44100, 2, 0.5, 441));
        TestKit loader = new TestKit(SYSTEM);
        ActorRef decoder = SYSTEM.actorOf(Props.create(AudioDecoder.class, media.toFile()));
        TestKit drain = drainOf(decoder);
        loader.send(decoder, new Media.Storage.Load("tone.wav"));
        // The test expects progress 100 once the file is loaded.
        assertEquals(100, loader.expectMsgClass(Media.Storage.Loaded.class).progress);

        for (short sample : assertTone(drain, decoder)) {
            // If the picture bytes were played, they would show up as samples louder than the
            // tone.
            assertTrue(Math.abs(sample) <= Tones.AMPLITUDE, "the cover art is passed over");
        }

        loader.send(decoder, new AudioDecoder.SeekFrame(400));
        // The reply echoes the sought position.
        assertEquals(400, loader.expectMsgClass(AudioDecoder.FrameSought.class).position);
        // 8820 frames reach past the track's end, so the packet starts with tone and ends in
        // padding.
        drain.send(decoder, new Pull(8820));
        Packet last = drain.expectMsgClass(Packet.class);
        // The packet is still the full size asked for: 8820 frames × 4 bytes.
        assertEquals(8820 * 4, last.data.readableBytes());
        short[] samples = samples(last);
        assertTrue(Math.abs(samples[1000]) > 0 || Math.abs(samples[1001]) > 0, "the last 100 ms play");
        assertEquals(0, samples[samples.length - 1], "padded with silence after the end");
    }

    @Test
    void aTrackAtAnotherRateAndChannelCountIsResampledWhole() throws Exception {
        Tones.wav(media.resolve("mono.wav").toFile(), 22050, 1, 0.5, 441);
        // Mono at 22050 Hz and stereo at 48 kHz, both to come out as 44.1 kHz stereo.
        Tones.wav(media.resolve("48k.wav").toFile(), 48000, 2, 1, 441);
        TestKit loader = new TestKit(SYSTEM);
        ActorRef decoder = SYSTEM.actorOf(Props.create(AudioDecoder.class, media.toFile()));
        TestKit drain = drainOf(decoder);
        loader.send(decoder, new Media.Storage.Load("mono.wav"));
        loader.expectMsgClass(Media.Storage.Loaded.class);
        assertTone(drain, decoder);

        // A 48 kHz packet of 4096 frames overfills the resample samples; it is 3763 frames at 44.1 kHz.
        loader.send(decoder, new Media.Storage.Load("48k.wav"));
        loader.expectMsgClass(Media.Storage.Loaded.class);
        // 1.5 s is asked for, more than the one-second track, so trailing zeros mark where it
        // ends.
        drain.send(decoder, new Pull(66150));
        short[] samples = samples(drain.expectMsgClass(Packet.class));
        int end = samples.length;
        while (samples[end - 1] == 0) end--;
        // end / 2 is the count of stereo frames played, and the delta allows one such packet
        // either way.
        assertEquals(44100, end / 2, 3763, "the whole second plays");
    }

    @Test
    void aFileThatCannotBeOpenedIsReported() {
        TestKit loader = new TestKit(SYSTEM);
        ActorRef decoder = SYSTEM.actorOf(Props.create(AudioDecoder.class, media.toFile()));
        loader.send(decoder, new Media.Storage.Load("missing.wav"));
        // The error names the URI that was asked for.
        assertEquals("missing.wav", loader.expectMsgClass(AudioControl.DecodeError.class).uri);
    }

    @Test
    void anEncryptedTrackPlaysButDoesNotSeek() throws Exception {
        File plain = Tones.wav(media.resolve("plain.wav").toFile(), 44100, 2, 0.5, 441);
        byte[] iv = new byte[16];
        // The IV is written as the file's first 16 bytes, ahead of the ciphertext.
        iv[15] = 7;
        // CTR mode needs no padding, so the ciphertext is as long as the WAV.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(KEY), "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(Files.readAllBytes(plain.toPath()));
        Path file = media.resolve("secret.enc");
        Files.write(file, iv);
        Files.write(file, encrypted, StandardOpenOption.APPEND);

        TestKit loader = new TestKit(SYSTEM);
        // The decoder gets the same key as a hex string.
        ActorRef decoder = SYSTEM.actorOf(Props.create(AudioDecoder.class, media.toFile(), KEY));
        TestKit drain = drainOf(decoder);
        loader.send(decoder, new Media.Storage.Load("secret.enc"));
        loader.expectMsgClass(Media.Storage.Loaded.class);
        assertTone(drain, decoder);
        loader.send(decoder, new AudioDecoder.SeekFrame(100));
        // A seek on an encrypted track is not answered.
        loader.expectNoMessage(Duration.ofMillis(300));
    }

    /**
     * The next 100 ms are the 441 Hz tone at 44.1 kHz stereo: 44 periods, loud, both channels.
     */
    private static short[] assertTone(TestKit drain, ActorRef decoder) {
        // 4410 frames is 100 ms at 44.1 kHz.
        drain.send(decoder, new Pull(4410));
        Packet packet = drain.expectMsgClass(Packet.class);
        assertFalse(packet.silence);
        assertEquals(4410 * 4, packet.data.readableBytes());
        short[] samples = samples(packet);
        int crossings = 0;
        // Steps over frames: even indices are the left channel and are checked for sign changes,
        // and each right sample must be within 300 of its left.
        for (int i = 2; i < samples.length; i += 2) {
            if ((samples[i - 2] < 0) != (samples[i] < 0)) crossings++;
            assertEquals(samples[i], samples[i + 1], 300);
        }
        // 441 Hz over 100 ms gives 44.1 periods with two zero crossings each, about 88.
        assertEquals(88, crossings, 4);
        // A sine's RMS is its amplitude divided by √2.
        assertEquals(Tones.AMPLITUDE / Math.sqrt(2), Tones.rms(bytes(packet)), 500);
        return samples;
    }

    /**
     * Appends an "id3 " chunk holding an ID3v2.3 tag with two pictures, front and back cover,
     * each of 16 bytes that would sound as loud noise.
     */
    private static void addCoverArt(File wav) throws Exception {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        // Each APIC frame is a 4-byte ID, a 4-byte big-endian size and two zero flag bytes from
        // the 6-byte buffer, then the body and the picture: 10 + 13 + 16 = 39 bytes.
        for (int type : new int[]{3, 4}) {
            byte[] picture = new byte[16];
            Arrays.fill(picture, (byte) 0x40);
            // Text encoding 0, the MIME type ending in a zero, the picture type byte, and an empty
            // description ending in a zero: 13 bytes.
            byte[] body = ("\0image/png\0" + (char) type + "\0").getBytes(StandardCharsets.ISO_8859_1);
            tag.write("APIC".getBytes(StandardCharsets.ISO_8859_1));
            tag.write(ByteBuffer.allocate(6).putInt(body.length + picture.length).array());
            tag.write(body);
            tag.write(picture);
        }
        int size = tag.size();
        // 18 header bytes: chunk ID 4, chunk size 4, "ID3" 3, then 7 bytes of version, flags and
        // size; with two frames size is 78 and the chunk 96 bytes.
        ByteBuffer chunk = ByteBuffer.allocate(18 + size).order(ByteOrder.LITTLE_ENDIAN);
        chunk.put("id3 ".getBytes(StandardCharsets.ISO_8859_1)).putInt(10 + size).put("ID3".getBytes(StandardCharsets.ISO_8859_1))
                .put(new byte[]{3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f)}).put(tag.toByteArray());
        Files.write(wav.toPath(), chunk.array(), StandardOpenOption.APPEND);
        try (RandomAccessFile file = new RandomAccessFile(wav, "rw")) {
            // The RIFF size at offset 4 must cover the whole grown file minus its 8-byte header.
            file.seek(4);
            // RandomAccessFile writes big-endian, so the bytes are reversed to store the
            // little-endian value RIFF uses.
            file.writeInt(Integer.reverseBytes((int) file.length() - 8));
        }
    }

    static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        // Two hex digits per byte, so a 32-digit string gives a 16-byte key, the size AES-128
        // takes.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
