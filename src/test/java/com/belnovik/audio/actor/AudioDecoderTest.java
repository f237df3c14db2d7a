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

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioDecoderTest {

    private static final String KEY = "000102030405060708090a0b0c0d0e0f";

    @TempDir
    Path media;

    @Test
    void aLoadedTrackPlaysAt44kStereoSeeksAndEndsInSilence() throws Exception {
        Tones.wav(media.resolve("tone.wav").toFile(), 44100, 2, 0.5, 441);
        TestKit loader = new TestKit(SYSTEM);
        ActorRef decoder = SYSTEM.actorOf(Props.create(AudioDecoder.class, media.toFile()));
        TestKit drain = drainOf(decoder);
        loader.send(decoder, new Media.Storage.Load("tone.wav"));
        assertEquals(100, loader.expectMsgClass(Media.Storage.Loaded.class).progress);

        assertTone(drain, decoder);

        loader.send(decoder, new AudioDecoder.SeekFrame(400));
        assertEquals(400, loader.expectMsgClass(AudioDecoder.FrameSought.class).position);
        drain.send(decoder, new Pull(8820));
        Packet last = drain.expectMsgClass(Packet.class);
        assertEquals(8820 * 4, last.data.readableBytes());
        short[] samples = samples(last);
        assertTrue(Math.abs(samples[1000]) > 0 || Math.abs(samples[1001]) > 0, "the last 100 ms play");
        assertEquals(0, samples[samples.length - 1], "padded with silence after the end");
    }

    @Test
    void aTrackAtAnotherRateAndChannelCountIsResampled() throws Exception {
        Tones.wav(media.resolve("mono.wav").toFile(), 22050, 1, 0.5, 441);
        TestKit loader = new TestKit(SYSTEM);
        ActorRef decoder = SYSTEM.actorOf(Props.create(AudioDecoder.class, media.toFile()));
        TestKit drain = drainOf(decoder);
        loader.send(decoder, new Media.Storage.Load("mono.wav"));
        loader.expectMsgClass(Media.Storage.Loaded.class);
        assertTone(drain, decoder);
    }

    @Test
    void aFileThatCannotBeOpenedIsReported() {
        TestKit loader = new TestKit(SYSTEM);
        ActorRef decoder = SYSTEM.actorOf(Props.create(AudioDecoder.class, media.toFile()));
        loader.send(decoder, new Media.Storage.Load("missing.wav"));
        assertEquals("missing.wav", loader.expectMsgClass(AudioControl.DecodeError.class).uri);
    }

    @Test
    void anEncryptedTrackPlaysButDoesNotSeek() throws Exception {
        File plain = Tones.wav(media.resolve("plain.wav").toFile(), 44100, 2, 0.5, 441);
        byte[] iv = new byte[16];
        iv[15] = 7;
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(KEY), "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(Files.readAllBytes(plain.toPath()));
        Path file = media.resolve("secret.enc");
        Files.write(file, iv);
        Files.write(file, encrypted, java.nio.file.StandardOpenOption.APPEND);

        TestKit loader = new TestKit(SYSTEM);
        ActorRef decoder = SYSTEM.actorOf(Props.create(AudioDecoder.class, media.toFile(), KEY));
        TestKit drain = drainOf(decoder);
        loader.send(decoder, new Media.Storage.Load("secret.enc"));
        loader.expectMsgClass(Media.Storage.Loaded.class);
        assertTone(drain, decoder);
        loader.send(decoder, new AudioDecoder.SeekFrame(100));
        loader.expectNoMessage(Duration.ofMillis(300));
    }

    /**
     * The next 100 ms are the 441 Hz tone at 44.1 kHz stereo: 44 periods, loud, both channels.
     */
    private static void assertTone(TestKit drain, ActorRef decoder) {
        drain.send(decoder, new Pull(4410));
        Packet packet = drain.expectMsgClass(Packet.class);
        assertFalse(packet.silence);
        assertEquals(4410 * 4, packet.data.readableBytes());
        short[] samples = samples(packet);
        int crossings = 0;
        for (int i = 2; i < samples.length; i += 2) {
            if ((samples[i - 2] < 0) != (samples[i] < 0)) crossings++;
            assertEquals(samples[i], samples[i + 1], 300);
        }
        assertEquals(88, crossings, 4);
        assertEquals(Tones.AMPLITUDE / Math.sqrt(2), Tones.rms(bytes(packet)), 500);
    }

    static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
