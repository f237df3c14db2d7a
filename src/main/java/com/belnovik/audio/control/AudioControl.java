/*
 * Defines the control messages of the audio engine and the models that follow them. Acts go toward
 * the engine, feedback comes back, and link messages use Protocol.Message, so no model takes them.
 * Each family's Model receives feedback through update, keeps the latest state and answers queries
 * from it. The Sequence model needs a clock so it can turn a reported position into an elapsed
 * time that keeps running. The TrackList model keeps an ordered key list next to uri and source
 * maps. Each feedback that changes the list updates these together.
 */
package com.belnovik.audio.control;

import com.belnovik.media.Media;
import com.belnovik.protocol.Protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Control messages of the audio engine, grouped by family; each act or feedback implements its
 * family and Protocol.Act or Protocol.Feedback. The models follow the feedback of their family.
 */
public interface AudioControl {

    /**
     * Attach and detach handshakes for control links, each carrying a tag. They are
     * Protocol.Message rather than Act or Feedback, so the models' update methods never see them.
     */
    interface AudioControlLink extends AudioControl {

        class AudioControlAttach implements AudioControlLink, Protocol.Message {
            public final String tag;

            public AudioControlAttach(String tag) {
                this.tag = tag;
            }
        }

        class AudioControlAttached implements AudioControlLink, Protocol.Message {
            public final String tag;

            public AudioControlAttached(String tag) {
                this.tag = tag;
            }
        }

        class AudioControlDetach implements AudioControlLink, Protocol.Message {
            public final String tag;

            public AudioControlDetach(String tag) {
                this.tag = tag;
            }
        }

        class AudioControlDetached implements AudioControlLink, Protocol.Message {
            public final String tag;

            public AudioControlDetached(String tag) {
                this.tag = tag;
            }
        }

        /**
         * The only link message without a tag; it carries the Throwable that stopped an attach.
         */
        class AudioControlAttachError implements AudioControlLink, Protocol.Message {
            public final Throwable cause;

            public AudioControlAttachError(Throwable cause) {
                this.cause = cause;
            }
        }
    }

    /**
     * Belongs to no family, unlike the other feedback, and pairs an exception with a uri. The
     * coder sends only the exception's message text and the uri.
     */
    class DecodeError implements AudioControl, Protocol.Feedback {
        public final Exception cause;
        public final String uri;

        public DecodeError(Exception cause, String uri) {
            this.cause = cause;
            this.uri = uri;
        }
    }

    interface Microphone extends AudioControl {

        class SetThreshold implements Microphone, Protocol.Act {
            public final double value;

            public SetThreshold(double value) {
                this.value = value;
            }
        }

        class ThresholdSet implements Microphone, Protocol.Feedback {
            public final double value;

            public ThresholdSet(double value) {
                this.value = value;
            }
        }
    }

    interface Transport extends AudioControl {

        /**
         * Turns play on or off; a null on toggles.
         */
        class FlipPlay implements Transport, Protocol.Act {
            /**
             * Boxed so that it can be null, which FlipPlay treats as a toggle. The PlayFlipped
             * feedback uses a primitive because it always reports a definite state.
             */
            public final Boolean on;
            public final String tag;

            /**
             * Builds a toggle with no tag. This is also what the coder produces when neither field
             * is set.
             */
            public FlipPlay() {
                this(null, null);
            }

            public FlipPlay(Boolean on, String tag) {
                this.on = on;
                this.tag = tag;
            }
        }

        /**
         * Asks for a gain value. The tag is optional and is echoed by GainSet.
         */
        class SetGain implements Transport, Protocol.Act {
            public final double value;
            public final String tag;

            public SetGain(double value, String tag) {
                this.value = value;
                this.tag = tag;
            }
        }

        /**
         * The resulting play state after a FlipPlay. Its tag is null when the one-argument
         * constructor is used.
         */
        class PlayFlipped implements Transport, Protocol.Feedback {
            public final boolean on;
            public final String tag;

