/*
 * Checks the track list controller on its own: keys added through an attached view are listed, and
 * storage is asked to load only the uris of the first ten entries. One list is walked through
 * adds, refused adds, moves, removes, a load error and a clear. After each edit the test checks
 * which loads are started or aborted, so every step depends on the list left by the steps before
 * it.
 */
package com.belnovik.audio.control.actor;

import static com.belnovik.testing.AudioKit.SYSTEM;
import static com.belnovik.testing.AudioKit.next;
import static org.junit.jupiter.api.Assertions.assertEquals;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.audio.control.AudioControl.AudioControlLink;
import com.belnovik.audio.control.AudioControl.TrackList;
import com.belnovik.media.Media;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class TrackListControllerTest {

    private final TestKit storage = new TestKit(SYSTEM);
    private final TestKit view = new TestKit(SYSTEM);
    /**
     * Each test instance gets a fresh controller with the storage probe as its storage.
     */
    private final ActorRef controller = SYSTEM.actorOf(Props.create(TrackListController.class, storage.getRef()));

    /**
     * The storage starts the next load and reports it half done.
     */
    private void expectLoad(String uri) {
        assertEquals(uri, storage.expectMsgClass(Media.Storage.Load.class).uri);
        storage.reply(new Media.Storage.Loaded(uri, 50));
    }

    @Test
    void keepsAListAndPreloadsItsFirstTen() {
        AudioController.controlAttach(view.getRef(), controller);
        view.expectMsgClass(AudioControlLink.AudioControlAttached.class);
        // Eleven keys are added, k0 to k10. Only u0 to u9 are loaded and nothing follows within
        // 200 ms, so k10 sits outside the ten-entry window.
        for (int i = 0; i <= 10; i++) {
            view.send(controller, new TrackList.Add("k" + i, null, "u" + i, TrackList.Source.USER));
            assertEquals("k" + i, next(view, TrackList.Added.class).key);
        }
        for (int i = 0; i < 10; i++) expectLoad("u" + i);
        storage.expectNoMessage(Duration.ofMillis(200));

        // A duplicate key and an unknown base are both refused with an AddError that echoes the
        // Add.
        view.send(controller, new TrackList.Add("k0", null, "other", TrackList.Source.USER));
        assertEquals("k0", next(view, TrackList.AddError.class).add.key);
        view.send(controller, new TrackList.Add("k11", "nowhere", "u11", TrackList.Source.USER));
        assertEquals("k11", next(view, TrackList.AddError.class).add.key);

        // a uri listed past the window is loaded when another entry puts it inside
        view.send(controller, new TrackList.Add("k12", null, "u12", TrackList.Source.USER));
        // k12 is appended at the end, and k13 shares its uri u12 but goes ahead of k5. A single
        // load of u12 is expected.
        view.send(controller, new TrackList.Add("k13", "k5", "u12", TrackList.Source.USER));
        expectLoad("u12");

        // a key put at the head is within the window
        view.send(controller, new TrackList.Add("k11", "k0", "u11", TrackList.Source.USER));
        next(view, TrackList.Added.class);
        expectLoad("u11");

        // removing a key that is loading aborts its load; what the window then holds is loaded already
        view.send(controller, new TrackList.Remove("k1"));
        assertEquals("u1", storage.expectMsgClass(Media.Storage.AbortLoad.class).uri);
        assertEquals("k1", next(view, TrackList.Removed.class).key);
        storage.expectNoMessage(Duration.ofMillis(200));

        // Moving k10 with base k11 brings it inside the window, and u10 starts loading.
        view.send(controller, new TrackList.Move("k10", "k11"));
        assertEquals("k11", next(view, TrackList.Moved.class).base);
        expectLoad("u10");

        // A LoadError for u2 drops its key k2 from the list, so a later Remove of k2 fails.
        storage.reply(new Media.Storage.LoadError("u2", new Exception("gone")));
        assertEquals("k2", next(view, TrackList.Removed.class).key);
        view.send(controller, new TrackList.Remove("k2"));
        assertEquals("k2", next(view, TrackList.RemoveError.class).key);

        view.send(controller, TrackList.Clear.SINGLETON);
        // The list now begins k10, k11, k0, k3, and Clear reports removals from the head.
        for (String key : new String[]{"k10", "k11", "k0", "k3"}) {
            assertEquals(key, next(view, TrackList.Removed.class).key);
        }
    }
}
