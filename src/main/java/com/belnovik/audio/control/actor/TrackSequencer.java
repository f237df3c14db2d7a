/*
 * Crossfades tracks over two audio chains, each a deck feeding a transport and a fader, with both
 * faders feeding one mixer whose output is attached back to this actor. The current and next
 * TrackHandle each own one chain, and flip() swaps their roles once a transition ends. A
 * five-state machine moves on Raise, Lower and Fall messages, and every state change is reported
 * to the parent as Switched. Timed transitions rest on fallTime, an absolute count of audio bytes
 * compared with bytes() in checkSchedule, so every fall delay goes through scheduleFall.
 */
package com.belnovik.audio.control.actor;

import static com.belnovik.audio.AudioTimeUnit.MILLISECONDS;
import static com.belnovik.audio.control.AudioControl.Sequence.State.ACTIVE;
import static com.belnovik.audio.control.AudioControl.Sequence.State.FALL_IDLE;
import static com.belnovik.audio.control.AudioControl.Sequence.State.FALL_SEMI_ACTIVE;
import static com.belnovik.audio.control.AudioControl.Sequence.State.IDLE;
import static com.belnovik.audio.control.AudioControl.Sequence.State.SEMI_ACTIVE;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belnovik.audio.Fader;
import com.belnovik.audio.actor.AudioDecoder.FrameSought;
import com.belnovik.audio.actor.AudioDecoder.SeekFrame;
import com.belnovik.audio.actor.AudioMixer;
import com.belnovik.audio.actor.AudioScheduler;
import com.belnovik.audio.actor.AudioScheduler.DelayedMessage;
import com.belnovik.audio.control.AudioControl.DecodeError;
import com.belnovik.audio.control.AudioControl.Sequence;
import com.belnovik.audio.control.AudioControl.Sequence.Fall;
import com.belnovik.audio.control.AudioControl.Sequence.Lower;
import com.belnovik.audio.control.AudioControl.Sequence.Lowered;
import com.belnovik.audio.control.AudioControl.Sequence.Raise;
import com.belnovik.audio.control.AudioControl.Sequence.RaiseError;
import com.belnovik.audio.control.AudioControl.Sequence.Rejected;
import com.belnovik.audio.control.AudioControl.Sequence.Seek;
import com.belnovik.audio.control.AudioControl.Sequence.Switched;
import com.belnovik.audio.control.AudioControl.Transport;
import com.belnovik.audio.control.actor.AudioFader.FadeIn;
import com.belnovik.audio.control.actor.AudioFader.FadeOut;
import com.belnovik.audio.control.actor.AudioFader.Reset;
import com.belnovik.media.Media.CuePoint;
import com.belnovik.media.Media.CuePoints;
import com.belnovik.media.Media.Storage;
import com.belnovik.media.Media.Storage.Load;
import com.belnovik.media.Media.Track;
import com.belnovik.protocol.Protocol;

public class TrackSequencer extends AudioScheduler implements Sequence, Storage {

    /**
     * Default fade length in milliseconds, used wherever a cue point has a negative length;
     * onCrossFadeOptions replaces it.
     */
    private int transitionTime = 4000;
    /**
     * Milliseconds before the end of a track at which the out cue falls when none is given, so a
     * 200000 ms track fades out from 196000 by default.
     */
    private int crossFadeOffset = 4000;

    protected Sequence.State state;

    TrackHandle current;
    TrackHandle next;

    /**
     * Absolute bytes() value at which onFall fires; Long.MAX_VALUE means no fall is pending.
     */
    private long fallTime = Long.MAX_VALUE;

    /**
     * milliseconds() reading taken when the next track started playing; with nextPosition it gives
     * that track's position once it becomes current.
     */
    private long nextStart;
    private long nextPosition;

    /**
     * The chains are built before the first switchState, so the parent's first Switched(IDLE)
     * arrives with both handles ready.
     */
    public TrackSequencer(Props deckProps) {
        setupAudio(deckProps);
        switchState(Sequence.State.IDLE);
    }

