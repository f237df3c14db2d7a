/*
 * Exchanges audio between actors by pull: a drain sends a Pull to its linked source, the source
 * answers with one Packet, and each side checks that these come from its linked peer. onReceive
 * hands link and flow messages to one design object per actor, made by makeDesign. The Drain,
 * Source and Processor subclasses each pair with DrainDesign, SourceDesign and ProcessorDesign.
 * Linking is a handshake: AudioAttach reaches the drain with the source as sender, the drain
 * records it and replies AudioAttached, and the source then records the drain. Detaching mirrors
 * this with AudioDetach and AudioDetached.
 */
package com.belnovik.audio.actor;

import akka.actor.ActorRef;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.netty.buffer.ZeroBuf;
import com.belnovik.protocol.Protocol;

public abstract class AudioActor<D extends AudioActor.AudioDesign> extends UntypedActor implements AudioProtocol.AudioLink, AudioProtocol.Flow {

    /**
     * Every handler throws UnsupportedOperationException by default, so a design accepts only the
     * messages its role overrides; for example, a Pull sent to a plain drain fails here.
     */
    abstract class AudioDesign {
        void onAttach(AudioLink.AudioAttach onAttach) {
            throw new UnsupportedOperationException();
        }

        void onAttached(AudioLink.AudioAttached onAttached) {
            throw new UnsupportedOperationException();
        }

        void onDetach(AudioLink.AudioDetach onDetach) {
            throw new UnsupportedOperationException();
        }

        void onDetached(AudioLink.AudioDetached onDetached) {
            throw new UnsupportedOperationException();
        }

        void onPull(Flow.Pull pull) {
            throw new UnsupportedOperationException();
        }

        void onPacket(Flow.Packet packet) {
            throw new UnsupportedOperationException();
        }
    }

    public static abstract class Drain extends AudioActor<AudioActor.DrainDesign> {
        /**
         * Routes each packet that DrainDesign accepted to the actor's abstract onPacket.
         */
        protected class Design extends DrainDesign {
            @Override
            void handle(Flow.Packet packet) {
                AudioActor.Drain.this.onPacket(packet);
            }
        }

        protected abstract void onPacket(Flow.Packet packet);

        @Override
        protected Design makeDesign() {
            return new Design();
        }

        /**
         * Needs an attached source; the answering packet comes back through onPacket.
         */
        protected void drag(Flow.Pull pull) {
            design.drag(pull);
        }
    }

    /**
     * Holds the single upstream source of a drain, plus a flag for an outstanding pull.
     */
    abstract class DrainDesign extends AudioDesign {
        ActorRef source;
        private boolean pending = false;

        @Override
        protected void onAttach(AudioLink.AudioAttach onAttach) {
            // A drain takes at most one source, and a second AudioAttach fails before the first is
            // replaced.
            if (source != null) throw new IllegalStateException("Already attached.");
            // The sender of AudioAttach becomes the source, which is why attach() sends it with
            // the source as sender.
            source = sender();
            source.tell(new AudioLink.AudioAttached(onAttach.tag), self());
            log.info("Attached: [{}].", source.path());
        }

        @Override
        protected void onDetach(AudioLink.AudioDetach onDetach) {
            // Only the recorded source may detach; AudioDetached is sent before the field is
            // cleared because the reply needs that reference.
            if (source != null && source.equals(sender())) {
                source.tell(new AudioLink.AudioDetached(onDetach.tag), self());
                source = null;
                log.info("Detached: [{}].", sender().path());
            } else {
                throw new IllegalStateException("Not attached.");
            }
        }

        @Override
        protected void onPacket(Flow.Packet packet) {
            // Packets from any actor other than the attached source are rejected, except the answer
            // to a pull still pending when the source detached.
            if (source != null ? source.equals(sender()) : pending) {
                handle(packet);
                pending = false;
            } else {
                throw new RuntimeException("Unexpected packet.");
            }
        }

        protected void drag(Flow.Pull pull) {
            source.tell(pull, self());
            pending = true;
        }

        abstract void handle(Flow.Packet packet);
    }

    /**
     * Routes each pull that SourceDesign accepted to onPull, which answers with emit or
     * emitSilence.
     */
    public static abstract class Source extends AudioActor<AudioActor.SourceDesign> {
        protected class Design extends SourceDesign {
            @Override
            void handle(Flow.Pull pull) {
                AudioActor.Source.this.onPull(pull);
            }
        }

