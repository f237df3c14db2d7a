/*
 * Tests gain stages that sit between a drain and a source: the fader actor, the transport actor,
 * and the plain Transport object. Each pull goes through the stage to the source probe, and the
 * scaled samples come back to the drain, so gain shows up as sample values against a constant
 * input of 1000. The actor tests also check the PlayFlipped and GainSet feedback that the
 * transport sends its parent.
 */
package com.belnovik.audio.control.actor;

import static com.belnovik.testing.AudioKit.SYSTEM;
import static com.belnovik.testing.AudioKit.constant;
import static com.belnovik.testing.AudioKit.drainOf;
import static com.belnovik.testing.AudioKit.pull;
import static com.belnovik.testing.AudioKit.samples;
import static com.belnovik.testing.AudioKit.sourceOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.audio.AudioProtocol.Flow.Packet;
import com.belnovik.audio.AudioProtocol.Flow.Pull;
import com.belnovik.audio.Fader;
import com.belnovik.audio.Transport;
import com.belnovik.audio.control.AudioControl;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class FaderTransportTest {

    @Test
    void theFaderRampsToItsTargetAndResets() {
        ActorRef fader = SYSTEM.actorOf(Props.create(AudioFader.class, Fader.State.ZERO));
        TestKit drain = drainOf(fader);
        TestKit source = sourceOf(fader);
        // A fader starting at ZERO returns a silent packet even though the source supplies 1000s.
        assertTrue(pull(fader, drain, source, 10, constant(10, 1000)).silence);

        fader.tell(new AudioFader.FadeIn(1), ActorRef.noSender());
        // After FadeIn the output starts near zero and reaches the full 1000 by the last of these
        // 100 frames.
        short[] ramp = samples(pull(fader, drain, source, 100, constant(100, 1000)));
        assertTrue(ramp[0] > 0 && ramp[0] < 100, "starts low: " + ramp[0]);
        assertEquals(1000, ramp[ramp.length - 1]);

        fader.tell(new AudioFader.Fade(0, 0.5), ActorRef.noSender());
        // A Fade with 0 first and 0.5 as the target gives 1000 × 0.5 = 500 on the very next frame.
        assertEquals(500, samples(pull(fader, drain, source, 1, constant(1, 1000)))[0]);
        fader.tell(AudioFader.Reset.ZERO, ActorRef.noSender());
        assertTrue(pull(fader, drain, source, 1, constant(1, 1000)).silence);
    }

    @Test
    void theTransportPausesAfterItsFadeAndClampsTheGain() {
        TestKit parent = new TestKit(SYSTEM);
        ActorRef transport = parent.childActorOf(Props.create(AudioTransport.class, true));
        // On start the actor reports playing on and a gain of 1.0 to its parent before anything
        // else.
        assertTrue(parent.expectMsgClass(AudioControl.Transport.PlayFlipped.class).on);
        assertEquals(1.0, parent.expectMsgClass(AudioControl.Transport.GainSet.class).value);
        TestKit drain = drainOf(transport);
        TestKit source = sourceOf(transport);

        transport.tell(new AudioControl.Transport.SetGain(1.5, null), parent.getRef());
        transport.tell(new AudioControl.Transport.SetGain(-0.2, null), parent.getRef());
        // The first GainSet seen after these two requests is 0.0. The -0.2 is clamped to zero, and
        // the 1.5 brings no report ahead of it.
        assertEquals(0.0, parent.expectMsgClass(AudioControl.Transport.GainSet.class).value);
        transport.tell(new AudioControl.Transport.SetGain(0.5, null), parent.getRef());
        assertEquals(0.5, parent.expectMsgClass(AudioControl.Transport.GainSet.class).value);

        // The plain FlipPlay stops by fading out. No PlayFlipped arrives within 100 ms because the
        // report waits for audio to carry the fade to its end.
        transport.tell(new AudioControl.Transport.FlipPlay(), parent.getRef());
        // a stop asked for again during the fade keeps stopping
        transport.tell(new AudioControl.Transport.FlipPlay(false, null), parent.getRef());
        parent.expectNoMessage(Duration.ofMillis(100));
        // 50 ms of audio end the fade out
        pull(transport, drain, source, 2205, constant(2205, 1000));
        assertFalse(parent.expectMsgClass(AudioControl.Transport.PlayFlipped.class).on);
        // Once stopped, a pull is answered with silence and nothing is pulled from the source.
        drain.send(transport, new Pull(10));
        assertTrue(drain.expectMsgClass(Packet.class).silence);
        source.expectNoMessage(Duration.ofMillis(100));

        transport.tell(new AudioControl.Transport.FlipPlay(true, null), parent.getRef());
        assertTrue(parent.expectMsgClass(AudioControl.Transport.PlayFlipped.class).on);
        pull(transport, drain, source, 2205, constant(2205, 1000));
        // After playing again and 50 ms of fade in, the output is 1000 × 0.5 = 500, the gain set
        // before the stop.
        assertEquals(500, samples(pull(transport, drain, source, 1, constant(1, 1000)))[0]);
    }

    @Test
    void thePlainTransportReturnsToItsGainWhenPlayedAgain() {
        // The transport starts at full gain and playing. It fades to 0.5, stops, and then receives
        // a fade to 0.25 while stopped. gain() still reads 0.5, yet playing again settles on 0.25,
        // so the final sample is 1000 × 0.25 = 250.
        Transport transport = new Transport(Fader.State.ONE, true);
        transport.fade(0.5, 0);
        assertFalse(transport.flipPlay(null));
        transport.fade(0.25, 0);
        assertEquals(0.5, transport.gain(), 0.01);
        assertTrue(transport.flipPlay(true));
        short[] frame = {1000, 1000};
        for (int i = 0; i < 2205; i++) {
            // The sample is reset before each call because process scales the frame in place,
            // which would otherwise compound the gain.
            frame[0] = 1000;
            transport.process(frame);
        }
        assertEquals(250, frame[0]);
    }
}
