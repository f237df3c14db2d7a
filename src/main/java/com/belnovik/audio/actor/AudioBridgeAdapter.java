/*
 * Links an AudioBridge into the actor graph as a processor. Downstream pulls are answered with
 * playout data read from the bridge, or with silence while it is not playing. Packets from the
 * upstream source are handed to the bridge as recorded data while it records. The constructor
 * attaches the adapter to its drain, the first pull attaches the given source to the adapter, and
 * each received packet pulls the next one using the latest downstream pull. Samples are reordered
 * between native order for the bridge and big-endian order in packets.
 */
package com.belnovik.audio.actor;

import akka.actor.ActorRef;

import com.belnovik.audio.AudioBridge;
import com.belnovik.audio.AudioProtocol;
import com.belnovik.fluo.utils.Memory;

import io.netty.buffer.ByteBuf;

import java.nio.ByteOrder;

/**
 * Audio port adapter of the bridge.
 */
public class AudioBridgeAdapter extends AudioActor.Processor {

    /**
     * Attaching a source starts an immediate pull, so upstream data begins flowing without waiting
     * for a packet.
     */
    protected class AudioBridgeDesign extends Design {

        protected class AudioBridgeDrainDesign extends ProcessorDrainDesign {
            @Override
            protected void onAttach(AudioLink.AudioAttach onAttach) {
                super.onAttach(onAttach);
                // onPull stores lastPull before it sends the source attach, so the pull is set
                // when this runs.
                drag(lastPull);
            }
        }

        @Override
        protected ProcessorDrainDesign makeDrainDesign() {
            return new AudioBridgeDrainDesign();
        }
    }

    private final AudioBridge bridge;
    private final ActorRef source;
    private final ActorRef drain;
    /**
     * Latest downstream pull, reused as the size of every upstream pull.
     */
    private AudioProtocol.Flow.Pull lastPull;
    private String id;
    private boolean sourceAttachSent;

    public AudioBridgeAdapter(AudioBridge bridge, ActorRef drain, ActorRef source) {
        this.bridge = bridge;
        this.drain = drain;
        this.source = source;
        attach(self(), drain);
    }

    public AudioBridgeAdapter(AudioBridge bridge, ActorRef drain, ActorRef source, String id) {
        this.bridge = bridge;
        this.drain = drain;
        this.source = source;
        this.id = id;
        attach(self(), drain, id);
    }

    @Override
    public void postStop() throws Exception {
        detach(self(), drain, id);
        if (design.drainDesign.source != null) {
            source.tell(new AudioLink.AudioDetached(null), self());
            log.info("Detached: [{}].", source.path());
        }
    }

    @Override
    protected void onPull(Flow.Pull pull) {
        this.lastPull = pull;

        // The source is attached once, on the first pull, so lastPull already exists when its
        // AudioAttach arrives.
        if (!sourceAttachSent) {
            attach(source, self());
            sourceAttachSent = true;
        }

        if (!bridge.playing()) emitSilence(pull);
        else {
            // two 16-bit channels per frame
            int bytes = pull.force * 4;
            ByteBuf data = Memory.ALLOCATOR.buffer(bytes, bytes).order(ByteOrder.nativeOrder());
            // Moving the writer index makes nioBuffer span all the bytes the bridge must fill; for
            // example, force 441 gives 1764 bytes.
            data.writerIndex(bytes);
            bridge.getPlayoutData(data.nioBuffer());

            ByteBuf swapped = Memory.ALLOCATOR.buffer(bytes, bytes);
            while (data.isReadable()) swapped.writeShort(data.readShort());
            data.release();

            emit(new Flow.Packet(swapped));
        }
    }

    @Override
    protected void onPacket(Flow.Packet packet) {
        if (bridge.recording()) {
            int bytes = packet.data.readableBytes();
            ByteBuf data = Memory.ALLOCATOR.buffer(bytes, bytes).order(ByteOrder.nativeOrder());

            while (packet.data.isReadable()) data.writeShort(packet.data.readShort());
            bridge.dataIsRecorded(data.nioBuffer());
            data.release();
        }
        packet.data.release();
        // Each packet received requests the next, so upstream is pulled continuously at the
        // downstream pull size.
        drag(lastPull);
    }

    @Override
    protected Design makeDesign() {
        return new AudioBridgeDesign();
    }
}