    /**
     * Both faders start at Fader.State.ZERO, so a loaded deck stays silent until fadeIn schedules
     * a FadeIn.
     */
    private void setupAudio(Props deckProps) {
        ActorRef deckA = context().actorOf(deckProps, "deckA");
        ActorRef deckB = context().actorOf(deckProps, "deckB");

        ActorRef transportA = context().actorOf(Props.create(AudioTransport.class, false, 0), "transportA");
        ActorRef transportB = context().actorOf(Props.create(AudioTransport.class, false, 0), "transportB");

        attach(deckA, transportA);
        attach(deckB, transportB);

        ActorRef faderA = context().actorOf(Props.create(AudioFader.class, Fader.State.ZERO), "faderA");
        ActorRef faderB = context().actorOf(Props.create(AudioFader.class, Fader.State.ZERO), "faderB");

        attach(transportA, faderA);
        attach(transportB, faderB);

        ActorRef mixer = context().actorOf(Props.create(AudioMixer.class), "mixer");

        attach(faderA, mixer);
        attach(faderB, mixer);

        attach(mixer, self());

        current = new TrackHandle(deckA, faderA, transportA);
        next = new TrackHandle(deckB, faderB, transportB);
    }

    /**
     * After a transition the surviving deck becomes current and the finished one becomes next,
     * ready for the following Raise to load into it.
     */
    private void flip() {
        TrackHandle temp = current;
        current = next;
        next = temp;
    }

    @Override
    public void onReceive(Object message) throws Exception {
        // CrossFadeOptions is checked here before the Protocol dispatch in onMessage; all other
        // messages go to AudioScheduler.onReceive.
        if(message instanceof CrossFadeOptions) {
            onCrossFadeOptions((CrossFadeOptions) message);
        } else {
            super.onReceive(message);
        }
    }

    /**
     * A negative transitionTime becomes 0, while crossFadeOffset is taken as given. Only loaded
     * tracks in SEMI_ACTIVE or ACTIVE get new cues and a new fall time; during a fall the running
     * fade keeps its old lengths.
     */
    private void onCrossFadeOptions(CrossFadeOptions options) {

        transitionTime = options.transitionTime > 0 ? options.transitionTime : 0;
        crossFadeOffset = options.crossFadeOffset;

        if(SEMI_ACTIVE.equals(state) || ACTIVE.equals(state)) {
            current.updateCues();
            if(ACTIVE.equals(state))
                next.updateCues();
            // outTime is absolute, so subtracting bytes() turns it back into the relative delay
            // scheduleFall expects.
            scheduleFall(current.outTime - bytes());
        }
    }

    @Override
    protected void onMessage(Protocol.Message message) {
        if(message instanceof Raise) {
            onRaise((Raise) message);
        } else if(message instanceof Lower) {
            onLower();
        } else if(message instanceof Fall) {
            onFall();
        } else if(message instanceof Seek) {
            onSeek((Seek) message);
        } else if(message instanceof FrameSought) {
            onFrameSought((FrameSought) message);
        } else if(message instanceof DecodeError) {
            onDecodeError((DecodeError) message);
        } else {
            unhandled(message);
        }
    }

    /**
     * Uses the same clamped values as playback: with out.start 2000 and in.start 3000 on a long
     * track, cueIn 3000 exceeds cueOut 2000 and the Raise fails.
     */
    private boolean checkValid(CuePoints cuePoints, long durationMs) {
        return cueIn(cuePoints, durationMs) <= cueOut(cuePoints, durationMs);
    }

    @Override
    protected void checkSchedule() {
        super.checkSchedule();

        // Once the mixed audio count reaches fallTime the pending transition runs; onFall resets
        // fallTime, so it fires once per scheduling.
        if(fallTime <= (bytes())) {
            onFall();
        }
    }

