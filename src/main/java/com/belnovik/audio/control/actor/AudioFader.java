/*
 * An actor that passes audio packets through a Fader and emits the result. Fade and Reset messages
 * change the fader between packets. Every later packet is shaped by the latest command, because
 * the actor handles its messages one at a time.
 */
package com.belnovik.audio.control.actor;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.Fader;
import com.belnovik.audio.actor.AudioActor;

public class AudioFader extends AudioActor.Processor {

    /**
     * Owned by this actor alone; it is changed only from message handlers, so it needs no locking.
     */
    private final Fader fader;

    public AudioFader(Fader.State state) {
        fader = new Fader(state);
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof Fade) {
            onFade((Fade) message);
        } else if (message instanceof Reset) {
            onReset((Reset) message);
        } else {
            super.onReceive(message);
        }
    }

    private void onFade(Fade fade) {
        // The argument order differs from Fade's constructor: the target comes first here.
        // AudioTransport gives the duration in milliseconds.
        fader.fade(fade.target, fade.duration);
    }

    private void onReset(Reset reset) {
        // Sets the gain and state at once, with no ramp, unlike Fade.
        fader.reset(reset.gain, reset.state);
    }

    @Override
    protected void onPacket(AudioProtocol.Flow.Packet packet) {
        emit(fader.process(packet));
    }

    public static class Fade {

        /**
         * Length of the ramp; the only caller shown uses milliseconds.
         */
        public final long duration;
        /**
         * Gain to ramp toward, with 0 for silence and 1 for full level, as FadeIn and FadeOut use.
         */
        public final double target;

        public Fade(long duration, double target) {
            this.duration = duration;
            this.target = target;
        }

    }

    public static final class FadeIn extends Fade {

        public FadeIn(long duration) {
            super(duration, 1);
        }

    }

    public static final class FadeOut extends Fade {

        public FadeOut(long duration) {
            super(duration, 0);
        }

    }

    public static final class Reset {

        /**
         * Puts the fader in its ZERO state with zero gain.
         */
        public static final Reset ZERO = new Reset(Fader.State.ZERO, 0);

        public final Fader.State state;
        public final double gain;

        public Reset(Fader.State state, double gain) {
            this.state = state;
            this.gain = gain;
        }

    }

}
