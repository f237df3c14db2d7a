/*
 * Mixes the audio of any number of attached sources into one packet per downstream pull. A pull is
 * forwarded to every attached source, or answered with silence when none is attached. Each reply
 * is held in packetMap until every attached source has answered; mixPackets then either forwards
 * the one non-silent reply or sums all replies sample by sample into a new buffer. Attaches and
 * detaches may arrive while a pull is pending: a new source is sent the pending pull, and a
 * leaving source's reply is either released or, through leaving, dropped when it arrives. reset
 * ends each round and releases any held buffers.
 */
package com.belnovik.audio.actor;

import akka.actor.ActorRef;

import com.belnovik.audio.AudioProtocol.AudioLink.AudioAttach;
import com.belnovik.audio.AudioProtocol.AudioLink.AudioAttached;
import com.belnovik.audio.AudioProtocol.AudioLink.AudioDetach;
import com.belnovik.audio.AudioProtocol.AudioLink.AudioDetached;
import com.belnovik.audio.AudioProtocol.Flow.Packet;
import com.belnovik.audio.AudioProtocol.Flow.Pull;
import com.belnovik.audio.AudioUtils;
import com.belnovik.fluo.utils.Memory;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AudioMixer extends AudioActor.Processor {
    private final Set<ActorRef> sources = new HashSet<>();
    /**
     * Sources that left before answering the pending pull; their answer is dropped when it comes.
     */
    private final Set<ActorRef> leaving = new HashSet<>();
    private final Map<ActorRef, Packet> packetMap = new HashMap<>();
    private final List<Packet> packets = new ArrayList<>();
    /**
     * This is non-null only while a pull is out to the sources; attach and detach check it to know
     * whether a round is open.
     */
    private Pull lastPull = null;
    /**
     * The exact byte size every reply must have, which is pull.force * 4; it is -1 between rounds.
     */
    private int pullBytes = -1;
    private int silencePackets = 0;
    /**
     * The most recent non-silent reply in packetMap, forwarded as is when it is the only
     * non-silent one.
     */
    private Packet lastPacket = null;

    @Override
    public void postStop() {
        reset();
    }

    @Override
    protected Design makeDesign() {
        return new MixerDesign();
    }

    protected class MixerDesign extends Design {
        protected MixerDesign() {
            logSilenceWarning = false;
        }

        @Override
        protected ProcessorDrainDesign makeDrainDesign() {
            return new MixerDrainDesign();
        }

        protected class MixerDrainDesign extends ProcessorDrainDesign {
            @Override
            protected void onAttach(final AudioAttach attach) {
                final ActorRef source = sender();

                if(sources.contains(source)) {
                    throw new IllegalStateException("Already attached.");
                }

                sources.add(source);
                source.tell(new AudioAttached(attach.tag), self());

                // If attach occurs while mixer is waiting for pull responses from other sources,
                // send a pull to the new source.
                if(lastPull != null) {
                    source.tell(lastPull, self());
                }

                log.info("Attached: [{}].", source.path());
            }

            @Override
            protected void onDetach(final AudioDetach detach) {
                final ActorRef source = sender();

                if(!sources.contains(source)) {
                    throw new IllegalStateException("Not attached.");
                }

                sources.remove(source);

                // A source that already replied has its held packet released and the counters
                // corrected; a source that had not yet replied to a pending pull is marked as
                // leaving, so its late reply is dropped.
                final Packet packet = packetMap.remove(source);
                if(packet != null) {
                    packet.data.release();
                    if(packet.silence) silencePackets--;
                    // A live packet still waiting in the map takes the place of the one dropped.
                    else if(packet == lastPacket)
                        lastPacket = packetMap.values().stream().filter(p -> !p.silence).findAny().orElse(null);
                } else if(lastPull != null) {
                    leaving.add(source);
                }

                // Is mixer waiting for pipeline?
                if(lastPull != null) {
                    // Is detach the last expected response?
                    if(packetMap.size() == sources.size()) {
                        // Source list is empty, write silence.
                        if(sources.isEmpty()) {
                            design.emitSilence(lastPull);
                        } else {
                            // Example: with sources A and B, A has replied with live audio and B
                            // detaches first; the map and source counts are then both 1, so A's
                            // packet is forwarded alone.
                            mixPackets();
                        }
                        reset();
                    }
                }

                source.tell(new AudioDetached(detach.tag), self());

                log.info("Detached: [{}].", source.path());
            }

            @Override
            protected void onPacket(final Packet packet) {
                if(leaving.remove(sender())) {
                    packet.data.release();
                    return;
                }
                if(!sources.contains(sender())) {
                    throw new RuntimeException("Unexpected packet.");
                }
                handle(packet);
            }
        }

        @Override
        void handle(final Pull pull) {
            if(!packetMap.isEmpty()) {
                throw new IllegalStateException("Pull while packets pending.");
            }

            if(sources.isEmpty()) {
                emitSilence(pull);
            } else {
                lastPull = pull;
                // Example: a force of 441 gives 1764 bytes per reply, which mixPackets reads as
                // 882 shorts.
                pullBytes = pull.force * 4;
                for(final ActorRef source : sources) {
                    source.tell(pull, self());
                }
            }
        }
    }

    @Override
    protected final void onPacket(final Packet packet) {
        final ActorRef source = sender();

        if(packetMap.containsKey(source)) {
            throw new RuntimeException("Packet overflow: " + source.path());
        }

        // Every reply must be exactly pullBytes long, so the mixing loop can read the same number
        // of shorts from each one.
        if(packet.data.readableBytes() != pullBytes) {
            throw new RuntimeException("Packet size mismatch: " + source.path());
        }

        packetMap.put(source, packet);

        if(packet.silence) {
            silencePackets++;
        } else {
            lastPacket = packet;
        }

        if(packetMap.size() == sources.size()) {
            mixPackets();
            reset();
        }
    }

    protected void mixPackets() {
        // With 3 sources and 2 silent replies, 3 - 2 = 1, so the live packet is forwarded without
        // copying; rounds where every reply is silent fall through to summing.
        if(sources.size() - silencePackets == 1) {
            // The packet is retained because reset releases every packet still in packetMap,
            // including this one.
            lastPacket.data.retain();
            emit(lastPacket);
        } else {
            packets.addAll(packetMap.values());
            // Clearing the map here keeps reset from releasing these buffers a second time; they
            // are released below, after mixing.
            packetMap.clear();

            final ByteBuf data = Memory.ALLOCATOR.buffer(pullBytes, pullBytes);

            final int sampleCount = lastPull.force * 2;
            int sample;
            for(int i = 0; i < sampleCount; i++) {
                sample = 0;
                for(final Packet packet : packets) {
                    // Summing in an int lets a total such as 30000 + 30000 = 60000 exceed the
                    // short range before AudioUtils.clipCheck is applied.
                    sample += packet.data.readShort();
                }
                data.writeShort(AudioUtils.clipCheck(sample));
            }

            for(final Packet packet : packets) {
                packet.data.release();
            }
            packets.clear();

            emit(new Packet(data));
        }
    }

    private void reset() {
        if(!packetMap.isEmpty()) {
            for(final Packet packet : packetMap.values()) {
                packet.data.release();
            }
            packetMap.clear();
        }
        lastPull = null;
        pullBytes = -1;
        lastPacket = null;
        silencePackets = 0;
    }
}