            public PlayFlipped(boolean on) {
                this(on, null);
            }

            public PlayFlipped(boolean on, String tag) {
                this.on = on;
                this.tag = tag;
            }
        }

        class GainSet implements Transport, Protocol.Feedback {
            public final double value;
            public final String tag;

            public GainSet(double value) {
                this(value, null);
            }

            public GainSet(double value, String tag) {
                this.value = value;
                this.tag = tag;
            }
        }

        /**
         * Keeps only the latest PlayFlipped and GainSet and ignores every other feedback. Both
         * stay null until their first feedback arrives.
         */
        class Model implements Protocol.Model {
            protected PlayFlipped flipped;
            protected GainSet gainSet;

            public void update(Protocol.Feedback feedback) {
                if (feedback instanceof PlayFlipped) flipped = (PlayFlipped) feedback;
                else if (feedback instanceof GainSet) gainSet = (GainSet) feedback;
            }

            /**
             * False before any PlayFlipped has arrived, so a fresh model reads as not paused
             * rather than paused.
             */
            public boolean paused() {
                return flipped != null && !flipped.on;
            }
        }
    }

    interface Sequence extends AudioControl {

        /**
         * FALL_IDLE and FALL_SEMI_ACTIVE are the only states for which isFall returns true. The
         * models clear tracks only on plain IDLE and SEMI_ACTIVE.
         */
        enum State {
            IDLE, SEMI_ACTIVE, ACTIVE, FALL_IDLE, FALL_SEMI_ACTIVE;

            public boolean isFall() {
                return this == FALL_IDLE || this == FALL_SEMI_ACTIVE;
            }
        }

        /**
         * Moves the sequence on; one that names a state is meant for that state only.
         */
        class Fall implements Sequence, Protocol.Act {
            /**
             * A Fall with a null state is not tied to any state. The coder returns this shared
             * instance whenever the incoming Fall has no state.
             */
            public static final Fall SINGLETON = new Fall(null);

            private final State state;

            public Fall(State state) {
                this.state = state;
            }

            public State state() {
                return state;
            }
        }

        class Lower implements Sequence, Protocol.Act {
            public static final Lower SINGLETON = new Lower();

            /**
             * The private constructor leaves SINGLETON as the only Lower.
             */
            private Lower() {
            }
        }

        class Raise implements Sequence, Protocol.Act {
            public final Media.Track track;

            public Raise(Media.Track track) {
                this.track = track;
            }
        }

        /**
         * Seeks the "current" or "next" track to target milliseconds.
         */
        class Seek implements Sequence, Protocol.Act {
            /**
             * The key is matched against the pseudo-keys "current" and "next" described above; the
             * target is in milliseconds.
             */
            public final String key;
            public final long target;

            public Seek(String key, long target) {
                this.key = key;
                this.target = target;
            }
        }

        class Switched implements Sequence, Protocol.Feedback {
            public final State state;

            public Switched(State state) {
                this.state = state;
            }
        }

        /**
         * The playing track and its position in milliseconds.
         */
        class Current implements Sequence, Protocol.Feedback {
            public final Media.Track track;
            public final long position;

            public Current(Media.Track track, long position) {
                this.track = track;
                this.position = position;
            }
        }

        /**
         * The next track and its position in milliseconds; -1 while it is not playing yet.
         */
        class Next implements Sequence, Protocol.Feedback {
            public final Media.Track track;
            public final long position;

            public Next(Media.Track track, long position) {
                this.track = track;
                this.position = position;
            }
        }

        class Lowered implements Sequence, Protocol.Feedback {
            public final Media.Track track;

            public Lowered(Media.Track track) {
                this.track = track;
            }
        }

        /**
         * Carries the failed Raise itself, so a receiver can tell which request failed.
         */
        class RaiseError implements Sequence, Protocol.Feedback {
            public final Exception cause;
            public final Raise raise;

