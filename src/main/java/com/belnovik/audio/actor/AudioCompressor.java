/*
 * Compresses the dynamic range of interleaved 16-bit stereo packets. It can optionally be keyed by
 * a second upstream attached under the "sidechain" tag. Pulls from downstream go to the source and
 * to any sidechain, and the last one is kept in pendingPull so that an upstream attached later
 * also receives it. Incoming packets are held one per upstream until the pair needed is complete.
 * compress() then runs each frame through the Compressor and emits a packet of the same size.
 * Threshold messages update the compressor and are confirmed to the parent.
 */
package com.belnovik.audio.actor;

import akka.actor.ActorRef;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.AudioUtils;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.dsp.Compressor;
import com.belnovik.fluo.utils.Memory;
import com.belnovik.protocol.Protocol;

import io.netty.buffer.ByteBuf;

public class AudioCompressor extends AudioActor.Processor {

    public static final String SIDECHAIN = "sidechain";

    private static final Compressor.Parameters DEFAULTS =
            new Compressor.Parameters(0.0, -40.0, 4.0, 15L, 400L, -1.0);

    /**
     * Reused per-frame scratch arrays holding one short per channel, so no array is allocated per
     * frame.
     */
    private final short[] sourceSample = new short[2];
    private final short[] sidechainSample = new short[2];
    private ActorRef sidechain;
    private ByteBuf sourceBuf;
    private ByteBuf sidechainBuf;
    private Compressor compressor = new Compressor(AudioUtils.FOURTY_FOUR_KILO);
    /**
     * Last pull sent upstream that has not yet been answered; compress() clears it, and a newly
     * attached source or sidechain is sent it.
     */
    private AudioProtocol.Flow.Pull pendingPull;
    /**
     * When true, no packet is produced until both a source and a sidechain packet are held, even
     * while no sidechain is attached.
     */
    private boolean waitSidechain;

    public AudioCompressor() {
        this(DEFAULTS);
    }

    public AudioCompressor(boolean waitSidechain) {
        this(DEFAULTS, waitSidechain);
    }

    public AudioCompressor(Compressor.Parameters params) {
        this(params, false);
    }

    public AudioCompressor(Compressor.Parameters params, boolean waitSidechain) {
        compressor.setInputLevel(params.inputLevel);
        // Routed through onThreshold so the constructor value gets the same NaN and positive-value
        // check, and the same parent notification, as runtime messages.
        onThreshold(new AudioControl.Microphone.SetThreshold(params.threshold));
        compressor.setRatio(params.ratio);
        compressor.setAttack(params.attack);
        compressor.setRelease(params.release);
        compressor.setOutputLevel(params.outputLevel);

        this.waitSidechain = waitSidechain;
    }

    @Override
    public void postStop() throws Exception {
        // A packet can still be held here while it waits for its partner, so it is released when
        // the actor stops.
        if (sourceBuf != null) sourceBuf.release();
        if (sidechainBuf != null) sidechainBuf.release();
    }

    @Override
    protected void onMessage(Protocol.Message message) throws Exception {
        if (message instanceof AudioControl.Microphone.SetThreshold) {
            onThreshold((AudioControl.Microphone.SetThreshold) message);
        }
        else {
            super.onMessage(message);
        }
    }

    @Override
    protected Design makeDesign() {
        return new CompressorDesign();
    }

    class CompressorDesign extends Design {

        @Override
        protected ProcessorDrainDesign makeDrainDesign() {
            return new CompressorDrainDesign();
        }

        class CompressorDrainDesign extends Design.ProcessorDrainDesign {
            @Override
            protected void onAttach(AudioProtocol.AudioLink.AudioAttach attach) {
                // A sidechain may only join after the source, and only one at a time; anything
                // else is treated as a wiring error.
                if (SIDECHAIN.equals(attach.tag)) {
                    if (source == null)
                        throw new IllegalStateException("No source attached.");
                    if (sidechain != null)
                        throw new IllegalStateException("Sidechain already attached.");

                    sidechain = sender();
                    sidechain.tell(new AudioProtocol.AudioLink.AudioAttached(SIDECHAIN), self());
                    log.info("Sidechain attached: [{}].", sidechain.path());

                    // Forwards the outstanding pull so the new sidechain produces its half of the
                    // pair.
                    if (pendingPull != null) sidechain.tell(pendingPull, self());
                }
                else {
                    super.onAttach(attach);
                    if (pendingPull != null) drainDesign.source.tell(pendingPull, self());
                }
            }

