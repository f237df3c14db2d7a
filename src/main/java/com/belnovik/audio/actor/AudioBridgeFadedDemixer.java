/*
 * Adds a Transport with gain fading and a play switch to the demixer. SetGain and FlipPlay change
 * it, and the sender gets the resulting state tagged with id. Every bridge packet passes through
 * the Transport before it is emitted. On linking to a drain, the actor tells that drain its
 * current gain and play state.
 */
package com.belnovik.audio.actor;

import akka.actor.ActorRef;

import com.belnovik.audio.AudioBridge;
import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.Fader;
import com.belnovik.audio.Transport;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.protocol.Protocol;

/**
 * Same as demixer, plus fading for play flipping, reacts to gain controls.
 */
public class AudioBridgeFadedDemixer extends AudioBridgeDemixer {
    /**
     * Built with Fader.State.ONE and true; it holds the gain and play state that the replies
     * report.
     */
    private final Transport transport = new Transport(Fader.State.ONE, true);
    /**
     * Kept here because the parent's id is private; it tags every reply.
     */
    private final String id;

    public AudioBridgeFadedDemixer(AudioBridge bridge, ActorRef drain, ActorRef source) {
        super(bridge, drain, source);
        // todo: null gain default
        id = null;
    }

    public AudioBridgeFadedDemixer(AudioBridge bridge, ActorRef drain, ActorRef source, String id) {
        super(bridge, drain, source, id);
        this.id = id;
    }

    @Override
    protected void onMessage(Protocol.Message message) throws Exception {
        if (message instanceof AudioControl.Transport.SetGain) {
            onSetGain((AudioControl.Transport.SetGain) message);
        } else if (message instanceof AudioControl.Transport.FlipPlay) {
            onFlipPlay((AudioControl.Transport.FlipPlay) message);
        } else super.onMessage(message);
    }

    private void onSetGain(AudioControl.Transport.SetGain command) {
        transport.fade(command.value);
        sender().tell(new AudioControl.Transport.GainSet(command.value, id), self());
    }

    private void onFlipPlay(AudioControl.Transport.FlipPlay command) {
        // The reply carries the state returned by flipPlay rather than the requested value.
        boolean on = transport.flipPlay(command.on);
        sender().tell(new AudioControl.Transport.PlayFlipped(on, id), self());
    }

    @Override
    protected void emit(AudioProtocol.Flow.Packet packet) {
        // Fading comes before the demixer stores the packet, so the later subtraction removes the
        // faded signal that actually went downstream.
        super.emit(transport.process(packet));
    }

    protected class AudioBridgeFadedDesign extends AudioBridgeDesign {

        protected class AudioBridgeSourceDesign extends ProcessorSourceDesign {
            @Override
            protected void onAttached(AudioLink.AudioAttached onAttached) {
                super.onAttached(onAttached);
                // The sender of AudioAttached is the drain, so it learns the gain and play state
                // as soon as the link forms.
                sender().tell(new AudioControl.Transport.GainSet(transport.gain(), id), self());
                sender().tell(new AudioControl.Transport.PlayFlipped(transport.isOn(), id), self());
            }
        }

        @Override
        protected ProcessorSourceDesign makeSourceDesign() {
            return new AudioBridgeSourceDesign();
        }
    }

    @Override
    protected Design makeDesign() {
        return new AudioBridgeFadedDesign();
    }
}