            public RaiseError(Exception cause, Raise raise) {
                this.cause = cause;
                this.raise = raise;
            }
        }

        /**
         * Echoes the act that was turned down, whatever its family.
         */
        class Rejected implements Sequence, Protocol.Feedback {
            public final Protocol.Act act;

            public Rejected(Protocol.Act act) {
                this.act = act;
            }
        }

        /**
         * Current and next track as the sequencer reports them; elapsed times run on the clock
         * from the moment a position was reported.
         */
        class Model implements Protocol.Model {
            /**
             * Supplies the time in milliseconds for stamping feedback on arrival and for computing
             * elapsed times.
             */
            private final Protocol.Clock clock;
            protected Current current;
            protected Next next;
            protected Switched switched;
            /**
             * The clock time at which the latest Current arrived. Together with that Current's
             * position, it anchors currentElapsed.
             */
            private long currentAt;
            private long nextAt;

            public Model(Protocol.Clock clock) {
                this.clock = clock;
            }

            /**
             * Times are stamped when feedback reaches this model, not when it was produced.
             * Lowered clears only next and leaves current in place. Other feedback, including
             * Lowered's track, is ignored.
             */
            public void update(Protocol.Feedback feedback) {
                if (feedback instanceof Switched) {
                    onSwitched((Switched) feedback);
                } else if (feedback instanceof Current) {
                    current = (Current) feedback;
                    currentAt = clock.milliseconds();
                } else if (feedback instanceof Next) {
                    next = (Next) feedback;
                    nextAt = clock.milliseconds();
                } else if (feedback instanceof Lowered) {
                    next = null;
                }
            }

            /**
             * Public, so a subclass or caller can apply a Switched directly. IDLE drops both
             * tracks and SEMI_ACTIVE drops only next. ACTIVE and the two fall states keep both.
             * Stale timestamps do no harm, because a null track makes elapsed return -1.
             */
            public void onSwitched(Switched switched) {
                this.switched = switched;
                if (State.IDLE.equals(switched.state)) {
                    current = null;
                    next = null;
                } else if (State.SEMI_ACTIVE.equals(switched.state)) {
                    next = null;
                }
            }

            /**
             * Reads as IDLE until the first Switched arrives.
             */
            public State state() {
                return switched == null ? State.IDLE : switched.state;
            }

            public boolean falling() {
                return state().isFall();
            }

            public Media.Track currentTrack() {
                return current == null ? null : current.track;
            }

            public Media.Track nextTrack() {
                return next == null ? null : next.track;
            }

            /**
             * Assumes a Current always carries a non-null track; a null track would throw here.
             */
            public String currentKey() {
                return current == null ? null : current.track.key;
            }

            public String nextKey() {
                return next == null ? null : next.track.key;
            }

            /**
             * Example: a Current at position 5000 that arrived at clock 20000, read at clock
             * 23500, gives 5000 + 23500 - 20000 = 8500. It gives -1 when there is no Current.
             */
            public long currentElapsed() {
                return elapsed(current == null ? -1 : current.position, currentAt);
            }

            public long nextElapsed() {
                return elapsed(next == null ? -1 : next.position, nextAt);
            }

            /**
             * Any negative position, such as -1 for an absent track or a next track that has not
             * started, returns -1 instead of an advancing time.
             */
            private long elapsed(long position, long at) {
                return position < 0 ? -1 : position + clock.milliseconds() - at;
            }
        }
    }

    interface TrackList extends AudioControl {

        /**
         * Who put a track on the list.
         */
        enum Source {
            USER, PILOT
        }

        /**
         * Puts key before base; a null base appends.
         */
        class Add implements TrackList, Protocol.Act {
            public final String key;
            public final String base;
            public final String uri;
            public final Source source;

            public Add(String key, String base, String uri, Source source) {
                this.key = key;
                this.base = base;
                this.uri = uri;
                this.source = source;
            }
        }