        protected abstract void onPull(Flow.Pull pull);

        @Override
        protected Design makeDesign() {
            return new Design();
        }

        protected void emit(Flow.Packet packet) {
            design.emit(packet);
        }

        protected void emitSilence(Flow.Pull pull) {
            design.emitSilence(pull);
        }
    }

    /**
     * Holds the single downstream drain, and answers pulls only from it.
     */
    abstract class SourceDesign extends AudioDesign {
        ActorRef drain;
        private boolean pending = false;

        @Override
        protected void onAttached(AudioLink.AudioAttached onAttached) {
            // The sender of AudioAttached is the drain that accepted this actor, so it becomes the
            // target of every emit.
            if (drain != null) throw new IllegalStateException("Already attached to.");
            else {
                drain = sender();
                log.info("Attached to: [{}].", drain.path());
            }
        }

        @Override
        protected void onDetached(AudioLink.AudioDetached onDetached) {
            if (drain != null && drain.equals(sender())) {
                drain = null;
                log.info("Detached from: [{}].", sender().path());
            } else {
                throw new IllegalStateException("Not attached to.");
            }
        }

        @Override
        protected void onPull(Flow.Pull pull) {
            // Pulls from any other actor, or pulls that arrive while unlinked, fail.
            if (drain != null && drain.equals(sender())) {
                pending = true;
                handle(pull);
            } else {
                throw new RuntimeException("Unexpected pull.");
            }
        }

        abstract void handle(Flow.Pull pull);

        void emit(Flow.Packet packet) {
            // Needs an attached drain; each emit answers one pull.
            drain.tell(packet, self());
            pending = false;
        }

        protected void emitSilence(Flow.Pull pull) {
            emit(makeSilence(pull));
        }

        protected Flow.Packet makeSilence(Flow.Pull pull) {
            // two 16-bit channels per frame
            int bytes = pull.force * 4;
            // Example: a pull with force 512 gets 512 × 4 = 2048 zero bytes, and the second
            // argument flags the packet as silence.
            return new Flow.Packet(ZeroBuf.allocate(bytes), true);
        }
    }

    /**
     * Acts as both drain and source: pulls from downstream are passed upstream, and upstream
     * packets go to onPacket, which transforms them and emits them downstream.
     */
    public static abstract class Processor extends AudioActor<AudioActor.ProcessorDesign> {
        protected class Design extends ProcessorDesign {
            @Override
            void handle(Flow.Pull pull) {
                AudioActor.Processor.this.onPull(pull);
            }

            @Override
            void handle(Flow.Packet packet) {
                AudioActor.Processor.this.onPacket(packet);
            }
        }

        protected void onPull(Flow.Pull pull) {
            // With no upstream source, a pull is answered with silence, so downstream still gets
            // one packet per pull.
            if (design.drainDesign.source == null) design.emitSilence(pull);
            else design.drainDesign.drag(pull);
        }

        protected abstract void onPacket(Flow.Packet packet);

        @Override
        protected Design makeDesign() {
            return new Design();
        }

        protected void drag(Flow.Pull pull) {
            design.drainDesign.drag(pull);
        }

        protected void emit(Flow.Packet packet) {
            // Goes straight to the source side; emitSilence instead passes through ProcessorDesign
            // so silent frames are counted.
            design.sourceDesign.emit(packet);
        }

        protected void emitSilence(Flow.Pull pull) {
            design.emitSilence(pull);
        }
    }

    /**
     * Pairs a source side facing downstream with a drain side facing upstream. AudioAttach,
     * AudioDetach and Packet go to the drain side, while AudioAttached, AudioDetached and Pull go
     * to the source side. Both sides send what they accept to this design's handle methods.
     */
    abstract class ProcessorDesign extends AudioDesign {
        // 5 seconds at 44.1 kHz
        private static final long NO_SOURCE_SAMPLES = 220500L;

        protected class ProcessorSourceDesign extends AudioActor.SourceDesign {
            @Override
            void handle(Flow.Pull pull) {
                ProcessorDesign.this.handle(pull);
            }
        }

        protected class ProcessorDrainDesign extends DrainDesign {
            @Override
            void handle(Flow.Packet packet) {
                ProcessorDesign.this.handle(packet);
            }
        }

