/*
 * Runs the playlist actor end to end, with a probe as storage, a probe as view, and a decoder over
 * tone files written to a temporary folder. Keys added through the view are loaded via the storage
 * probe, which serve answers with a track and a finished load. The playlist then takes tracks off
 * the list into its sequencer and reports Current, Next and Switched to the view as pulls through
 * the drain advance the audio. Tests read the view's reports in arrival order.
 */
package com.belnovik.audio.control.actor;

import static com.belnovik.testing.AudioKit.SYSTEM;
import static com.belnovik.testing.AudioKit.drainOf;
import static com.belnovik.testing.AudioKit.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.audio.AudioProtocol.Flow.Packet;
import com.belnovik.audio.AudioProtocol.Flow.Pull;
import com.belnovik.audio.actor.AudioDecoder;
import com.belnovik.audio.control.AudioControl.AudioControlLink;
import com.belnovik.audio.control.AudioControl.Sequence;
import com.belnovik.audio.control.AudioControl.TrackList;
import com.belnovik.media.Media;
import com.belnovik.testing.Tones;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaylistSequencerTest {

    /**
     * Both cue points are unset; every served track carries these.
     */
    private static final Media.CuePoints UNSET = new Media.CuePoints(Media.CuePoint.UNSET, Media.CuePoint.UNSET);

    @TempDir
    Path media;

    private final TestKit storage = new TestKit(SYSTEM);
    private final TestKit view = new TestKit(SYSTEM);
    private ActorRef playlist;
    private TestKit drain;

    @BeforeEach
    void start() throws Exception {
        for (String name : new String[]{"a", "b", "c"}) {
            Tones.wav(media.resolve(name + ".wav").toFile(), 44100, 2, 1, 440);
        }
        playlist = SYSTEM.actorOf(Props.create(PlaylistSequencer.class, storage.getRef(),
                Props.create(AudioDecoder.class, media.toFile())));
        // The fall comes 200 ms before a track ends and transitions last 100 ms, so a 1000 ms
        // track hands over after about 800 ms of pulls.
        playlist.tell(new TrackSequencer.CrossFadeOptions(200, 100), ActorRef.noSender());
        AudioController.controlAttach(view.getRef(), playlist);
        // The view is attached and confirmed before any add, so it receives the list and sequence
        // feedback from the start.
        view.expectMsgClass(AudioControlLink.AudioControlAttached.class);
        drain = drainOf(playlist);
    }

    private void add(String key, String base, String uri) {
        view.send(playlist, new TrackList.Add(key, base, uri, TrackList.Source.USER));
    }

    /**
     * The storage answers the next load with the track of that uri.
     */
    private void serve(String uri) {
        assertEquals(uri, storage.expectMsgClass(Media.Storage.Load.class).uri);
        // The track and the finished Loaded both go back to the playlist as replies to its Load,
        // the track first.
        storage.reply(new Media.Track(uri, uri, 1000, UNSET, null));
        storage.reply(new Media.Storage.Loaded(uri, 100));
    }

    private void play(int steps) {
        for (int i = 0; i < steps; i++) {
            // 4410 frames are 100 ms at 44100 Hz, so play(10) covers one second of audio.
            drain.send(playlist, new Pull(4410));
            drain.expectMsgClass(Packet.class);
        }
    }

    private void switchedTo(Sequence.State state) {
        // Switched reports are read until the wanted state arrives, dropping the states passed on
        // the way.
        while (next(view, Sequence.Switched.class).state != state) {
            // earlier switches
        }
    }

    private String current() {
        return next(view, Sequence.Current.class).track.key;
    }

    /**
     * Waits for the key to become current; reports of the track before come first.
     */
    private void currentBecomes(String key, String before) {
        String current;
        while (!key.equals(current = current())) assertEquals(before, current);
    }

    @Test
    void playsItsTracksInOrder() {
        add("one", null, "a.wav");
        add("two", null, "b.wav");
        serve("a.wav");
        serve("b.wav");
        // Once both loads finish, one leaves the list to become current and two is raised as the
        // next track.
        assertEquals("one", next(view, TrackList.Removed.class).key);
        assertEquals("one", current());
        assertEquals("two", next(view, Sequence.Next.class).track.key);
        // Ten 100 ms pulls cover one's 1000 ms, so two becomes current.
        play(10);
        currentBecomes("two", "one");
    }

    @Test
    void theListIsEditedWhileItsTracksLoad() {
        add("one", null, "a.wav");
        add("two", null, "b.wav");
        add("three", null, "c.wav");
        for (String uri : new String[]{"a.wav", "b.wav", "c.wav"}) {
            assertEquals(uri, storage.expectMsgClass(Media.Storage.Load.class).uri);
        }
        // Moving three with base one places it ahead of one. Moving an unknown key and adding a
        // duplicate key each produce an error that echoes the request.
        view.send(playlist, new TrackList.Move("three", "one"));
        assertEquals("one", next(view, TrackList.Moved.class).base);
        view.send(playlist, new TrackList.Move("four", null));
        assertEquals("four", next(view, TrackList.MoveError.class).move.key);
        view.send(playlist, new TrackList.Add("one", null, "a.wav", TrackList.Source.USER));
        assertEquals("one", next(view, TrackList.AddError.class).add.key);

        view.send(playlist, new TrackList.Remove("two"));
        assertEquals("two", next(view, TrackList.Removed.class).key);
        // Removing two while its load is still open aborts that load in storage. Removing it a
        // second time is an error.
        assertEquals("b.wav", storage.expectMsgClass(Media.Storage.AbortLoad.class).uri);
        view.send(playlist, new TrackList.Remove("two"));
        assertEquals("two", next(view, TrackList.RemoveError.class).key);

        view.send(playlist, TrackList.Clear.SINGLETON);
        // Clear removes the remaining keys from the head, three first because of the earlier move.
        assertEquals("three", next(view, TrackList.Removed.class).key);
        assertEquals("one", next(view, TrackList.Removed.class).key);
    }

    @Test
    void aSwapOfTheCurrentTrackPlaysAtOnce() {
        add("one", null, "a.wav");
        serve("a.wav");
        assertEquals("one", current());
        // The playlist swaps the current track at once only when it has seen the sequencer SEMI_ACTIVE.
        switchedTo(Sequence.State.SEMI_ACTIVE);
        // A base of current asks for the playing track to be replaced.
        add("swap", "current", "c.wav");
        // feeding blocked and allowed again while the swapped track loads waits for it
        playlist.tell(PlaylistSequencer.CANNOT_FEED, ActorRef.noSender());
        playlist.tell(PlaylistSequencer.CAN_FEED, ActorRef.noSender());
        serve("c.wav");
        // Three pulls of 100 ms start the swap's crossfade, shown by FALL_SEMI_ACTIVE, before swap
        // is reported current.
        play(3);
        switchedTo(Sequence.State.FALL_SEMI_ACTIVE);
        currentBecomes("swap", "one");
    }

    @Test
    void withoutAutoPlayTheNextTrackGoesBackOnTheList() {
        add("one", null, "a.wav");
        add("two", null, "b.wav");
        serve("a.wav");
        serve("b.wav");
        next(view, Sequence.Next.class);
        // Turning auto play off after two was raised puts it back on the list, reported as an
        // Added with its uri b.wav.
        view.send(playlist, new TrackList.FlipAutoPlay());
        assertFalse(next(view, TrackList.AutoPlayFlipped.class).autoPlay);
        TrackList.Added back = next(view, TrackList.Added.class);
        assertEquals("b.wav", back.uri);
        // Twelve pulls, or 1.2 s, run past one's end with nothing next, so the sequencer reaches
        // IDLE.
        play(12);
        switchedTo(Sequence.State.IDLE);
    }

    @Test
    void aTrackThatCannotBeDecodedIsPassedOver() {
        // missing.wav has no file in the folder. broken is still reported current, then passed
        // over to two within three pulls.
        add("broken", null, "missing.wav");
        add("two", null, "b.wav");
        serve("missing.wav");
        serve("b.wav");
        assertEquals("broken", current());
        play(3);
        currentBecomes("two", "broken");
    }

    @Test
    void thePilotIsFlippedThroughItsView() {
        TestKit pilot = new TestKit(SYSTEM);
        // The pilot attaches under the PILOT role. A FlipPilot from the view is forwarded to it,
        // and its PilotFlipped answer is relayed back to the view.
        AudioController.controlAttach(pilot.getRef(), playlist, PlaylistSequencer.PILOT);
        pilot.expectMsgClass(AudioControlLink.AudioControlAttached.class);
        view.send(playlist, new TrackList.FlipPilot());
        next(pilot, TrackList.FlipPilot.class);
        pilot.reply(new TrackList.PilotFlipped(true));
        assertTrue(next(view, TrackList.PilotFlipped.class).on);
    }
}