        class Remove implements TrackList, Protocol.Act {
            public final String key;

            public Remove(String key) {
                this.key = key;
            }
        }

        class Move implements TrackList, Protocol.Act {
            public final String key;
            public final String base;

            public Move(String key, String base) {
                this.key = key;
                this.base = base;
            }
        }

        /**
         * Has no fields: the engine decides the new value and reports it in AutoPlayFlipped. The
         * same holds for FlipPilot.
         */
        class FlipAutoPlay implements TrackList, Protocol.Act {
        }

        class FlipPilot implements TrackList, Protocol.Act {
        }

        class Clear implements TrackList, Protocol.Act {
            /**
             * The private constructor makes this shared instance the only Clear, and the coder
             * returns it for every clear request.
             */
            public static final Clear SINGLETON = new Clear();

            private Clear() {
            }
        }

        /**
         * Mirrors Add field for field. The model uses base only to choose the insert position.
         */
        class Added implements TrackList, Protocol.Feedback {
            public final String key;
            public final String base;
            public final String uri;
            public final Source source;

            public Added(String key, String base, String uri, Source source) {
                this.key = key;
                this.base = base;
                this.uri = uri;
                this.source = source;
            }
        }

        class Removed implements TrackList, Protocol.Feedback {
            public final String key;

            public Removed(String key) {
                this.key = key;
            }
        }

        class Moved implements TrackList, Protocol.Feedback {
            public final String key;
            public final String base;

            public Moved(String key, String base) {
                this.key = key;
                this.base = base;
            }
        }

        class AutoPlayFlipped implements TrackList, Protocol.Feedback {
            public final boolean autoPlay;

            public AutoPlayFlipped(boolean autoPlay) {
                this.autoPlay = autoPlay;
            }
        }

        class PilotFlipped implements TrackList, Protocol.Feedback {
            public final boolean on;

            public PilotFlipped(boolean on) {
                this.on = on;
            }
        }

        class AddError implements TrackList, Protocol.Feedback {
            public final Exception cause;
            public final Add add;

            public AddError(Exception cause, Add add) {
                this.cause = cause;
                this.add = add;
            }
        }

        class MoveError implements TrackList, Protocol.Feedback {
            public final Exception cause;
            public final Move move;

            public MoveError(Exception cause, Move move) {
                this.cause = cause;
                this.move = move;
            }
        }

        class RemoveError implements TrackList, Protocol.Feedback {
            public final Exception cause;
            public final String key;

            public RemoveError(Exception cause, String key) {
                this.cause = cause;
                this.key = key;
            }
        }

        /**
         * The ordered list of keys with their uris and sources. "current" and "next" are swap
         * pseudo-keys: a base naming one of them stands for the head of the list.
         */
        class Model implements Protocol.Model {
            /**
             * The swap pseudo-keys. A base equal to either one inserts at index 0.
             */
            private static final String CURRENT = "current";
            private static final String NEXT = "next";

            /**
             * Holds list order only; uris and sources hold the values for the same keys. If an
             * Added reuses a key already present, the list gains a second entry while each map
             * keeps one value. Removed then takes out only the first entry from the list and
             * clears both maps.
             */
            protected final List<String> keys = new ArrayList<>();
            protected final Map<String, String> uris = new HashMap<>();
            protected final Map<String, Source> sources = new HashMap<>();
            protected AutoPlayFlipped autoPlayFlipped;
            protected PilotFlipped pilotFlipped;

