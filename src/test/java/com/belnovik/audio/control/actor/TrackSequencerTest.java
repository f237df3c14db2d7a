/*
 * Tests the sequencer actor, which plays raised tracks through a decoder while holding a current
 * and a next track, and crossfades between them as audio is pulled. Its parent probe receives the
 * reports: Current and Next positions, Switched states, errors and rejections. The state goes from
 * IDLE to SEMI_ACTIVE with one track and to ACTIVE with two, and passes through FALL states during
 * a crossfade. Whether a Raise, Lower, Fall or Seek is accepted depends on the state at that
 * moment.
 */
package com.belnovik.audio.control.actor;

import static com.belnovik.testing.AudioKit.SYSTEM;
import static com.belnovik.testing.AudioKit.bytes;
import static com.belnovik.testing.AudioKit.drainOf;
import static com.belnovik.testing.AudioKit.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.audio.AudioProtocol.Flow.Packet;
import com.belnovik.audio.AudioProtocol.Flow.Pull;
import com.belnovik.audio.actor.AudioDecoder;
import com.belnovik.audio.control.AudioControl.Sequence;
import com.belnovik.media.Media;
import com.belnovik.testing.Tones;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackSequencerTest {

    private static final Media.CuePoints UNSET = new Media.CuePoints(Media.CuePoint.UNSET, Media.CuePoint.UNSET);

    @TempDir
    Path media;

    private final TestKit parent = new TestKit(SYSTEM);
    private ActorRef sequencer;
    private TestKit drain;
    private Media.Track a;
    private Media.Track b;

    @BeforeEach
    void start() throws Exception {
        Tones.wav(media.resolve("a.wav").toFile(), 44100, 2, 1, 440);
        Tones.wav(media.resolve("b.wav").toFile(), 44100, 2, 1, 660);
        a = new Media.Track("a", "a.wav", 1000, UNSET, null);
        // b comes without cue points
        b = new Media.Track("b", "b.wav", 1000, null, null);
        sequencer = parent.childActorOf(Props.create(TrackSequencer.class, Props.create(AudioDecoder.class, media.toFile())));
        // The sequencer announces IDLE to its parent as soon as it starts.
        assertEquals(Sequence.State.IDLE, parent.expectMsgClass(Sequence.Switched.class).state);
        drain = drainOf(sequencer);
        // the fall 200 ms before the end, transitions of 100 ms
        sequencer.tell(new TrackSequencer.CrossFadeOptions(200, 100), ActorRef.noSender());
    }

    /**
     * Pulls steps of 100 ms of audio; gives the level of the last.
     */
    private double play(int steps) {
        double rms = 0;
        for (int i = 0; i < steps; i++) {
            drain.send(sequencer, new Pull(4410));
            // Only the level of the last packet is kept, so the result describes the final 100 ms.
            rms = Tones.rms(bytes(drain.expectMsgClass(Packet.class)));
        }
        return rms;
    }

    private void expectSwitched(Sequence.State state) {
        assertEquals(state, next(parent, Sequence.Switched.class).state);
    }

    @Test
    void raisedTracksPlayCrossfadedOneAfterTheOther() {
        parent.send(sequencer, new Sequence.Raise(a));
        // A first Raise becomes current at position 0 and the state turns SEMI_ACTIVE. A second
        // Raise becomes next at position -1 and the state turns ACTIVE.
        assertEquals(0, parent.expectMsgClass(Sequence.Current.class).position);
        expectSwitched(Sequence.State.SEMI_ACTIVE);
        parent.send(sequencer, new Sequence.Raise(b));
        assertEquals(-1, parent.expectMsgClass(Sequence.Next.class).position);
        expectSwitched(Sequence.State.ACTIVE);

        assertTrue(play(5) > 1000, "a plays");
        // Ten pulls cover 1000 ms and pass a's fall point at 800 ms. b is then reported current
        // near position 100, within 10 ms.
        play(5);
        expectSwitched(Sequence.State.FALL_SEMI_ACTIVE);
        Sequence.Current current = next(parent, Sequence.Current.class);
        assertSame(b, current.track);
        assertEquals(100, current.position, 10);
        expectSwitched(Sequence.State.SEMI_ACTIVE);

        assertTrue(play(5) > 1000, "b plays");
        play(5);
        // With nothing next, b's fall leads through FALL_IDLE to IDLE, and a further pull is
        // silent.
        expectSwitched(Sequence.State.FALL_IDLE);
        expectSwitched(Sequence.State.IDLE);
        assertEquals(0, play(1), 1);
    }

    @Test
    void eachTrackFadesOverItsOwnTransitions() throws Exception {
        Tones.wav(media.resolve("long.wav").toFile(), 44100, 2, 2, 660);
        Media.Track slow = new Media.Track("slow", "long.wav", 2000,
                new Media.CuePoints(new Media.CuePoint(0, 500), new Media.CuePoint(1000, 500)), null);
        parent.send(sequencer, new Sequence.Raise(a));
        parent.send(sequencer, new Sequence.Raise(slow));
        // a falls at 800 ms; slow, then at 1000 ms into it, fade over 500 ms, not a's 100 ms
        play(10);
        // Twelve pulls end at 1.2 s, about 400 ms after the fall at 800 ms. That is short of
        // slow's 500 ms fade in, so the level stays below 3000.
        assertTrue(play(2) < 3000, "slow is still fading in");
        play(8);
        // Twenty-two pulls end at 2.2 s. slow is then 1400 ms in, past its cue out at 1000 ms but
        // inside its 500 ms fade out.
        assertTrue(play(2) > 3000, "slow is still fading out");
    }

    @Test
    void actsOutOfTheirStateAreRefused() {
        // A track whose first cue point, 900, lies after its second, 100, is refused with a
        // RaiseError that echoes the Raise.
        parent.send(sequencer, new Sequence.Raise(new Media.Track("bad", "a.wav", 1000,
                new Media.CuePoints(new Media.CuePoint(900, -1), new Media.CuePoint(100, -1)), null)));
        assertEquals("bad", parent.expectMsgClass(Sequence.RaiseError.class).raise.track.key);

        parent.send(sequencer, new Sequence.Raise(a));
        parent.expectMsgClass(Sequence.Current.class);
        expectSwitched(Sequence.State.SEMI_ACTIVE);
        // Lower is rejected while there is only a current track. With a next track, Lower removes
        // it, reports it as Lowered, and returns the state to SEMI_ACTIVE.
        parent.send(sequencer, Sequence.Lower.SINGLETON);
        assertSame(Sequence.Lower.SINGLETON, parent.expectMsgClass(Sequence.Rejected.class).act);

        parent.send(sequencer, new Sequence.Raise(b));
        parent.expectMsgClass(Sequence.Next.class);
        expectSwitched(Sequence.State.ACTIVE);
        parent.send(sequencer, Sequence.Lower.SINGLETON);
        expectSwitched(Sequence.State.SEMI_ACTIVE);
        assertSame(b, parent.expectMsgClass(Sequence.Lowered.class).track);

        parent.send(sequencer, new Sequence.Seek("current", 500));
        // The Seek shows up once audio is pulled, so one pull is made before waiting for a Current
        // at 500.
        play(1);
        Sequence.Current sought;
        while ((sought = next(parent, Sequence.Current.class)).position != 500) {
            assertEquals(0, sought.position, "only the load's own seek to the cue in comes first");
        }

        parent.send(sequencer, new Sequence.Raise(b));
        parent.expectMsgClass(Sequence.Next.class);
        expectSwitched(Sequence.State.ACTIVE);
        // A Fall starts the crossfade at once. A Raise sent during FALL_SEMI_ACTIVE is handed back
        // to the parent as the same object.
        parent.send(sequencer, Sequence.Fall.SINGLETON);
        expectSwitched(Sequence.State.FALL_SEMI_ACTIVE);
        Sequence.Raise third = new Sequence.Raise(a);
        parent.send(sequencer, third);
        assertSame(third, next(parent, Sequence.Raise.class));
    }
}
