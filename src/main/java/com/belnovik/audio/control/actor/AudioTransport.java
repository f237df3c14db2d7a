/*
 * A play/pause and volume stage for an audio stream. Audio from upstream sources is routed through
 * a child AudioFader so that starting, stopping and gain changes ramp smoothly and do not jump.
 * Stopping is two-phase: a fade-out starts and its end position in stream bytes is recorded, and
 * checkSchedule switches playback off once the stream reaches that position. Each change of play
 * state or gain is reported to the parent as PlayFlipped or GainSet. While off, the drain answers
 * pulls with silence.
 */
package com.belnovik.audio.control.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.AudioTimeUnit;
import com.belnovik.audio.Fader;
import com.belnovik.audio.actor.AudioActor;
import com.belnovik.audio.actor.AudioScheduler;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.protocol.Protocol;

public class AudioTransport extends AudioScheduler implements AudioControl.Transport {

    private static final int DEFAULT_PLAYBACK_FADE_MS = 50;
    /**
     * Gain changes ramp over a fixed 100 ms, separate from the play and stop fade length.
     */
    private static final int GAIN_FADE_MS = 100;

    private final int playbackFadeMS;
    /**
     * The fade length converted to a count of stream bytes, so the end of a fade-out can be
     * compared with bytes().
     */
    private final long playbackFadeBytes;
    private final AudioFader.FadeOut fadeOut;
    private final ActorRef fader;

    private boolean on;
    /**
     * Long.MAX_VALUE means no fade-out is pending. Any other value is the byte position at which
     * playback switches off.
     */
    private long fadeEndTime = Long.MAX_VALUE;
    /**
     * Last accepted gain in [0, 1]. The next fade-in ramps to this value.
     */
    private double gain;

    public AudioTransport(boolean playback) {
        this(playback, DEFAULT_PLAYBACK_FADE_MS);
    }

    public AudioTransport(boolean playback, int playbackFadeMS) {
        this.playbackFadeMS = playbackFadeMS;
        // The fade length is also sent to the fader in milliseconds; the byte count is used only
        // to find when a fade-out ends.
        playbackFadeBytes = AudioTimeUnit.MILLISECONDS.toBytes(playbackFadeMS);
        fadeOut = new AudioFader.FadeOut(playbackFadeMS);

        // Fader starts at state ONE when playing and ZERO when stopped, so the first play fades in.
        // The fader is attached to this actor so that its output feeds this transport.
        fader = context().actorOf(Props.create(AudioFader.class,
                playback ? Fader.State.ONE : Fader.State.ZERO), "fader");
        attach(fader, self());

        // The parent gets the initial play state and a gain of 1 before any message is handled.
        flipPlay(playback);
        gainSet(1.);
    }

    @Override
    protected void onMessage(Protocol.Message message) throws Exception {
        if (message instanceof Transport) {
            if (message instanceof Transport.FlipPlay) {
                onFlipPlay((Transport.FlipPlay) message);
            } else if (message instanceof Transport.SetGain) {
                onSetGain((Transport.SetGain) message);
            } else {
                // Transport messages other than FlipPlay and SetGain are rejected with an
                // exception and are not passed on.
                throw new IllegalArgumentException("Unexpected transport message: " + message);
            }
        } else {
            super.onMessage(message);
        }
    }

    @Override
    protected void checkSchedule() {
        super.checkSchedule();
        // Once the stream passes the recorded end, the stop is made final. For example, a fade
        // started at position 1000 with a fade of 200 bytes ends at the first check where bytes()
        // is at least 1200.
        if (fadeEndTime <= bytes()) {
            onFadeEnd();
        }
    }

    // Flip

    private void onFlipPlay(Transport.FlipPlay flipPlay) {
        // A null on toggles; an explicit value equal to the current state does nothing, and a
        // running fade-out counts as stopped.
        if (flipPlay.on != null && flipPlay.on == (on && fadeEndTime == Long.MAX_VALUE)) {
            return;
        }
        // There are three cases. If playing, a fade-out starts, but `on` stays true so audio keeps
        // flowing while it runs. If already fading out, the fade turns back up to the gain and the
        // pending stop is cancelled. If stopped, the fader ramps up from its faded-out level and
        // playback resumes at once.
        if (on) {
            if (fadeEndTime == Long.MAX_VALUE) {
                fader.tell(fadeOut, self());
                fadeEndTime = bytes() + playbackFadeBytes;
            } else {
                fader.tell(new AudioFader.Fade(playbackFadeMS, gain), self());
                fadeEndTime = Long.MAX_VALUE;
            }
        } else {
            fader.tell(new AudioFader.Fade(playbackFadeMS, gain), self());
            flipPlay(true);
        }
    }

    private void onFadeEnd() {
        if (!on) {
            // fadeEndTime is set only while on is true, so reaching it while off breaks that rule.
            throw new IllegalStateException("Unexpected playback state.");
        }
        fadeEndTime = Long.MAX_VALUE;
        flipPlay(false);
    }

    private void flipPlay(boolean on) {
        // Every change is reported to the parent, including the reversal of a pending stop, which
        // goes through this method only when a new play begins.
        this.on = on;
        context().parent().tell(new Transport.PlayFlipped(on), self());
    }

    // Gain

    private void onSetGain(Transport.SetGain setGain) {
        double gain = setGain.value;
        // Values outside [0, 1] are clamped: 1.5 becomes 1 and -0.2 becomes 0. A clamped value
        // equal to the current gain sends nothing and is not reported.
        if (gain > 1) {
            gain = 1.;
        } else if (gain < 0) {
            gain = 0.;
        }
        if (this.gain == gain) {
            return;
        }
        // While stopped or stopping the fader is left alone; the new gain is applied by the fade-in
        // on the next play.
        if (on && fadeEndTime == Long.MAX_VALUE) {
            fader.tell(new AudioFader.Fade(GAIN_FADE_MS, gain), self());
        }
        gainSet(gain);
    }

    private void gainSet(double gain) {
        this.gain = gain;
        context().parent().tell(new Transport.GainSet(gain), self());
    }

    // Design

    @Override
    protected Processor.Design makeDesign() {
        return new TransportDesign();
    }

    class TransportDesign extends Design {

        @Override
        protected ProcessorDrainDesign makeDrainDesign() {
            return new TransportDrainDesign();
        }

        class TransportDrainDesign extends ProcessorDrainDesign {

            @Override
            protected void onAttach(AudioLink.AudioAttach attach) {
                if (sender().equals(fader)) {
                    super.onAttach(attach);
                } else {
                    // Any other actor that asks to feed the transport is attached to the fader
                    // instead, so all sources pass through it. Only the fader itself is linked
                    // directly to this drain.
                    AudioActor.attach(sender(), fader);
                }
            }

            @Override
            protected void onDetach(AudioLink.AudioDetach detach) {
                if (sender().equals(fader)) {
                    super.onDetach(detach);
                } else {
                    // Detach requests are redirected the same way, matching how onAttach
                    // redirected the attachment.
                    AudioActor.detach(sender(), fader);
                }
            }

            @Override
            protected void drag(AudioProtocol.Flow.Pull pull) {
                // While off, pulls are answered with silence and upstream is not pulled. During a
                // fade-out `on` is still true, so the faded audio is still dragged.
                if (on) {
                    super.drag(pull);
                } else {
                    emitSilence(pull);
                }
            }

        }

    }

}
