/*
 * Keeps an ordered track list, loads each track's media through a storage actor, and feeds loaded
 * tracks one at a time to a child sequencer actor. The sequencer's output flows into a child
 * transport actor, whose output returns here. Transport acts go to the transport, Sequence acts go
 * to the sequencer, and TrackList acts edit the list locally. Feedback updates the transport,
 * sequence, storage and list scenes, which are then projected to views. The list, the loaded map,
 * the loading set, the pending swap and the canFeed/feedPending flags are shared by every handler.
 * Sequencer state switches, track arrivals, load aborts and CAN_FEED all retry a feed that is
 * still pending.
 */
package com.belnovik.audio.control.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.AudioTimeUnit;
import com.belnovik.audio.actor.AudioDecoder;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.media.Media;
import com.belnovik.protocol.Protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlaylistSequencer extends AudioController implements AudioControl.PlaylistSequence {
    public static final String DEFAULT = "defaultPlaylist";
    public static final String PILOT = "pilot";

    /**
     * Plain string messages that allow or block feeding; while blocked, a feed request stays
     * pending and runs again on CAN_FEED.
     */
    public static final String CAN_FEED = "can_feed";
    public static final String CANNOT_FEED = "cannot_feed";

    protected final LoggingAdapter log = Logging.getLogger(context().system(), this);

    private final ActorRef transport;
    private final ActorRef sequencer;
    private final ActorRef storage;

    /**
     * Ticked by onPacket only while the transport is not paused; the sequence scene reads time
     * from this same clock.
     */
    protected final AudioProtocol.AudioClock clock = AudioTimeUnit.clock();
    protected final TransportScene transportScene = new TransportScene();
    protected final PlaylistSequenceScene sequenceScene = new PlaylistSequenceScene(clock);
    /**
     * Both scenes come from overridable factories during field initialization, so an override runs
     * before any subclass field is assigned and must not depend on one.
     */
    private final PlaylistStorageScene storageScene = createStorageScene();
    protected final Scene scene = createScene();

    /**
     * Both collections are keyed by uri, not list key, so several list entries with the same uri
     * share one load and one cached track.
     */
    private final HashMap<String, Media.Track> loaded = new HashMap<>();
    private final Set<String> loading = new HashSet<>();

    private final SwapState swap = new SwapState();

    /**
     * Both start true, so with auto play on the first track to finish loading is fed at once.
     */
    private boolean canFeed = true;
    private boolean feedPending = true;

    private ActorRef pilot;

    /**
     * Source of the track fed while the sequencer was SEMI_ACTIVE or ACTIVE; on a switch to
     * SEMI_ACTIVE it moves to prevSequencerSource, which tags tracks re-queued after that switch.
     */
    protected TrackList.Source sequencerSource;
    private TrackList.Source prevSequencerSource;

    public PlaylistSequencer(ActorRef storage) {
        this(storage, Props.create(AudioDecoder.class));
    }

    /**
     * Wiring order sets the audio path: sequencer output into the transport, then transport output
     * back into this actor.
     */
    public PlaylistSequencer(ActorRef storage, Props deckProps) {
        this.storage = storage;

        final Props sequencerProps = Props.create(TrackSequencer.class, deckProps);

        sequencer = context().actorOf(sequencerProps, "sequencer");
        transport = context().actorOf(Props.create(AudioTransport.class, true), "transport");
        attach(sequencer, transport);
        attach(transport, self());

        // Auto play starts on, and this call also responds with an AutoPlayFlipped for listeners.
        scene.flipAutoPlay(true);
    }

    protected Scene createScene() {
        return new Scene();
    }

    protected PlaylistStorageScene createStorageScene() {
        return new PlaylistStorageScene();
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (CAN_FEED.equals(message)) {
            setCanFeed(true);
        } else if (CANNOT_FEED.equals(message)) {
            setCanFeed(false);
        } else if (message instanceof TrackSequencer.CrossFadeOptions) {
            onCrossFadeOptions((TrackSequencer.CrossFadeOptions) message);
        } else super.onReceive(message);
    }

    @Override
    public void postStop() throws Exception {
        dumpState();
    }

    protected void setCanFeed(boolean canFeed) {
        this.canFeed = canFeed;

        // A feed that was requested while feeding was blocked runs as soon as feeding is allowed
        // again.
        if (canFeed && feedPending) feedSequencer();
    }

    private void onCrossFadeOptions(TrackSequencer.CrossFadeOptions options) {
        sequencer.tell(options, self());
    }

    @Override
    protected void onMessage(Protocol.Message message) {
        if (message instanceof Media.Track) onTrack((Media.Track) message);
        else super.onMessage(message);
    }

    @Override
    protected void onAttach(AudioControlLink.AudioControlAttach attach) {
        super.onAttach(attach);

        // Only the sender of an attach tagged as pilot receives later FlipPilot acts.
        if (PILOT.equals(attach.tag)) pilot = sender();
    }

    @Override
    protected void onPacket(Flow.Packet packet) {
        // Scene time freezes while paused, but the packet is still emitted either way.
        if (!transportScene.paused()) clock.tick(packet);


        emit(packet);
    }

    @Override
    protected void projectScene(ActorRef view) {
        transportScene.project(view);
        sequenceScene.project(view);
        storageScene.project(view);
        scene.project(view);
    }

    @Override
    protected void onAct(Transport act) {
        transport.tell(act, self());
    }

    @Override
    protected void onAct(Sequence act) {
        // fallSent lets feedSequencer feed once even with auto play off.
        if (act instanceof Sequence.Fall) {
            sequenceScene.fallSent = true;

            if (!scene.autoPlay()) {
                // Read before onFeed, so it reflects the state at the moment the Fall arrived.
                final boolean ignoreFall = Sequence.State.IDLE.equals(sequenceScene.state());

                // Without auto play a track is raised here on demand, except during
                // FALL_SEMI_ACTIVE, where the sequencer is already mid-transition.
                if (!Sequence.State.FALL_SEMI_ACTIVE.equals(sequenceScene.state())) onFeed();

                // From IDLE the raise itself is the requested action, so the Fall is dropped and
                // the flag reset.
                if (ignoreFall) {
                    sequenceScene.fallSent = false;

                    return;
                }
            }

            // While paused and not already falling, the Fall is told here and again below, so the
            // sequencer receives it twice.
            if (transportScene.paused() && !sequenceScene.falling()) {
                sequencer.tell(act, self());
            }
        }

        sequencer.tell(act, self());
    }

    @Override
    protected void onAct(TrackList act) {
        if (act instanceof TrackList.Add) onAdd((TrackList.Add) act);
        else if (act instanceof TrackList.Remove) onRemove((TrackList.Remove) act);
        else if (act instanceof TrackList.Move) onMove((TrackList.Move) act);
        else if (act instanceof TrackList.FlipAutoPlay) onFlipAutoPlay();
        else if (act instanceof TrackList.FlipPilot) onFlipPilot((TrackList.FlipPilot) act);
        else if (TrackList.Clear.SINGLETON.equals(act)) onClear();
        else unhandled(act);
    }

    @Override
    protected void onFeedback(Protocol.Feedback feedback) {
        // A RaiseError means the sequencer rejected the raised track, so the next candidate is
        // fed.
        if (feedback instanceof Sequence.RaiseError) {
            log.debug("Track discarded due to: [{}].", ((Sequence.RaiseError) feedback).cause);

            onFeed();
        } else if (feedback instanceof DecodeError) {
            onDecodeError((DecodeError) feedback);
        } else {
            // Any other feedback is handled by the parent and then relayed with respond.
            super.onFeedback(feedback);

            respond(feedback);
        }
    }

    @Override
    protected void onFeedback(Transport feedback) {
        transportScene.update((Protocol.Feedback) feedback);
    }

    @Override
    protected void onFeedback(Sequence feedback) {
        sequenceScene.update((Protocol.Feedback) feedback);
    }

    @Override
    protected void onFeedback(Media.Storage feedback) {
        storageScene.update((Protocol.Feedback) feedback);
    }

    @Override
    protected void onFeedback(TrackList feedback) {
        if (feedback instanceof TrackList.PilotFlipped) scene.update((Protocol.Feedback) feedback);
        else super.onFeedback(feedback);
    }

    private void onAdd(TrackList.Add add) {
        if (add.key == null || add.uri == null) {
            log.error("Key or uri is null.");

            return;
        }

        // The swap check comes before the key check, so a swap add is not rejected for an existing
        // key; while feeding is blocked it is dropped without a reply.
        if (Model.isSwap(add.base)) {
            if (!canFeed) return;

            swap.issue(add, false);
            onSwap();

            return;
        }

        if (scene.inKeys(add.key)) {
            log.warning("Add[{}, {}, {}]: key exists.", add.key, add.base, add.uri);

            respond(new TrackList.AddError(new Exception("Key exists."), add));

            return;
        }

        // A normal add needs either a null base or an existing, non-swap key as its base.
        if (add.base != null && (scene.isSwapKey(add.base) || !scene.inKeys(add.base))) {
            log.warning("Add[{}, {}, {}]: base absent.", add.key, add.base, add.uri);

            respond(new TrackList.AddError(new Exception("Base absent."), add));

            return;
        }

        scene.add(add.key, add.base, add.uri, add.source);
    }

    private void onMove(TrackList.Move move) {
        if (move.key == null) {
            log.error("Key is null.");

            return;
        }

        // Moving an entry relative to itself is a no-op with no reply.
        if (move.key.equals(move.base)) return;

        if (!scene.inKeys(move.key)) {
            log.warning("Move[{}, {}]: key absent.", move.key, move.base);

            respond(new TrackList.MoveError(new Exception("Key absent."), move));

            return;
        }

        if (Model.isSwap(move.base)) {
            if (!canFeed) return;

            // A swap move reuses the entry's own uri and source and is marked withMove, so
            // startSwap moves the entry instead of adding a copy.
            swap.issue(new TrackList.Add(move.key, move.base, scene.uri(move.key), scene.source(move.key)), true);
            onSwap();

            return;
        }

        if (move.base != null && (scene.isSwapKey(move.base) || !scene.inKeys(move.base))) {
            log.warning("Move[{}, {}]: base absent.", move.key, move.base);

            respond(new TrackList.MoveError(new Exception("Base absent."), move));

            return;
        }

        scene.move(move.key, move.base);
    }

    private void onRemove(TrackList.Remove remove) {
        if (remove.key == null) {
            log.error("Key is null.");

            return;
        }

        // A remove aimed at the pending swap cancels it. Once started, the swap entry is already
        // in the list, so it is removed, its load aborted, and a replacement fed; before that, the
        // swap is only forgotten.
        if (swap.issued && swap.add.key.equals(remove.key)) {
            if (swap.started) {
                scene.remove(remove.key);

                if (loading.contains(swap.add.uri)) {
                    storage.tell(new Media.Storage.AbortLoad(swap.add.uri), self());

                    loading.remove(swap.add.uri);
                }

                swap.clear();

                onFeed();
            } else {
                swap.clear();
            }

            return;
        }

        // The next track has already left the list and sits in the sequencer, so it is lowered
        // there instead.
        if (sequenceScene.nextTrack() != null && sequenceScene.nextTrack().key.equals(remove.key)) {
            sequencer.tell(Sequence.Lower.SINGLETON, self());

            return;
        }

        if (!scene.inKeys(remove.key)) {
            log.warning("Remove[{}]: absent.", remove.key);

            respond(new TrackList.RemoveError(new Exception("Absent."), remove.key));

            return;
        }

        final String uri = scene.uri(remove.key);

        scene.remove(remove.key);

        // The cached or loading media is dropped only when no other entry shares the uri; for
        // example, with two entries on one uri, removing one keeps the loaded track.
        if (!scene.inUris(uri)) {
            if (loading.contains(uri)) {
                storage.tell(new Media.Storage.AbortLoad(uri), self());

                loading.remove(uri);
            } else {
                loaded.remove(uri);
            }
        }
    }

    private void onFlipAutoPlay() {
        scene.flipAutoPlay(!scene.autoPlay());
    }

    private void onFlipPilot(TrackList.FlipPilot flipPilot) {
        if (pilot == null) log.warning("Pilot is not attached yet.");
        else pilot.tell(flipPilot, self());
    }

    private void onClear() {
        // Keys are copied first because onRemove changes the list during the loop.
        final List<String> keys = new ArrayList<>(scene.keys());

        for (String key : keys) onRemove(new TrackList.Remove(key));


        // The next track is not in the list, so it is removed on its own, which lowers it in the
        // sequencer.
        if (sequenceScene.nextTrack() != null) {
            onRemove(new TrackList.Remove(sequenceScene.nextTrack().key));
        }
    }

    /**
     * Pending swaps are handled by sequencer state. ACTIVE lowers the next track, and the swap
     * continues from onSwitched when a new state is reported. FALL_SEMI_ACTIVE queues the swap
     * track at the top of the list instead. The remaining states start the swap through onFeed.
     */
    private void onSwap() {
        switch (sequenceScene.state()) {
            case ACTIVE:
                sequencer.tell(Sequence.Lower.SINGLETON, self());

                break;
            case FALL_SEMI_ACTIVE:
                handleSwap();

                break;
            case SEMI_ACTIVE:
            case FALL_IDLE:
            case IDLE:
                onFeed();

                break;
            default:
                throw new IllegalStateException("Unknown sequencer state: " + sequenceScene.state());
        }
    }

    private void onDecodeError(DecodeError error) {
        log.warning("Decode error for track: [{}] - [{}]", error.uri, error.cause.getMessage());

        // The decode error's uri is compared with the current and next keys. A failing current
        // track falls; a failing next track falls twice during a transition or is lowered
        // otherwise. An error matching neither is only logged.
        if (error.uri.equals(sequenceScene.currentKey())) {
            log.warning("Cloud not decode current track. Falling..");

            sequencer.tell(new Sequence.Fall(sequenceScene.state()), self());
        } else if (error.uri.equals(sequenceScene.nextKey())) {
            if (sequenceScene.falling()) {
                log.warning("Could not decode next track on transition. Falling twice..");

                sequencer.tell(new Sequence.Fall(sequenceScene.state()), self());
                sequencer.tell(new Sequence.Fall(Sequence.State.SEMI_ACTIVE), self());
            } else {
                log.warning("Could not decode next track. Lowering..");

                sequencer.tell(Sequence.Lower.SINGLETON, self());
            }
        }
    }

    /**
     * Turns a pending swap into an ordinary add or move based on the current top key, then forgets
     * the swap.
     */
    private void handleSwap() {
        if (swap.withMove) {
            onMove(new TrackList.Move(swap.add.key, scene.topKey()));
        } else {
            onAdd(new TrackList.Add(swap.add.key, scene.topKey(), swap.add.uri, swap.add.source));
        }

        swap.clear();
    }

    /**
     * Marks a feed as wanted before trying, so a track arriving later still gets fed. A pending
     * swap takes precedence. Without auto play, a swap based on "next" only becomes a list entry;
     * otherwise the swap starts. With nothing loaded, the flag is left set for onTrack.
     */
    private void onFeed() {
        feedPending = true;

        if (swap.issued) {
            if (!scene.autoPlay() && "next".equals(swap.add.base)) handleSwap();
            else startSwap();
        } else if (!loaded.isEmpty()) {
            feedSequencer();
        }
    }

    /**
     * Runs from postStop, so the actor's final state is logged at debug level when it stops.
     */
    protected void dumpState() {
        log.debug("PlaylistSequencer [{}] state:", self());
        log.debug("Sequence state: [{}], [{}], [{}]", sequenceScene.state(), sequenceScene.currentTrack(), sequenceScene.nextTrack());
        log.debug("Feed pending: [{}]", feedPending);
        log.debug("Loading tracks ({}): {}", loading.size(), loading);
        log.debug("Loaded tracks ({}): {}", loaded.size(), loaded);

        String keys = "";

        for (String k: scene.keys()) {
            keys += k + ":" + scene.uri(k) + ",";
        }

        log.debug("Track list ({}): [{}]", scene.keys().size(), keys);
        log.debug("Paused: [{}], AutoPlay: [{}]", transportScene.paused(), scene.autoPlay());
        if (swap != null) log.debug("Swap: [{}]", swap.add);
    }

    /**
     * Requests the first loadThreshold() entries in list order. With the default of 10 and 15
     * entries, the first 10 uris are requested, and load skips those already cached or loading.
     */
    protected void updateLoad() {
        for (int i = 0; i < scene.keys().size(); i++) {
            final String uri = scene.uri(scene.keys().get(i));

            if (i >= loadThreshold()) break;

            load(uri);
        }
    }

    protected void load(String uri) {
        // Deduplicates by uri, so one Load request is outstanding per uri at a time.
        if (loaded.containsKey(uri) || loading.contains(uri)) return;

        storage.tell(new Media.Storage.Load(uri), self());

        loading.add(uri);
    }

    private void startSwap() {
        // Re-queue the track that was lined up next before the swap took its place.
        if (swap.target != null) {
            // swap.target is the next track's uri captured when the swap was issued; it goes back
            // to the top of the list under a fresh key, tagged with the previous sequencer source.
            onAdd(new TrackList.Add(scene.randomKey(), scene.topKey(), swap.target, prevSequencerSource));
        }

        if (swap.withMove) {
            // A swap move places the existing entry at the swap base; if its media is already
            // cached it is fed at once, and feedSequencer clears the swap.
            scene.move(swap.add.key, swap.add.base);

            if (loaded.containsKey(swap.add.uri)) {
                feedSequencer();

                return;
            }
        } else {
            storage.tell(new Media.Storage.Load(swap.add.uri), self());

            scene.add(swap.add.key, swap.add.base, swap.add.uri, swap.add.source);
        }

        // Marks that the swap entry now sits in the list, so a remove or an undo must take it out
        // again.
        swap.started = true;
    }

    protected void onTrack(Media.Track track) {
        log.debug("Received track: [{}]", track.uri);

        // Tracks whose uri no longer has any list entry are discarded uncached.
        if (!scene.inUris(track.uri)) return;

        loaded.put(track.uri, track);
        loading.remove(track.uri);

        // While a swap is pending, only the swap's own track triggers a feed; other arrivals are
        // just cached.
        if (swap.issued) {
            if (track.uri.equals(swap.add.uri)) feedSequencer();

            return;
        }

        if (feedPending) feedSequencer();
    }

    /**
     * Feeds at most one track per call, and does nothing while feeding is blocked. Without auto
     * play, it feeds only after a sent Fall or for a swap of the current track. The chosen track
     * leaves the list and goes to the sequencer as a Raise, which clears the pending flag.
     */
    protected void feedSequencer() {
        if (!canFeed) {
            feedPending = true;

            return;
        }

        // Without auto play, only feed after an explicit fall or a swap of the current track.
        if (!scene.autoPlay()) {
            boolean feed = sequenceScene.fallSent;

            feed |= swap.issued && "current".equals(swap.add.base);

            if (!feed) return;
        }

        String key = null;
        String uri = null;
        boolean swapCurrent = false;

        if (swap.issued) {
            // A swap whose track is still loading waits for it; onTrack feeds it when it arrives.
            if (!loaded.containsKey(swap.add.uri)) return;

            key = swap.add.key;
            uri = swap.add.uri;

            // Swapping the current track while SEMI_ACTIVE raises it as next and then sends a Fall
            // so it replaces the current one.
            swapCurrent = "current".equals(swap.add.base) && Sequence.State.SEMI_ACTIVE.equals(sequenceScene.state());

            swap.clear();
        } else if (feedWithFirstLoaded()) {
            for (String k : scene.keys()) {
                uri = scene.uri(k);

                if (loaded.containsKey(uri)) {
                    key = k;

                    break;
                }
            }
        } else {
            final String topKey = scene.topKey();

            // The top-only variant feeds nothing until the top entry itself has loaded.
            if (topKey != null && loaded.containsKey(uri = scene.uri(topKey))) key = topKey;
        }

        // Nothing playable yet, so the request stays pending for the next arrival.
        if (key == null) {
            feedPending = true;

            return;
        }

        if (Sequence.State.SEMI_ACTIVE.equals(sequenceScene.state())
                || Sequence.State.ACTIVE.equals(sequenceScene.state())) {
            sequencerSource = scene.source(key);
        }

        log.debug("Feeding track key: [{}]", key);

        scene.remove(key);

        // The cached track is kept only if another list entry still uses its uri.
        Media.Track track = scene.inUris(uri) ? loaded.get(uri) : loaded.remove(uri);
        // The track is rebuilt with the list key so the sequencer and its feedback identify it by
        // key.
        track = new Media.Track(key, track.uri, track.duration, track.cuePoints, track.parameters);

        log.debug("Feeding sequencer with track: [{}].", track.uri);

        sequencer.tell(new Sequence.Raise(track), self());

        feedPending = false;

        if (swapCurrent) sequencer.tell(Sequence.Fall.SINGLETON, self());
    }

    /**
     * Hooks for subclasses: the feeding policy and the load window size.
     */
    protected boolean feedWithFirstLoaded() {
        return true;
    }

    protected int loadThreshold() {
        return 10;
    }

    protected class PlaylistSequenceScene extends SequenceScene {
        /**
         * Set when a Fall act is handled and reset on every reported switch.
         */
        boolean fallSent = false;

        protected PlaylistSequenceScene(Protocol.Clock clock) {
            super(clock);
        }

        String nextURI() {
            return next != null ? next.track.uri : null;
        }

        @Override
        public void onSwitched(Sequence.Switched switched) {
            super.onSwitched(switched);

            // On SEMI_ACTIVE, a track lowered by turning auto play off is re-queued at the top
            // under a new key; otherwise, with auto play on, the next track is fed. On
            // FALL_SEMI_ACTIVE, a pending swap is handled.
            if (Sequence.State.IDLE.equals(switched.state)) {
                sequencerSource = null;
            } else if (Sequence.State.SEMI_ACTIVE.equals(switched.state)) {
                prevSequencerSource = sequencerSource;
                sequencerSource = null;

                if (scene.loweredNext != null) {
                    final String uri = scene.loweredNext.uri;

                    onAdd(new TrackList.Add(scene.randomKey(), scene.topKey(), uri, prevSequencerSource));

                    scene.loweredNext = null;
                } else if (scene.autoPlay()) {
                    onFeed();
                }
            } else if (Sequence.State.FALL_SEMI_ACTIVE.equals(switched.state) && swap.issued) {
                onSwap();
            }

            fallSent = false;
        }
    }

    protected class PlaylistStorageScene extends StorageScene {
        @Override
        public void update(Protocol.Feedback feedback) {
            // A load error is handled before the parent update sees the feedback.
            if (feedback instanceof Media.Storage.LoadError) {
                onLoadError((Media.Storage.LoadError) feedback);
            }

            super.update(feedback);
        }

        @Override
        protected void onLoadAborted(Media.Storage.LoadAborted aborted) {
            super.onLoadAborted(aborted);

            // An abort can leave a pending feed with a different candidate, so the feed is
            // retried.
            if (feedPending) feedSequencer();
        }

        /**
         * Removes every list entry with the failed uri, one at a time until none remains, and
         * cancels a swap that waited on that uri before feeding a replacement.
         */
        public void onLoadError(Media.Storage.LoadError error) {
            final String uri = error.uri;

            String key;

            while ((key = scene.firstKey(uri)) != null) scene.remove(key);

            loading.remove(uri);

            if (swap.issued && swap.add.uri.equals(uri)) {
                swap.clear();

                onFeed();
            }
        }
    }

    /**
     * Holds the track list and the next track lowered when auto play was turned off. Its add, move
     * and remove methods update the model, respond with the matching event, and keep the load
     * window filled.
     */
    protected class Scene extends Model implements AudioController.Scene {
        Media.Track loweredNext;

        @Override
        public void project(ActorRef view) {
            // Projection replays the swap, the flip states, and then each entry as an Added with a
            // null base, in keys order.
            if (swap != null) view.tell(swap, self());

            if (autoPlayFlipped != null) view.tell(autoPlayFlipped, self());
            if (pilotFlipped != null) view.tell(pilotFlipped, self());

            keys.forEach(k -> {
                view.tell(new TrackList.Added(k, null, uris.get(k), sources.get(k)), self());
            });
        }

        @Override
        protected void onAutoPlayFlipped(TrackList.AutoPlayFlipped flipped) {
            log.warning("AutoPlay: [{}]", flipped.autoPlay);

            // Computed before the parent updates the flag, so a repeated value causes no action.
            final boolean changed = flipped.autoPlay != autoPlay();

            super.onAutoPlayFlipped(flipped);

            if (!changed) return;

            // Turning auto play off lowers the queued next track, kept in loweredNext for
            // re-queueing, unless a fall is under way; turning it on feeds unless in
            // FALL_SEMI_ACTIVE.
            if (!autoPlay()) {
                if (!sequenceScene.falling()) {
                    loweredNext = sequenceScene.nextTrack();

                    sequencer.tell(Sequence.Lower.SINGLETON, self());
                }
            } else if (!Sequence.State.FALL_SEMI_ACTIVE.equals(sequenceScene.state())) {
                onFeed();
            }
        }

        protected void add(String key, String base, String uri, TrackList.Source source) {
            // A load starts for a uri within the load window at its insert position; load() skips
            // one already loaded or loading.
            if (scene.canLoad(loadThreshold(), uri, base)) load(uri);

            final TrackList.Added added = new TrackList.Added(key, base, uri, source);

            scene.update(added);

            respond(added);
        }

        protected void move(String key, String base) {
            final String uri = scene.uri(key);

            if (scene.canLoad(loadThreshold(), uri, base)) load(uri);

            final TrackList.Moved moved = new TrackList.Moved(key, base);

            scene.update(moved);

            respond(moved);
        }

        protected void remove(String key) {
            final TrackList.Removed removed = new TrackList.Removed(key);

            scene.update(removed);

            respond(removed);

            // Removal can shift a later entry into the load window; for example, with a window of
            // 10 the former 11th entry becomes 10th and is requested.
            updateLoad();
        }

        protected void flipAutoPlay(boolean autoPlay) {
            final TrackList.AutoPlayFlipped flipped = new TrackList.AutoPlayFlipped(autoPlay);

            scene.update(flipped);

            respond(flipped);

        }
    }

    // Pending swap of the current or next track, kept until the sequencer is ready for it.
    private class SwapState {
        /**
         * issued marks a pending swap, add holds its track and base, target holds the displaced
         * next uri, withMove says the entry already exists, and started says it is in the list.
         */
        boolean issued;
        TrackList.Add add;
        String target;
        boolean withMove;
        boolean started;

        void issue(TrackList.Add add, boolean withMove) {
            // Any earlier swap is undone first, so at most one swap is pending.
            this.undo();

            this.issued = true;
            this.add = add;
            this.target = sequenceScene.nextURI();
            this.withMove = withMove;
        }

        void undo() {
            // A started swap's entry is already in the list, so it is re-added at the top before
            // the state is cleared.
            if (this.issued && this.started) {
                scene.remove(this.add.key);
                scene.add(this.add.key, scene.topKey(), this.add.uri, this.add.source);
            }

            this.clear();
        }

        void clear() {
            this.issued = false;
            this.add = null;
            this.target = null;
            this.withMove = false;
            this.started = false;
        }
    }
}
