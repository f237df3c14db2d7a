/*
 * An Akka actor that answers Load by opening, with Xuggler, the file the uri names under its root
 * folder. It reads the file's duration and replies with a Track followed by Loaded at 100. A file
 * that is missing or cannot be opened gets a LoadError instead. AbortLoad is acknowledged with
 * LoadAborted at once, since each load finishes within a single message.
 */
package com.belnovik.media;

import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IContainerFormat;

import java.io.File;
import java.io.IOException;

/**
 * Storage over a local media folder: a Load is answered with the Track of the file at that uri,
 * its duration measured from the file, and Loaded at 100, or with a LoadError.
 */
public class LocalStorage extends UntypedActor implements Media.Storage {

    private final LoggingAdapter log = Logging.getLogger(getContext().system(), this);
    private final File root;

    public LocalStorage(File root) {
        this.root = root;
    }

    @Override
    public void onReceive(Object message) {
        if (message instanceof Load) {
            onLoad((Load) message);
        } else if (message instanceof AbortLoad) {
            sender().tell(new LoadAborted(((AbortLoad) message).uri), self());
        } else {
            unhandled(message);
        }
    }

    private void onLoad(Load load) {
        String path = Util.pathOf(root, load.uri);
        IContainer container = IContainer.make();
        if (!new File(path).isFile() || container.open(path, IContainer.Type.READ, IContainerFormat.make()) < 0) {
            log.warning("Cannot load [{}].", load.uri);
            sender().tell(new LoadError(load.uri, new IOException("Cannot read " + load.uri)), self());
            return;
        }
        // Xuggler reports duration in microseconds; dividing by 1000 gives the milliseconds Track
        // expects, e.g. 180000000 becomes 180000.
        long duration = container.getDuration() / 1000;
        container.close();
        Media.CuePoints cuePoints = new Media.CuePoints(Media.CuePoint.UNSET, Media.CuePoint.UNSET);
        // The uri serves as both key and uri; Track turns the null parameters into an empty map.
        sender().tell(new Media.Track(load.uri, load.uri, duration, cuePoints, null), self());
        sender().tell(new Loaded(load.uri, 100), self());
    }
}