        /**
         * The factories run during construction and can be overridden, so subclasses can swap in
         * their own side designs, as AudioBridgeDesign does.
         */
        protected final ProcessorSourceDesign sourceDesign = makeSourceDesign();
        protected final ProcessorDrainDesign drainDesign = makeDrainDesign();
        protected boolean logSilenceWarning = true;
        private long noSourceSamples;

        protected ProcessorSourceDesign makeSourceDesign() {
            return new ProcessorSourceDesign();
        }

        protected ProcessorDrainDesign makeDrainDesign() {
            return new ProcessorDrainDesign();
        }

        @Override
        void onAttach(AudioLink.AudioAttach onAttach) {
            drainDesign.onAttach(onAttach);
        }

        @Override
        void onAttached(AudioLink.AudioAttached onAttached) {
            sourceDesign.onAttached(onAttached);
        }

        @Override
        void onDetach(AudioLink.AudioDetach onDetach) {
            drainDesign.onDetach(onDetach);
        }

        @Override
        void onDetached(AudioLink.AudioDetached onDetached) {
            sourceDesign.onDetached(onDetached);
        }

        @Override
        void onPacket(Flow.Packet packet) {
            drainDesign.onPacket(packet);
        }

        @Override
        void onPull(Flow.Pull pull) {
            sourceDesign.onPull(pull);
        }

        abstract void handle(Flow.Pull pull);

        abstract void handle(Flow.Packet packet);

        protected void emitSilence(Flow.Pull pull) {
            sourceDesign.emitSilence(pull);
            // Silent frames are counted only while no source is attached. With 1024-frame pulls,
            // 215 pulls reach 220160, and the 216th reaches 221184 > 220500, which logs one
            // warning and restarts the count.
            if (logSilenceWarning && drainDesign.source == null) {
                noSourceSamples += pull.force;
                if (noSourceSamples > NO_SOURCE_SAMPLES) {
                    noSourceSamples = 0;
                    log.warning("No source connected.");
                }
            }
        }
    }

    protected final LoggingAdapter log = Logging.getLogger(getContext().system(), this);

    /**
     * makeDesign runs while AudioActor's fields are set up, before any subclass constructor body
     * or field initialiser, so it must not read subclass state.
     */
    protected final D design = makeDesign();

    protected abstract D makeDesign();

    @Override
    public void onReceive(Object message) throws Exception {
        // Link and flow messages go to the design; other protocol messages go to onMessage, which
        // subclasses override for their own commands.
        if (message instanceof AudioLink) onLink((AudioLink) message);
        else if (message instanceof Flow) onFlow((Flow) message);
        else if (message instanceof Protocol.Message) onMessage((Protocol.Message) message);
        else unhandled(message);
    }

    private void onLink(AudioLink message) {
        if (message instanceof AudioLink.AudioAttach) {
            design.onAttach((AudioLink.AudioAttach) message);
        } else if (message instanceof AudioLink.AudioAttached) {
            design.onAttached((AudioLink.AudioAttached) message);
        } else if (message instanceof AudioLink.AudioDetach) {
            design.onDetach((AudioLink.AudioDetach) message);
        } else if (message instanceof AudioLink.AudioDetached) {
            design.onDetached((AudioLink.AudioDetached) message);
        } else unhandled(message);
    }

    private void onFlow(Flow message) {
        if (message instanceof Flow.Pull) {
            design.onPull((Flow.Pull) message);
        } else if (message instanceof Flow.Packet) {
            design.onPacket((Flow.Packet) message);
        } else unhandled(message);
    }

    /**
     * By default protocol messages are unhandled; overriders pass unknown ones to super.
     */
    protected void onMessage(Protocol.Message message) throws Exception {
        unhandled(message);
    }

    public static void attach(ActorRef source, ActorRef drain) {
        attach(source, drain, null);
    }

    public static void attach(ActorRef source, ActorRef drain, String tag) {
        // The drain sees the source as sender and records it; the tag is echoed back in
        // AudioAttached.
        drain.tell(new AudioLink.AudioAttach(tag), source);
    }

    public static void detach(ActorRef source, ActorRef drain) {
        detach(source, drain, null);
    }

    public static void detach(ActorRef source, ActorRef drain, String tag) {
        // Honoured only by a drain whose recorded source is this sender; otherwise the drain
        // throws.
        drain.tell(new AudioLink.AudioDetach(tag), source);
    }
}
