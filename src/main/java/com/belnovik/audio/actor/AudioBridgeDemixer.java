/*
 * Subtracts, sample by sample, what this actor last emitted downstream from each packet coming
 * back from upstream. It keeps a retained duplicate of each emitted packet until it is used once
 * or replaced by the next emit. With nothing stored, upstream packets pass unchanged.
 */
package com.belnovik.audio.actor;

import akka.actor.ActorRef;

import com.belnovik.audio.AudioBridge;
import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.AudioUtils;
import com.belnovik.fluo.utils.Memory;

import io.netty.buffer.ByteBuf;

/**
 * Same as regular adapter, plus demixing of packets.
 */
public class AudioBridgeDemixer extends AudioBridgeAdapter {

    public AudioBridgeDemixer(AudioBridge bridge, ActorRef drain, ActorRef source) {
        super(bridge, drain, source);
    }

    public AudioBridgeDemixer(AudioBridge bridge, ActorRef drain, ActorRef source, String id) {
        super(bridge, drain, source, id);
    }

    /**
     * Null until a bridge packet is emitted; silence made by emitSilence goes through the design
     * and skips emit, so it is never stored.
     */
    protected AudioProtocol.Flow.Packet lastPacket;

    @Override
    public void postStop() throws Exception {
        super.postStop();
        if (lastPacket != null) {
            releasePacket();
        }
    }

    protected void releasePacket() {
        // Drops the retain taken in emit.
        lastPacket.data.release();
        lastPacket = null;
    }

    @Override
    protected void emit(AudioProtocol.Flow.Packet packet) {
        if (lastPacket != null) {
            releasePacket();
        }
        // Retaining keeps the data alive after downstream releases the emitted packet; the
        // duplicate keeps its own reader index, since a mixer downstream reads the same buffer.
        lastPacket = new AudioProtocol.Flow.Packet(packet.data.retain().duplicate());
        super.emit(packet);
    }

    @Override
    protected void onPacket(AudioProtocol.Flow.Packet packet) {
        if (lastPacket != null) {
            packet = process(packet);
            super.onPacket(packet);
        } else super.onPacket(packet);
    }

    protected AudioProtocol.Flow.Packet process(AudioProtocol.Flow.Packet packet) {
        int bytes = packet.data.readableBytes();
        ByteBuf data = Memory.ALLOCATOR.buffer(bytes, bytes);

        while (packet.data.isReadable()) {
            // Example: incoming 1000 minus emitted 300 gives 700, which passes through
            // AudioUtils.clipCheck; each incoming sample reads one stored sample, so the incoming
            // packet must not be longer.
            int sample = packet.data.readShort() - lastPacket.data.readShort();
            data.writeShort(AudioUtils.clipCheck(sample));
        }
        packet.data.release();
        // The stored packet is used once; the next upstream packet passes unchanged unless another
        // emit happens first.
        releasePacket();
        return new AudioProtocol.Flow.Packet(data);
    }
}
