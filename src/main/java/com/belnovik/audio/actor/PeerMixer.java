/*
 * Mixer actor that tracks which peer attached under each tag and routes SetGain and FlipPlay acts
 * to the peer with the matching tag. Transport feedback is forwarded to the parent, and other
 * messages go to AudioMixer's handling. Acts with a null or unknown tag are dropped.
 */
package com.belnovik.audio.actor;

import akka.actor.ActorRef;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.protocol.Protocol;

import java.util.HashMap;
import java.util.Map;

public class PeerMixer extends AudioMixer {

  /**
   * Tag to attaching actor; a later attach with the same tag replaces the earlier entry.
   */
  private final Map<String, ActorRef> peers = new HashMap<>();

  @Override protected void onMessage(final Protocol.Message message) throws Exception {
    if (message instanceof AudioControl.Transport) onTransport((AudioControl.Transport) message);
    else super.onMessage(message);
  }

  private void onTransport(AudioControl.Transport message) {
    // Transport acts other than SetGain and FlipPlay, and Transport messages that are neither acts
    // nor feedback, are ignored.
    if (message instanceof Protocol.Act) {
      if (message instanceof AudioControl.Transport.SetGain) onSetGain((AudioControl.Transport.SetGain) message);
      else if (message instanceof AudioControl.Transport.FlipPlay) onFlipPlay((AudioControl.Transport.FlipPlay) message);
    } else if (message instanceof Protocol.Feedback) context().parent().tell(message, self());
  }

  private void onSetGain(final AudioControl.Transport.SetGain message) {
    if (message.tag == null) return;
    final ActorRef peer = this.peers.get(message.tag);
    if (peer != null) peer.tell(message, self());
  }

  private void onFlipPlay(final AudioControl.Transport.FlipPlay message) {
    if (message.tag == null) return;
    final ActorRef peer = this.peers.get(message.tag);
    if (peer != null) peer.tell(message, self());
  }

  /**
   * Plugs in a drain design that records and forgets peers as they attach and detach.
   */
  @Override protected AudioActor.Processor.Design makeDesign() {
    return new PeerMixerDesign();
  }

  protected class PeerMixerDesign extends MixerDesign {

    @Override protected AudioActor.ProcessorDesign.ProcessorDrainDesign makeDrainDesign() {
      return new PeerMixerDrainDesign();
    }

    protected class PeerMixerDrainDesign extends MixerDrainDesign {

      @Override protected void onAttach(final AudioProtocol.AudioLink.AudioAttach attach) {
        super.onAttach(attach);
        if (attach.tag != null) {
          // The sender of the attach message is taken as the peer.
          peers.put(attach.tag, PeerMixer.this.sender());
        }
      }

      @Override protected void onDetach(AudioProtocol.AudioLink.AudioDetach detach) {
        super.onDetach(detach);
        if (detach.tag != null) {
          // Only the leaving peer's own mapping goes; a newer peer with the same tag stays.
          peers.remove(detach.tag, PeerMixer.this.sender());
        }
      }

    }

  }

}