            @Override
            protected void onDetach(AudioProtocol.AudioLink.AudioDetach detach) {
                if (SIDECHAIN.equals(detach.tag)) {
                    if (sidechain != null && sidechain.equals(sender())) {
                        sidechain.tell(new AudioProtocol.AudioLink.AudioDetached(SIDECHAIN), self());
                        sidechain = null;
                        log.info("Sidechain detached: [{}].", sender().path());
                    }
                    else throw new IllegalStateException("Not attached.");
                }
                else {
                    super.onDetach(detach);
                    // Losing the main source also detaches the sidechain, since its packets alone
                    // cannot be compressed.
                    if (sidechain != null) AudioActor.detach(sidechain, self(), SIDECHAIN);
                }
            }

            @Override
            protected void onPacket(AudioProtocol.Flow.Packet packet) {
                // Only packets from the two registered upstreams are accepted.
                if ((source != null && source.equals(sender())) ||
                        (sidechain != null && sidechain.equals(sender())))
                    handle(packet);
                else throw new RuntimeException("Unexpected packet: " +
                        sender().path());
            }
        }

        @Override
        void handle(AudioProtocol.Flow.Pull pull) {
            // In waiting mode with an upstream missing, the pull is parked and forwarded to
            // whichever upstream is present, so its packet is ready once the other attaches.
            if (waitSidechain && (sidechain == null || drainDesign.source == null)) {
                pendingPull = pull;

                if (drainDesign.source != null) drainDesign.source.tell(pull, self());
                if (sidechain != null) sidechain.tell(pull, self());
            }
            else if (drainDesign.source == null) {
                emitSilence(pull);
            }
            else {
                drainDesign.source.tell(pull, self());
                if (sidechain != null) sidechain.tell(pull, self());
                // Recorded so the pull can be replayed to an upstream that attaches before it is
                // answered.
                pendingPull = pull;
            }
        }
    }

    @Override
    protected void onPacket(AudioProtocol.Flow.Packet packet) {
        if (design.drainDesign.source.equals(sender())) {
            // Each upstream may have only one packet in flight; a second one before compress() ran
            // means pulls and packets got out of step.
            if (sourceBuf != null) throw new RuntimeException("Source packet overflow: " +
                    sender().path());
            sourceBuf = packet.data;
        }
        else if (sidechain != null && sidechain.equals(sender())) {
            if (sidechainBuf != null) throw new RuntimeException("Sidechain packet overflow: " +
                    sender().path());
            sidechainBuf = packet.data;
        }

        // Without a sidechain and not waiting, the source packet is processed at once; otherwise
        // both halves must be present.
        if (sidechain == null && !waitSidechain)
            compress();
        else if (sourceBuf != null && sidechainBuf != null)
            compress();
    }

    private void compress() {
        // Source and sidechain frames are consumed in lockstep, so their byte counts must match.
        if (sidechain != null && sourceBuf.readableBytes() != sidechainBuf.readableBytes())
            throw new RuntimeException("Source-sidechain packet size mismatch.");

        // With no sidechain, the detector input is the source frame itself, so the signal keys its
        // own gain.
        short[] sidechainSample = sidechain == null ? sourceSample : this.sidechainSample;
        // The output is sized exactly like the input; for example, 4096 bytes hold 1024 stereo
        // frames of 4 bytes each.
        ByteBuf data = Memory.ALLOCATOR.buffer(sourceBuf.readableBytes(),
                sourceBuf.readableBytes());

        while (sourceBuf.isReadable()) {
            for (int c = 0; c < 2; c++) {
                sourceSample[c] = sourceBuf.readShort();
                if (sidechain != null) sidechainSample[c] = sidechainBuf.readShort();
            }

            // The output is read back from sourceSample, so this call is relied on to write its
            // result there.
            compressor.process(sourceSample, sourceSample, sidechainSample, 0, 2, 2);
            for (int c = 0; c < 2; c++) data.writeShort(sourceSample[c]);
        }

        // Both inputs are released and cleared so the next pair can be accepted, and the answered
        // pull is dropped.
        sourceBuf.release();
        if (sidechainBuf != null) sidechainBuf.release();
        sidechainBuf = sourceBuf = null;
        emit(new AudioProtocol.Flow.Packet(data));
        pendingPull = null;
    }

    private void onThreshold(AudioControl.Microphone.SetThreshold setThreshold) {
        // NaN needs its own test because NaN > 0 is false; any positive threshold is rejected.
        if (Double.isNaN(setThreshold.value) || setThreshold.value > 0) {
            log.warning("Ignoring invalid threshold value: [{}].", setThreshold.value);
            return;
        }

        compressor.setThreshold(setThreshold.value);
        context().parent().tell(new AudioControl.Microphone.ThresholdSet(setThreshold.value), self());
    }
}
