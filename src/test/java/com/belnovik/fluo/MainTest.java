package com.belnovik.fluo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovik.audio.control.AudioControlProtobuf;
import com.belnovik.audio.control.AudioControlProtobuf.Member;
import com.belnovik.testing.ControlClient;
import com.belnovik.testing.Tones;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IContainerFormat;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IStreamCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @TempDir
    Path media;

    @Test
    void aTrackAddedOverTheWebSocketPlaysOnTheMount() throws Exception {
        Tones.wav(media.resolve("tone.wav").toFile(), 44100, 2, 8, 440);
        Main main = new Main(media.toFile(), 0);
        try {
            int port = main.endpoint.localAddress().getPort();
            ControlClient console = new ControlClient(URI.create("ws://localhost:" + port + Main.CONTROL),
                    Main.CONTROL_PROTOCOL);
            console.send(Member.newBuilder().setAdd(AudioControlProtobuf.Add.newBuilder()
                    .setKey("one").setUri("tone.wav")).build());
            assertEquals("tone.wav", console.next(Member.MemberCase.ADDED).getAdded().getUri());
            assertEquals("one", console.next(Member.MemberCase.CURRENT).getCurrent().getTrack().getKey());

            byte[] mp3 = listen(new URL("http://localhost:" + port + Main.MOUNT), 3000);
            assertTrue(mp3.length > 128000 / 8, "about a second or more of 128 kbit/s MP3");
            assertTrue(Tones.rms(decode(mp3)) > Tones.AMPLITUDE / 20.0, "the tone is heard");
        } finally {
            main.close();
        }
    }

    private static byte[] listen(URL url, long millis) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = url.openStream()) {
            long end = System.currentTimeMillis() + millis;
            byte[] buffer = new byte[4096];
            int read;
            while (System.currentTimeMillis() < end && (read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * The MP3's samples, big-endian.
     */
    private static byte[] decode(byte[] mp3) {
        IContainer container = IContainer.make();
        assertTrue(container.open(new ByteArrayInputStream(mp3), IContainerFormat.make()) >= 0);
        IStreamCoder coder = container.getStream(0).getStreamCoder();
        coder.open(null, null);
        IAudioSamples samples = IAudioSamples.make(1 << 16, 2, IAudioSamples.Format.FMT_S16);
        IPacket packet = IPacket.make();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] bytes = new byte[1 << 18];
        while (container.readNextPacket(packet) >= 0) {
            if (coder.decodeAudio(samples, packet, 0) < 0) continue;
            samples.get(0, bytes, 0, samples.getSize());
            for (int i = 0; i + 1 < samples.getSize(); i += 2) pcm.write(new byte[]{bytes[i + 1], bytes[i]}, 0, 2);
        }
        coder.close();
        container.close();
        return pcm.toByteArray();
    }
}
