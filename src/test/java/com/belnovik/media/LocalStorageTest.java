package com.belnovik.media;

import static com.belnovik.testing.AudioKit.SYSTEM;
import static org.junit.jupiter.api.Assertions.assertEquals;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.testing.Tones;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalStorageTest {

    @TempDir
    Path media;

    @Test
    void loadsTracksOfTheMediaFolder() throws Exception {
        Tones.wav(media.resolve("tone.wav").toFile(), 44100, 2, 1.5, 440);
        Files.write(media.resolve("notes.txt"), "not audio".getBytes());
        TestKit loader = new TestKit(SYSTEM);
        ActorRef storage = SYSTEM.actorOf(Props.create(LocalStorage.class, media.toFile()));

        loader.send(storage, new Media.Storage.Load("tone.wav"));
        Media.Track track = loader.expectMsgClass(Media.Track.class);
        assertEquals("tone.wav", track.key);
        assertEquals(1500, track.duration);
        assertEquals(-1, track.cuePoints.out.start);
        assertEquals(100, loader.expectMsgClass(Media.Storage.Loaded.class).progress);

        loader.send(storage, new Media.Storage.Load("missing.wav"));
        assertEquals("missing.wav", loader.expectMsgClass(Media.Storage.LoadError.class).uri);
        loader.send(storage, new Media.Storage.Load("notes.txt"));
        assertEquals("notes.txt", loader.expectMsgClass(Media.Storage.LoadError.class).uri);

        loader.send(storage, new Media.Storage.AbortLoad("tone.wav"));
        assertEquals("tone.wav", loader.expectMsgClass(Media.Storage.LoadAborted.class).uri);
    }
}
