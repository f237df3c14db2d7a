/*
 * Fans one upstream stream out to many drains, merging their pulls into one upstream request per
 * round. Every active drain must pull with the same force. Once all of them have pulled,
 * mergedPull either drags upstream or, with no upstream source, feeds a ZeroBuf packet straight
 * in, and onPacket then sends each drain its own duplicate of the data. Drains that attach while a
 * packet is awaited wait in a delayed set and join at that packet. A sequential attach links
 * drains one by one in the given order and holds back the merged pull until the last one is
 * linked.
 */
package com.belnovik.audio.actor;

import akka.actor.ActorRef;

import com.belnovik.audio.AudioProtocol.AudioLink.AudioAttached;
import com.belnovik.audio.AudioProtocol.AudioLink.AudioDetached;
import com.belnovik.audio.AudioProtocol.Flow.Packet;
import com.belnovik.audio.AudioProtocol.Flow.Pull;
import com.belnovik.netty.buffer.ZeroBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AudioSplitter extends AudioActor.Processor {
    private final Set<ActorRef> drains = new HashSet<>();
    /**
     * Pulls received this round from active drains, at most one per drain; the map is cleared when
     * the packet is sent.
     */
    private final Map<ActorRef, Pull> pullMap = new HashMap<>();

    private final Set<ActorRef> delayedDrains = new HashSet<>();
    /**
     * Pulls from delayed drains; a delayed drain that has one receives the packet now being
     * awaited.
     */
    private final Map<ActorRef, Pull> delayedPullMap = new HashMap<>();

    /**
     * Drains still to be linked in a sequential attach, head first; this is non-null only while a
     * sequence runs.
     */
    private List<AttachParams> sequentialDrains;

    private Pull mergedPull;
    private int pullBytes = -1;
    /**
     * True from the merged pull until its packet arrives; drains that attach in this window go to
     * delayedDrains.
     */
    private boolean waitingForPacket;

    @Override
    public void onReceive(final Object message) throws Exception {
        if(message instanceof SequentialAttach) {
            onSequentialAttach((SequentialAttach) message);
        } else {
            super.onReceive(message);
        }
    }

    private void onSequentialAttach(final SequentialAttach attach) {
        // Only one sequence may run at a time, and it must name at least one drain; the first
        // drain is linked here and onAttached links the rest.
        if(sequentialDrains != null) {
            throw new IllegalStateException("Sequential attach in progress.");
        }

        if(attach.drains.isEmpty()) {
            throw new IllegalArgumentException("Empty sequential attach.");
        }

        sequentialDrains = new ArrayList<>(attach.drains);
        log.info("Initiating sequential attach to: [{}].", sequentialDrains);
        final AttachParams params = sequentialDrains.get(0);
        attach(self(), params.drain, params.tag);
    }

    @Override
    protected Design makeDesign() {
        return new SplitterDesign();
    }

    class SplitterDesign extends Design {
        @Override
        protected ProcessorSourceDesign makeSourceDesign() {
            return new SplitterSourceDesign();
        }

        class SplitterSourceDesign extends ProcessorSourceDesign {
            @Override
            protected void onAttached(final AudioAttached attached) {
                final ActorRef drain = sender();

                if(drains.contains(drain)) {
                    throw new IllegalStateException("Already attached.");
                }

                if(waitingForPacket) {
                    delayedDrains.add(drain);
                } else {
                    drains.add(drain);
                }

                log.info("Attached to [{}].", drain.path());

                // If attached drain was attached via sequentialAttach, move onto attaching
                // to the next drain or complete sequential attach and schedule next pull.
                if(sequentialDrains == null) {
                    return;
                }

                // Attaches from other drains during a sequence do not advance it.
                if(!drain.equals(sequentialDrains.get(0).drain)) {
                    return;
                }

                sequentialDrains.remove(0);

                if(sequentialDrains.isEmpty()) {
                    sequentialDrains = null;
                    log.info("Sequential attach completed.");
                    // A pull held back during the sequence is issued once every active drain has
                    // pulled, unless a packet is already awaited.
                    if(pullMap.size() == drains.size() && !waitingForPacket) {
                        mergedPull();
                    }
                } else {
                    log.info("Continuing sequential attach to: [{}].", sequentialDrains);
                    final AttachParams params = sequentialDrains.get(0);
                    attach(self(), params.drain, params.tag);
                }
            }

            @Override
            protected void onDetached(final AudioDetached detached) {
                final ActorRef drain = sender();

                if(drains.contains(drain)) {
                    log.info("An active drain has left: [{}]", sender().path());
                    drains.remove(drain);
                    // Example: with drains A and B, A has pulled and B leaves without pulling; the
                    // pull count of 1 now equals the drain count of 1, so the round is issued. The
                    // empty check keeps a round from starting with no drains.
                    if(pullMap.containsKey(drain)) {
                        pullMap.remove(drain);
                    } else {
                        if(pullMap.size() == drains.size() && !waitingForPacket && !drains.isEmpty()) {
                            mergedPull();
                        }
                    }
                } else if(delayedDrains.contains(drain)) {
                    log.info("An delayed drain has left: [{}]", sender().path());
                    delayedDrains.remove(drain);
                    delayedPullMap.remove(drain);
                } else {
                    throw new IllegalStateException("Not attached.");
                }

                log.info("Detached from [{}].", drain.path());
            }

            @Override
            protected void onPull(final Pull pull) {
                if(delayedDrains.contains(sender())) {
                    // mergedPull holds the force of the round in progress, which a late drain must
                    // match.
                    if(pull.force != mergedPull.force) {
                        throw new RuntimeException("Pull mismatch.");
                    }
                    if(delayedPullMap.containsKey(sender())) {
                        throw new RuntimeException("Pull overflow.");
                    }
                    delayedPullMap.put(sender(), pull);
                } else {
                    if(!drains.contains(sender())) {
                        throw new RuntimeException("Unexpected pull.");
                    }
                    if(pullMap.containsKey(sender())) {
                        throw new RuntimeException("Pull overflow.");
                    }

                    handle(pull);
                }
            }
        }

        @Override
        void handle(final Pull pull) {
            // The first pull of a round sets its force and its byte size, force * 4; for example,
            // a force of 441 gives 1764 bytes.
            if(pullMap.isEmpty()) {
                mergedPull = pull;
                pullBytes = pull.force * 4;
            } else if(pull.force != mergedPull.force) {
                throw new RuntimeException("Pull mismatch.");
            }
            pullMap.put(sender(), pull);
            if(pullMap.size() == drains.size()) {
                mergedPull();
            }
        }
    }

    private void mergedPull() {
        // While a sequential attach runs, the round is held back; onAttached may issue it when the
        // sequence ends.
        if(sequentialDrains != null) {
            return;
        }
        waitingForPacket = true;

        // When the drain design has no upstream source recorded, a ZeroBuf of pullBytes bytes is
        // fed straight to onPacket as this round's packet.
        if(design.drainDesign.source == null) {
            AudioSplitter.this.onPacket(new Packet(ZeroBuf.allocate(pullBytes)));
        } else {
            drag(mergedPull);
        }
    }

    /**
     * Clears only the waiting flag and the merged pull; pullMap and the delayed sets are kept.
     */
    protected void reset() {
        waitingForPacket = false;
        mergedPull = null;
    }

    @Override
    protected void onPacket(final Packet packet) {
        if(!waitingForPacket) {
            throw new RuntimeException("Unexpected packet.");
        }

        // Delayed drains that have already pulled join now and receive this packet; the rest join
        // after it is sent and first receive the next one.
        if(!delayedDrains.isEmpty()) {
            Iterator<ActorRef> iterator = delayedDrains.iterator();
            ActorRef delayedDrain;
            while(iterator.hasNext()) {
                delayedDrain = iterator.next();
                if(delayedPullMap.containsKey(delayedDrain)) {
                    iterator.remove();
                    drains.add(delayedDrain);
                }
            }
            delayedPullMap.clear();
        }

        // Each drain gets a duplicate with its own reader index and one extra reference; with 3
        // drains the count rises by 3, and then the splitter's own reference is released.
        drains.forEach(drain -> drain.tell(new Packet(packet.data.retain().duplicate()), self()));
        packet.data.release();

        drains.addAll(delayedDrains);
        delayedDrains.clear();
        pullMap.clear();
        mergedPull = null;
        waitingForPacket = false;
    }

    public static void sequentialAttach(final ActorRef splitter, final AttachParams... drains) {
        // The message is sent without a sender, so no reply comes back to the caller.
        splitter.tell(new SequentialAttach(drains), null);
    }

    private static class SequentialAttach {
        public final List<AttachParams> drains;

        private SequentialAttach(final AttachParams... drains) {
            this.drains = Collections.unmodifiableList(Arrays.asList(drains));
        }
    }

    /**
     * A drain to link plus an optional tag, which is null when not given.
     */
    public static class AttachParams {
        public final ActorRef drain;
        public final String tag;

        public AttachParams(final ActorRef drain) {
            this(drain, null);
        }

        public AttachParams(final ActorRef drain, final String tag) {
            this.drain = drain;
            this.tag = tag;
        }

        @Override
        public String toString() {
            return "{" + this.drain + ", " + this.tag + '}';
        }
    }
}
