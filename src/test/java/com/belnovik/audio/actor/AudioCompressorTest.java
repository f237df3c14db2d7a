/*
 * Tests the compressor actor. A loud steady source must come out well below its level, the
 * threshold is reported to the parent and only some values are accepted, and a sidechain linked
 * under the SIDECHAIN tag decides how far the main source is turned down. Each drain pull fans out
 * to the source and, when linked, the sidechain, and one output packet comes back to the drain.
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

import com.belnovik.audio.AudioProtocol.AudioLink.AudioAttached;
import com.belnovik.audio.AudioProtocol.Flow.Packet;
import com.belnovik.audio.AudioProtocol.Flow.Pull;
import com.belnovik.audio.control.AudioControl.Microphone;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class AudioCompressorTest {

    /**
     * Constant sample value of the loud test signal.
     */
    private static final int LOUD = 20000;
    /**
     * 100 ms at 44.1 kHz, long enough for the level to settle by the last sample.
     */
    private static final int FRAMES = 4410;

    @Test
    void aLoudSourceIsCompressedAndTheThresholdCanBeSet() {
        TestKit parent = new TestKit(SYSTEM);
        ActorRef compressor = parent.childActorOf(Props.create(AudioCompressor.class));
        // On start the compressor reports its default threshold of −40 dB to its parent.
        assertEquals(-40.0, parent.expectMsgClass(Microphone.ThresholdSet.class).value);
        TestKit drain = drainOf(compressor);
        TestKit source = sourceOf(compressor);

        short[] out = samples(pull(compressor, drain, source, FRAMES, constant(FRAMES, LOUD)));
        // The last sample, after 100 ms, must be under a quarter of the input level.
        assertTrue(Math.abs(out[out.length - 1]) < LOUD / 4, "compressed to " + out[out.length - 1]);

        compressor.tell(new Microphone.SetThreshold(-20), parent.getRef());
        assertEquals(-20.0, parent.expectMsgClass(Microphone.ThresholdSet.class).value);
        compressor.tell(new Microphone.SetThreshold(3), parent.getRef());
        // 3 and NaN get no ThresholdSet within 200 ms, unlike −20 above.
        compressor.tell(new Microphone.SetThreshold(Double.NaN), parent.getRef());
        parent.expectNoMessage(Duration.ofMillis(200));
    }

    @Test
    void aSidechainKeysTheCompression() {
        ActorRef compressor = SYSTEM.actorOf(Props.create(AudioCompressor.class));
        TestKit drain = drainOf(compressor);
        TestKit source = sourceOf(compressor);
        TestKit sidechain = new TestKit(SYSTEM);
        AudioActor.attach(sidechain.getRef(), compressor, AudioCompressor.SIDECHAIN);
        sidechain.expectMsgClass(AudioAttached.class);

        short[] quietKey = pullWithKey(compressor, drain, source, sidechain, 0);
        // only the -1 dB output level
        assertEquals(17825, Math.abs(quietKey[quietKey.length - 1]), 10);
        short[] loudKey = pullWithKey(compressor, drain, source, sidechain, LOUD);
        // A loud key turns the loud source down below a quarter of its level.
        assertTrue(Math.abs(loudKey[loudKey.length - 1]) < LOUD / 4);
    }

    private static short[] pullWithKey(ActorRef compressor, TestKit drain, TestKit source, TestKit sidechain, int key) {
        drain.send(compressor, new Pull(FRAMES));
        source.expectMsgClass(Pull.class);
        // Source and sidechain are both pulled for the same round, and each must answer before the
        // packet comes out.
        sidechain.expectMsgClass(Pull.class);
        source.reply(constant(FRAMES, LOUD));
        sidechain.reply(constant(FRAMES, key));
        return samples(drain.expectMsgClass(Packet.class));
    }
}