    /**
     * Cues are normalised through cuePoints(track) first, so the validity check and the handles
     * see the same values.
     */
    protected void onRaise(Raise raise) {

        CuePoints cuePoints = cuePoints(raise.track);

        if(!checkValid(cuePoints, raise.track.duration)) {
            sender().tell(new RaiseError(new Exception("wrong cue points."), raise), self());
            return;
        }

        switch (state) {
            case IDLE:
                // From IDLE the track plays at once on current, is announced at its cue-in
                // position and gets a fall at its outTime.
                current.load(raise.track, cuePoints);
                current.play();
                context().parent().tell(new Sequence.Current(current.track, cueIn(current.cuePoints, current.track.duration)), self());
                current.fadeIn();
                scheduleFall(current.outTime - bytes());
                switchState(SEMI_ACTIVE);
                break;

            case SEMI_ACTIVE:
                // In SEMI_ACTIVE the track is only preloaded; position -1 tells the parent it is
                // not playing, and nextPosition holds where it will start.
                next.load(raise.track, cuePoints);
                context().parent().tell(new Sequence.Next(next.track, -1), self());
                nextPosition = cueIn(next.cuePoints, next.track.duration);
                switchState(ACTIVE);
                break;

            case FALL_IDLE:
                // In FALL_IDLE current is already fading out, so the new track starts straight
                // away on next and overlaps the fade; the pending fall then ends the old track.
                next.load(raise.track, cuePoints);
                next.play();
                nextStart = milliseconds();
                context().parent().tell(new Sequence.Next(next.track, cueIn(next.cuePoints, next.track.duration)), self());
                next.fadeIn();
                switchState(FALL_SEMI_ACTIVE);
                break;

            case ACTIVE:
                // In ACTIVE the queued track is replaced by loading over the next handle; the
                // state stays ACTIVE.
                next.load(raise.track, cuePoints);
                context().parent().tell(new Sequence.Next(next.track, -1), self());
                nextPosition = cueIn(next.cuePoints, next.track.duration);
                break;

            case FALL_SEMI_ACTIVE:
                // With both decks busy the Raise is refused; the Raise overload sends the message
                // itself back to the sender rather than a Rejected.
                reject(raise);
                break;

            default:
                throw new IllegalStateException("Unexpected state: " + state);
        }
    }

    /**
     * Only a queued next track can be dropped: ACTIVE returns to SEMI_ACTIVE and the sender gets
     * Lowered with that track, while any other state answers Rejected.
     */
    private void onLower() {
        switch (state) {
            case ACTIVE:
                switchState(SEMI_ACTIVE);
                sender().tell(new Lowered(next.track), self());
                break;

            default:
                reject(Lower.SINGLETON);
                break;
        }
    }

    protected void onFall() {
        onFall(Fall.SINGLETON);
    }

    /**
     * A Fall carrying a state equal to the current one is rejected; a Fall without a state is
     * always accepted.
     */
    protected void onFall(Fall fall) {
        if(fall.state() != null && state.equals(fall.state())) {
            reject(fall);
            return;
        }

        // Cleared before the switch so a fall runs only once; each branch that needs another one
        // schedules it again.
        fallTime = Long.MAX_VALUE;
        switch (state) {
            case IDLE:
                // Ignore
                break;

            // First stage of an end with nothing queued: fade out, then fall again after the
            // out-transition length, converted from milliseconds to bytes.
            case SEMI_ACTIVE:
                current.fadeOut();
                scheduleFall(MILLISECONDS.toBytes(transitionOut(current.track)));
                switchState(FALL_IDLE);
                break;

            case FALL_IDLE:
                // The fade-out has run, so the fader is put back to zero and the transport stopped
                // before the handles swap.
                current.resetFader();
                current.stop();
                flip();
                switchState(IDLE);
                break;

            case ACTIVE:
                // Crossfade: the old track fades out while next starts at nextPosition with its
                // own fade-in, and the second fall comes after the old track's out transition.
                current.fadeOut();
                next.play();
                nextStart = milliseconds();
                context().parent().tell(new Sequence.Next(next.track, nextPosition), self());
                next.fadeIn();
                scheduleFall(MILLISECONDS.toBytes(transitionOut(current.track)));
                switchState(FALL_SEMI_ACTIVE);
                break;

            case FALL_SEMI_ACTIVE:
                // Reads next.outTime before flip(), since afterwards that handle is current.
                // Reported position is elapsed time plus start point, e.g. nextStart 10000, now
                // 14000, nextPosition 2000 gives 6000.
                current.resetFader();
                current.stop();
                scheduleFall(next.outTime - bytes());
                flip();
                context().parent().tell(new Sequence.Current(current.track, milliseconds() - nextStart + nextPosition), self());
                switchState(SEMI_ACTIVE);
                break;
            default:
                throw new IllegalStateException("Unexpected state: " + state);
        }
    }

