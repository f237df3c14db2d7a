/*
 * Checks the audio device listing, and checks a monitor actor that passes samples through
 * unchanged while writing them to the file named by the fluo.sound.file system property. The
 * property is set before the actor is created. SWITCH turns the writing off while audio keeps
 * flowing.
 */
package com.belnovik.audio.actor;

import static com.belnovik.testing.AudioKit.SYSTEM;
import static com.belnovik.testing.AudioKit.constant;
import static com.belnovik.testing.AudioKit.drainOf;
import static com.belnovik.testing.AudioKit.pull;
import static com.belnovik.testing.AudioKit.samples;
import static com.belnovik.testing.AudioKit.sourceOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.audio.JavaAudioInfo;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoundDeviceTest {

    @TempDir
    Path dir;

    @Test
    void theDevicesAreListed() {
        String info = JavaAudioInfo.info();
        // Only text that must appear in the listing is asserted, so passing needs a host that
        // exposes a mixer and a line offering 44100 Hz, 16 bit, stereo.
        assertTrue(info.contains("Mixer [0]"), info);
        assertTrue(info.contains("Line [0]") && info.contains("44100.0 Hz, 16 bit, stereo"), info);
    }

    @Test
    void theMonitorPlaysWhatPassesUntilSwitchedOff() throws Exception {
        Path played = dir.resolve("played.pcm");
        System.setProperty("fluo.sound.file", played.toString());
        ActorRef monitor = SYSTEM.actorOf(Props.create(JavaAudioMonitor.class));
        TestKit drain = drainOf(monitor);
        TestKit source = sourceOf(monitor);

        // 4096 frames fill the monitor's 16 KiB buffer once
        assertEquals(1234, samples(pull(monitor, drain, source, 4096, constant(4096, 1234)))[0]);
        // The drain still receives the 1234 samples. The file holds 4096 frames × 2 channels × 2
        // bytes = 16384 bytes, and the first sample reads back big-endian, high byte first.
        byte[] bytes = Files.readAllBytes(played);
        assertEquals(16384, bytes.length);
        assertEquals(1234, (short) ((bytes[0] << 8) | (bytes[1] & 0xff)));

        monitor.tell(JavaAudioMonitor.SWITCH, ActorRef.noSender());
        assertEquals(1234, samples(pull(monitor, drain, source, 4096, constant(4096, 1234)))[0]);
        // After SWITCH the file stays at 16384 bytes although another 4096 frames pass through.
        assertEquals(16384, Files.size(played));
        SYSTEM.stop(monitor);
    }
}
