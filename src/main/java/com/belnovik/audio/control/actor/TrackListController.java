/*
 * Manages a keyed, ordered track list for views and keeps the media for its first entries loaded
 * through a storage actor. Views send Add, Move, Remove and Clear acts. Each is checked against
 * the list, and errors go back to all views as error feedback. Successful changes update the
 * Scene, are broadcast, and may send Load or AbortLoad to storage. Storage feedback updates a
 * second scene that tracks load progress, and a LoadError removes every entry with that uri.
 * Tracks sent back by storage are kept in `loaded` by uri only while some entry still uses that
 * uri.
 */
package com.belnovik.audio.control.actor;

import akka.actor.ActorRef;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.audio.control.AudioControl;
import com.belnovik.media.Media;
import com.belnovik.protocol.Protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrackListController extends AudioController implements AudioControl.TrackList {

    protected final LoggingAdapter log = Logging.getLogger(context().system(), this);

    /**
     * The list state: keys in order with their uris and sources. It is also used to check acts and
     * is replayed to new views.
     */
    protected final Scene scene = new Scene();
    /**
     * Tracks load progress reported by storage; a non-null progress for a uri means a load for it
     * is under way.
     */
    protected final TrackListStorageScene storageScene = new TrackListStorageScene();

    private final ActorRef storage;
    /**
     * Received tracks by uri. Entries are dropped when the last key using that uri is removed.
     */
    private final HashMap<String, Media.Track> loaded = new HashMap<>();

    public TrackListController(ActorRef storage) {
        this.storage = storage;
    }

    @Override
    protected void onMessage(Protocol.Message message) {
        if (message instanceof Media.Track) {
            onTrack((Media.Track) message);
        } else {
            super.onMessage(message);
        }
    }

    protected void onTrack(Media.Track track) {
        log.debug("Received track: [{}]", track.uri);
        // A track that arrives after every key with its uri was removed is discarded rather than
        // stored.
        if (!scene.inUris(track.uri)) {
            return;
        }
        loaded.put(track.uri, track);
    }

    @Override
    protected void projectScene(ActorRef view) {
        // Storage state is replayed before the list itself.
        storageScene.project(view);
        scene.project(view);
    }

    @Override
    protected void onAct(TrackList act) {
        if (act instanceof Add) {
            onAdd((Add) act);
        } else if (act instanceof Move) {
            onMove((Move) act);
        } else if (act instanceof Remove) {
            onRemove((Remove) act);
        } else if (Clear.SINGLETON.equals(act)) {
            onClear();
        } else {
            unhandled(act);
        }
    }

    protected void onAdd(Add add) {
        // Malformed acts are only logged. Views get no error feedback for them.
        if (add.key == null || add.uri == null) {
            log.error("Key or uri is null.");
            return;
        }
        if (scene.inKeys(add.key)) {
            log.warning("Add[{}, {}, {}]: key exists.", add.key, add.base, add.uri);
            respond(new AddError(new Exception("Key exists."), add));
            return;
        }
        if (add.base != null && !scene.inKeys(add.base)) {
            log.warning("Add[{}, {}, {}]: base absent.", add.key, add.base, add.uri);
            respond(new AddError(new Exception("Base absent."), add));
            return;
        }
        add(add.key, add.base, add.uri, add.source);
    }

    protected void onMove(Move move) {
        if (move.key == null) {
            log.error("Key is null.");
            return;
        }
        // Moving a key relative to itself is a no-op and produces no Moved.
        if (move.key.equals(move.base)) {
            return;
        }
        if (!scene.inKeys(move.key)) {
            log.warning("Move[{}, {}]: key absent.", move.key, move.base);
            respond(new MoveError(new Exception("Key absent."), move));
            return;
        }
        if (move.base != null && !scene.inKeys(move.base)) {
            log.warning("Move[{}, {}]: base absent.", move.key, move.base);
            respond(new MoveError(new Exception("Base absent."), move));
            return;
        }
        move(move.key, move.base);
    }

    protected void onRemove(Remove remove) {
        if (remove.key == null) {
            log.error("Key is null.");
            return;
        }
        if (!scene.inKeys(remove.key)) {
            log.warning("Remove[{}]: absent.", remove.key);
            respond(new RemoveError(new Exception("Absent."), remove.key));
            return;
        }

        // The uri is read before removal because the key is gone afterwards. Media is released
        // only when no other key still uses the uri: a load in progress is aborted, otherwise the
        // stored track is dropped. If two keys share a uri, removing one keeps the media.
        final String uri = scene.uri(remove.key);
        remove(remove.key);
        if (!scene.inUris(uri)) {
            if (storageScene.progress(uri) != null) {
                storage.tell(new Media.Storage.AbortLoad(uri), self());
            } else {
                loaded.remove(uri);
            }
        }
    }

    protected void onClear() {
        // The keys are copied first because each onRemove changes the list being walked.
        final List<String> keys = new ArrayList<>(scene.keys());
        for (String key : keys) {
            onRemove(new Remove(key));
        }
    }

    protected void add(String key, String base, String uri, TrackList.Source source) {
        // canLoad decides from the base position and the threshold; load() skips a uri already
        // loaded or loading.
        if (scene.canLoad(loadThreshold(), uri, base)) {
            // The load decision is made against the list before the new entry is added.
            load(uri);
        }
        final Added added = new Added(key, base, uri, source);
        scene.update(added);
        respond(added);
    }

    protected void move(String key, String base) {
        final String uri = scene.uri(key);
        if (scene.canLoad(loadThreshold(), uri, base)) {
            load(uri);
        }
        final Moved moved = new Moved(key, base);
        scene.update(moved);
        respond(moved);
    }

    protected void remove(String key) {
        final Removed removed = new Removed(key);
        scene.update(removed);
        respond(removed);
        // Removing an entry can move a later one into the first loadThreshold() positions, so
        // loads are topped up.
        updateLoad();
    }

    protected void load(String uri) {
        // A uri is loaded or requested at most once at a time; duplicates and repeated calls send
        // nothing.
        if (loaded.containsKey(uri) || storageScene.progress(uri) != null) {
            return;
        }
        storage.tell(new Media.Storage.Load(uri), self());
    }

    protected void updateLoad() {
        // Requests loads for the first loadThreshold() entries in list order. With 15 keys and a
        // threshold of 10, positions 0 to 9 are requested.
        for (int i = 0; i < scene.keys().size(); i++) {
            final String uri = scene.uri(scene.keys().get(i));
            if (i >= loadThreshold()) {
                break;
            }
            load(uri);
        }
    }

    @Override
    protected void onFeedback(Protocol.Feedback feedback) {
        // After the base dispatch, the same feedback is sent to all views, so storage events reach
        // views as well as storageScene.
        super.onFeedback(feedback);
        respond(feedback);
    }

    @Override
    protected void onFeedback(Media.Storage feedback) {
        // This arrives by way of onFeedback(Protocol.Feedback), so the cast to Feedback always
        // holds.
        storageScene.update((Protocol.Feedback) feedback);
    }

    protected int loadThreshold() {
        // Subclasses may override this; it sets how many leading entries are kept loaded.
        return 10;
    }

    protected class Scene extends TrackList.Model implements AudioController.Scene {

        @Override
        public void project(ActorRef view) {
            // The two flip states go first, then every key is replayed as an Added with a null
            // base.
            if (autoPlayFlipped != null) {
                view.tell(autoPlayFlipped, TrackListController.this.self());
            }
            if (pilotFlipped != null) {
                view.tell(pilotFlipped, TrackListController.this.self());
            }
            keys.forEach(k ->
                    view.tell(new TrackList.Added(k, null, uris.get(k), sources.get(k)),
                            TrackListController.this.self()));
        }

    }

    protected class TrackListStorageScene extends StorageScene {

        @Override
        public void update(Protocol.Feedback feedback) {
            // A failed load removes every entry with that uri before the error is recorded. Each
            // removal is broadcast and tops up the loads.
            if (feedback instanceof Media.Storage.LoadError) {
                onLoadError((Media.Storage.LoadError) feedback);
            }
            super.update(feedback);
        }

        public void onLoadError(Media.Storage.LoadError error) {
            // The matching keys are collected before removal, because remove() changes the list
            // this loop walks.
            final Set<String> keys = new HashSet<>();
            for (String key : scene.keys()) {
                if (error.uri.equals(scene.uri(key))) {
                    keys.add(key);
                }
            }
            keys.forEach(TrackListController.this::remove);
        }

    }

}