    private void onSeek(Seek seek) {
        // Seeks are ignored while state.isFall() is true, since a fade is then running on the
        // decks.
        if(state.isFall()) return;

        if("current".equals(seek.key)) {
            current.seek(seek.target);
        } else if("next".equals(seek.key)) {
            next.seek(seek.target);
        } else {
            unhandled(seek);
        }
    }

    private void onFrameSought(FrameSought sought) {
        if(current.deck.equals(sender())) {
            // A current-deck seek moves the end: cueOut 180000 with position 60000 schedules the
            // fall after 120000 ms worth of bytes.
            long cueOut = cueOut(current.cuePoints, current.track.duration);

            scheduleFall(MILLISECONDS.toBytes(cueOut - sought.position));

            context().parent().tell(new Sequence.Current(current.track, sought.position), self());
        } else if(next.deck.equals(sender())) {
            // A next-deck reply only records the position, which the crossfade in onFall then
            // announces and uses for position reports.
            nextPosition = sought.position;

            context().parent().tell(new Sequence.Next(next.track, nextPosition), self());
        } else {
            unhandled(sought);
        }
    }

    protected void onDecodeError(DecodeError error) {
        String key = null;
        // current is matched first, so if both handles hold the same uri the error carries
        // current's key.
        if(current.track != null && error.uri.equals(current.track.uri)) {
            key = current.track.key;
        } else if(next.track != null && error.uri.equals(next.track.uri)) {
            key = next.track.key;
        }
        if(key != null) {
            context().parent().tell(new DecodeError(error.cause, key), self());
        } else {
            log.warning("Decode error for unknown track: [{}]", error.uri);
        }
    }

    // delay is measured in bytes of audio, like bytes()
    protected void scheduleFall(long delay) {
        // Absolute target, so a later call replaces any earlier pending fall.
        fallTime = bytes() + delay;
    }

    protected void reject(Raise raise) {
        sender().tell(raise, self());
    }

    protected void reject(Protocol.Act act) {
        sender().tell(new Rejected(act), self());
    }

    /**
     * Every transition, including the first one made in the constructor, sends Switched to the
     * parent.
     */
    protected void switchState(Sequence.State state) {
        this.state = state;
        context().parent().tell(new Switched(state), self());
    }

    /**
     * A negative in length falls back to transitionTime.
     */
    private long transitionIn(CuePoints cuePoints) {
        CuePoint cueIn = cuePoints.in;
        return cueIn.length < 0 ? transitionTime : cueIn.length;
    }

    /**
     * Cues are rebuilt from the track on each call, so the current transitionTime and
     * crossFadeOffset apply.
     */
    private long transitionOut(Track track) {
        // A track without cue points gets its out cue from the options.
        CuePoint cueOut = cuePoints(track).out;
        return cueOut.length < 0 ? transitionTime : cueOut.length;
    }

    /**
     * Keeps at least the in-transition before the end: duration 10000, in.start 9000, length 4000
     * gives 6000. A negative duration yields 0.
     */
    private long cueIn(CuePoints cuePoints, long duration) {
        if(duration < 0) return 0;

        long cueIn = cuePoints.in.start;
        return cueIn > (duration - transitionIn(cuePoints)) ? duration - transitionIn(cuePoints) : cueIn;
    }

    private long cueOut(CuePoints cuePoints, long duration) {
        // A negative duration yields Long.MAX_VALUE, so such a track never reaches its out cue; a
        // negative out.start falls back to duration minus crossFadeOffset.
        if(duration < 0) return Long.MAX_VALUE;

        return cuePoints.out.start < 0 ? duration - crossFadeOffset : cuePoints.out.start;
    }

    /**
     * Holds one chain's actor refs plus the loaded track. inTime and outTime are bytes() values,
     * and sought is the millisecond position last sent to the deck.
     */
    protected class TrackHandle {
        ActorRef deck;
        ActorRef fader;
        ActorRef transport;
        Track track;
        CuePoints cuePoints;
        long inTime;
        long outTime;

        long sought;
        /**
         * Set only by seek(), so updateCues keeps a seeked position instead of resetting it to the
         * cue-in.
         */
        boolean hasSought;

        private TrackHandle(ActorRef deck, ActorRef fader, ActorRef transport) {
            this.deck = deck;
            this.fader = fader;
            this.transport = transport;
        }

