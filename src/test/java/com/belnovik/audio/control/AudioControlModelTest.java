/*
 * Exercises the plain state models that mirror control feedback: the track list, the clock-driven
 * sequence, the transport and the storage. Each model is fed event messages through update and
 * then queried, with no actors involved. The order of updates in each test is therefore the order
 * of state changes the model must follow.
 */
package com.belnovik.audio.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovik.audio.control.AudioControl.Sequence;
import com.belnovik.audio.control.AudioControl.TrackList;
import com.belnovik.audio.control.AudioControl.Transport;
import com.belnovik.media.Media;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AudioControlModelTest {

    private static final Media.Track TRACK = new Media.Track("t", "t.mp3", 1000, null, null);

    @Test
    void theTrackListKeepsItsOrderAndLoadWindow() {
        TrackList.Model list = new TrackList.Model();
        list.update(new TrackList.Added("a", null, "a.mp3", TrackList.Source.USER));
        list.update(new TrackList.Added("b", null, "b.mp3", TrackList.Source.USER));
        list.update(new TrackList.Added("c", "a", "a.mp3", TrackList.Source.PILOT));
        list.update(new TrackList.Added("d", "next", "d.mp3", TrackList.Source.USER));
        // Trace: a and b append. Then c with base a goes ahead of a, and d with base next lands at
        // the head, giving d, c, a, b.
        assertEquals(Arrays.asList("d", "c", "a", "b"), list.keys());
        // firstKey gives the earliest key holding the uri, here c, because c now sits before a.
        assertEquals("c", list.firstKey("a.mp3"));
        assertEquals(TrackList.Source.PILOT, list.source("c"));

        // Moving d with a null base sends it to the end, and moving b with base c puts it before
        // c: b, c, a, d.
        list.update(new TrackList.Moved("d", null));
        list.update(new TrackList.Moved("b", "c"));
        assertEquals(Arrays.asList("b", "c", "a", "d"), list.keys());
        list.update(new TrackList.Removed("c"));
        assertEquals(Arrays.asList("b", "a", "d"), list.keys());
        assertEquals("b", list.topKey());
        assertTrue(list.inUris("a.mp3") && !list.inKeys("c"));

        // The first argument acts as a window. In b, a, d, key a sits inside two entries while d
        // falls outside. The swap key current is accepted even with a window of one.
        assertTrue(list.canLoad(2, "x.mp3", "a"));
        assertFalse(list.canLoad(2, "x.mp3", "d"));
        assertFalse(list.canLoad(3, "x.mp3", null));
        assertTrue(list.canLoad(1, "x.mp3", "current"));
        assertTrue(TrackList.Model.isSwap("current") && TrackList.Model.isSwapKey("next") && !TrackList.Model.isSwap(null));
        // randomKey is expected to give a key that is not yet on the list.
        assertFalse(list.inKeys(list.randomKey()));

        assertFalse(list.autoPlay());
        list.update(new TrackList.AutoPlayFlipped(true));
        assertTrue(list.autoPlay());
    }

    @Test
    void theSequenceFollowsItsTracksOnTheClock() {
        // A one-element array lets the test move the lambda clock forward between calls.
        long[] now = {500};
        Sequence.Model sequence = new Sequence.Model(() -> now[0]);
        assertEquals(Sequence.State.IDLE, sequence.state());
        sequence.update(new Sequence.Current(TRACK, 1000));
        sequence.update(new Sequence.Next(TRACK, -1));
        now[0] = 800;
        // Current was set at position 1000 when the clock read 500, so at 800 the elapsed time is
        // 1000 + (800 − 500) = 1300. Next was set at -1 and stays -1 without advancing.
        assertEquals(1300, sequence.currentElapsed());
        assertEquals(-1, sequence.nextElapsed());
        assertEquals("t", sequence.nextKey());

        sequence.update(new Sequence.Switched(Sequence.State.FALL_SEMI_ACTIVE));
        assertTrue(sequence.falling());
        // Switching from FALL_SEMI_ACTIVE to SEMI_ACTIVE promotes the tracks: the next slot
        // empties and current keeps key t.
        sequence.update(new Sequence.Switched(Sequence.State.SEMI_ACTIVE));
        assertNull(sequence.nextTrack());
        assertEquals("t", sequence.currentKey());
        sequence.update(new Sequence.Next(TRACK, -1));
        // Lowered empties the next slot again.
        sequence.update(new Sequence.Lowered(TRACK));
        assertNull(sequence.nextTrack());
        sequence.update(new Sequence.Switched(Sequence.State.IDLE));
        assertNull(sequence.currentTrack());
    }

    @Test
    void transportAndStorageModelsFollowTheirFeedback() {
        Transport.Model transport = new Transport.Model();
        assertFalse(transport.paused());
        transport.update(new Transport.PlayFlipped(false));
        assertTrue(transport.paused());

        Media.Storage.Model storage = new Media.Storage.Model();
        // Loaded below 100 records progress. A full 100, a LoadError or a LoadAborted each drop
        // the uri, so its progress reads null.
        storage.update(new Media.Storage.Loaded("a", 40));
        storage.update(new Media.Storage.Loaded("b", 40));
        storage.update(new Media.Storage.Loaded("c", 40));
        assertEquals(40, storage.progress("a"));
        storage.update(new Media.Storage.Loaded("a", 100));
        storage.update(new Media.Storage.LoadError("b", new Exception()));
        storage.update(new Media.Storage.LoadAborted("c"));
        assertNull(storage.progress("a"));
        assertNull(storage.progress("b"));
        assertNull(storage.progress("c"));
    }
}
