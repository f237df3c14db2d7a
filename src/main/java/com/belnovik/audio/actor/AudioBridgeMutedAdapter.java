/*
 * Adapter that emits zeros: each bridge data packet is swapped for silence of equal length.
 */
package com.belnovik.audio.actor;

import akka.actor.ActorRef;

import com.belnovik.audio.AudioBridge;
import com.belnovik.audio.AudioProtocol;
import com.belnovik.netty.buffer.ZeroBuf;

/**
 * Same as regular adapter, but zeros the packets it emits.
 */
public class AudioBridgeMutedAdapter extends AudioBridgeAdapter {

    public AudioBridgeMutedAdapter(AudioBridge bridge, ActorRef drain, ActorRef source) {
        super(bridge, drain, source);
    }

    @Override
    protected void emit(AudioProtocol.Flow.Packet packet) {
        if (packet.silence) super.emit(packet);
        else {
            super.emit(new AudioProtocol.Flow.Packet(ZeroBuf.allocate(packet.data.readableBytes()), true));
            // The original is released because only the zero packet is passed on.
            packet.data.release();
        }
    }
}