        /**
         * Load is scheduled before the SeekFrame to the cue-in, both with delay 0; hasSought is
         * cleared because the new track has no seek yet.
         */
        void load(Track track, CuePoints cuePoints) {
            this.track = track;
            this.cuePoints = cuePoints;
            this.hasSought = false;

            schedule(new DelayedMessage(0, deck, new Load(track.fullUri()), self()));
            schedule(new DelayedMessage(0, deck, new SeekFrame(sought = cueIn(cuePoints, track.duration)), self()));
        }

        void play() {
            // cueIn is negative only when duration is shorter than transitionIn: duration 2000
            // with a 4000 transition gives -2000, so FlipPlay is delayed by 2000.
            long in = cueIn(cuePoints, track.duration);
            schedule(new DelayedMessage(
                in < 0 ? -in : 0, transport, new Transport.FlipPlay(), self()
            ));

            // outTime is how much audio remains from the sought point to the out cue, added to the
            // bytes() value when play starts; e.g. cueOut 196000 with sought 0 gives 196000 ms
            // worth of bytes.
            inTime = bytes();
            if(track.duration < 0) {
                this.outTime = Long.MAX_VALUE;
            } else {
                this.outTime = inTime + MILLISECONDS.toBytes(cueOut(cuePoints, track.duration) - sought);
            }
        }

        /**
         * stop() sends the same FlipPlay message that play() schedules, with no delay.
         */
        void stop() {
            schedule(new DelayedMessage(0, transport, new Transport.FlipPlay(), self()));
        }

        void fadeIn() {
            // Built for each fade-in from this track's in transition.
            schedule(new DelayedMessage(0, fader, new FadeIn(transitionIn(cuePoints)), self()));
        }

        void fadeOut() {
            // Built for each fade-out from this track's out transition.
            schedule(new DelayedMessage(0, fader, new FadeOut(transitionOut(track)), self()));
        }

        void resetFader() {
            schedule(new DelayedMessage(0, fader, Reset.ZERO, self()));
        }

        /**
         * Records the target so outTime calculations and updateCues count from it.
         */
        void seek(long target) {
            schedule(new DelayedMessage(0, deck, new SeekFrame(target), self()));

            sought = target;
            hasSought = true;
        }

        /**
         * Redoes the cues and outTime with the current options while keeping inTime, so a playing
         * track's end moves without restarting it.
         */
        void updateCues() {
            cuePoints = cuePoints(track);

            if(!hasSought)
                sought = cueIn(cuePoints, track.duration);

            if(track.duration < 0) {
                this.outTime = Long.MAX_VALUE;
            } else {
                this.outTime = inTime + MILLISECONDS.toBytes(cueOut(cuePoints, track.duration) - sought);
            }
        }
    }

    /**
     * Each negative field gets its default: in.start 0, lengths transitionTime, out.start duration
     * minus crossFadeOffset. A track with null cuePoints gets all four defaults.
     */
    private CuePoints cuePoints(Track track) {
        CuePoints cues;
        if(track.cuePoints != null) {
            long inStart = track.cuePoints.in.start;
            long inLength = track.cuePoints.in.length;
            long outStart = track.cuePoints.out.start;
            long outLength = track.cuePoints.out.length;

            inStart = inStart < 0 ? 0 : inStart;
            inLength = inLength < 0 ? transitionTime : inLength;
            outStart = outStart < 0 ? (track.duration - crossFadeOffset) : outStart;
            outLength = outLength < 0 ? transitionTime : outLength;

            cues = new CuePoints(
                    new CuePoint(inStart, inLength),
                    new CuePoint(outStart, outLength)
            );
        } else {
            cues = new CuePoints(
                    new CuePoint(0, transitionTime),
                    new CuePoint(track.duration - crossFadeOffset, transitionTime)
            );
        }

        return cues;
    }

    /**
     * Built from JSON with long fields narrowed to int by a cast; onCrossFadeOptions applies the
     * clamp on transitionTime.
     */
    public static final class CrossFadeOptions {
        public final int crossFadeOffset;
        public final int transitionTime;

        @JsonCreator
        public CrossFadeOptions(
                @JsonProperty("crossFadeOffset") long crossFadeOffset,
                @JsonProperty("transitionTime") long transitionTime
        ) {
            this.crossFadeOffset = (int) crossFadeOffset;
            this.transitionTime = (int) transitionTime;
        }
    }
}