            /**
             * Each branch keeps keys, uris and sources in step for the keys it touches. A Moved
             * for a key not in the list still inserts that key, but it has no uri or source.
             */
            public void update(Protocol.Feedback feedback) {
                if (feedback instanceof Added) {
                    Added added = (Added) feedback;
                    // The position is computed on the list before the insert. For keys [a,b] and
                    // base b, the new key goes to index 1, giving [a,new,b].
                    keys.add(position(added.base), added.key);
                    uris.put(added.key, added.uri);
                    sources.put(added.key, added.source);
                } else if (feedback instanceof Removed) {
                    String key = ((Removed) feedback).key;
                    // The argument is a String, so this is List.remove(Object): it removes the
                    // first equal element, not an index.
                    keys.remove(key);
                    uris.remove(key);
                    sources.remove(key);
                } else if (feedback instanceof Moved) {
                    Moved moved = (Moved) feedback;
                    // Removing first makes the base index refer to the shortened list. Example:
                    // [a,b,c] with Moved(c, a) becomes [a,b], then position(a) is 0, giving
                    // [c,a,b].
                    keys.remove(moved.key);
                    keys.add(position(moved.base), moved.key);
                } else if (feedback instanceof AutoPlayFlipped) {
                    onAutoPlayFlipped((AutoPlayFlipped) feedback);
                } else if (feedback instanceof PilotFlipped) {
                    pilotFlipped = (PilotFlipped) feedback;
                }
            }

            /**
             * Protected hook, so a subclass can react to auto-play changes; it must still store
             * the feedback, or autoPlay() will not see it.
             */
            protected void onAutoPlayFlipped(AutoPlayFlipped flipped) {
                autoPlayFlipped = flipped;
            }

            /**
             * Where a key put before base goes: the end for null or an unknown base, the head for a
             * swap pseudo-key.
             */
            private int position(String base) {
                // Both pseudo-keys map to the head. This check runs before the list lookup, so a
                // real key named "current" or "next" could never be used as a base.
                if (isSwap(base)) return 0;
                int index = base == null ? -1 : keys.indexOf(base);
                // An unknown base gives -1 from indexOf and is treated like null. With keys [a,b],
                // base z gives 2, the end of the list.
                return index < 0 ? keys.size() : index;
            }

            public List<String> keys() {
                return keys;
            }

            public String uri(String key) {
                return uris.get(key);
            }

            public Source source(String key) {
                return sources.get(key);
            }

            /**
             * Checks the uris map rather than the list. Because both are updated together, this
             * avoids a linear scan of keys.
             */
            public boolean inKeys(String key) {
                return uris.containsKey(key);
            }

            /**
             * A scan over all the map's values, so it is linear in the number of tracks.
             */
            public boolean inUris(String uri) {
                return uris.containsValue(uri);
            }

            public String topKey() {
                return keys.isEmpty() ? null : keys.get(0);
            }

            /**
             * Walks in list order, so the earliest key holding that uri wins. A null uri throws,
             * because equals is called on it.
             */
            public String firstKey(String uri) {
                for (String key : keys) {
                    if (uri.equals(uris.get(key))) return key;
                }
                return null;
            }

            /**
             * Draws random UUIDs until one is not already a key, so the result never clashes with
             * the current list.
             */
            public String randomKey() {
                String key;
                do {
                    key = UUID.randomUUID().toString();
                } while (inKeys(key));
                return key;
            }

            /**
             * False until an AutoPlayFlipped arrives.
             */
            public boolean autoPlay() {
                return autoPlayFlipped != null && autoPlayFlipped.autoPlay;
            }

            /**
             * Whether uri, put before base, lands within the first threshold entries.
             */
            public boolean canLoad(int threshold, String uri, String base) {
                // Example with threshold 2 and keys [a,b,c]: base b gives position 1 < 2, so true;
                // a null base gives 3, so false; a swap base gives 0, so true. A null uri is
                // always false.
                return uri != null && position(base) < threshold;
            }

            public static boolean isSwap(String base) {
                return CURRENT.equals(base) || NEXT.equals(base);
            }

            /**
             * Applies the same pseudo-key test to a track key instead of a base.
             */
            public static boolean isSwapKey(String key) {
                return isSwap(key);
            }
        }
    }

    /**
     * Adds no members, so its messages are those of TrackList.
     */
    interface PlaylistSequence extends TrackList {
    }
}
