/*
 * Tests the link protocol and the packet-moving actors of the audio graph. A link is made with
 * AudioAttach, answered with AudioAttached, and dropped with AudioDetach and AudioDetached. A
 * drain asks for a number of frames with Pull, and its source answers with one Packet of that size
 * at four bytes per frame. The fader stands for a single-source processor, the mixer sums several
 * sources for one drain, the splitter gives one source's packet to several drains, and the
 * scheduler and clocked drain tie messages and pulls to the amount of audio passed. TestActorRef
 * runs messages on the calling thread, which lets the refusal tests catch the actors' exceptions
 * directly.
 */
package com.belnovik.audio.actor;

import static com.belnovik.testing.AudioKit.SYSTEM;
import static com.belnovik.testing.AudioKit.constant;
import static com.belnovik.testing.AudioKit.drainOf;
import static com.belnovik.testing.AudioKit.packet;
import static com.belnovik.testing.AudioKit.pull;
import static com.belnovik.testing.AudioKit.samples;
import static com.belnovik.testing.AudioKit.sourceOf;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.testkit.TestActorRef;
import akka.testkit.javadsl.TestKit;

import com.belnovik.audio.AudioProtocol.AudioLink.AudioAttach;
import com.belnovik.audio.AudioProtocol.AudioLink.AudioAttached;
import com.belnovik.audio.AudioProtocol.AudioLink.AudioDetach;
import com.belnovik.audio.AudioProtocol.AudioLink.AudioDetached;
import com.belnovik.audio.AudioProtocol.Flow.Packet;
import com.belnovik.audio.AudioProtocol.Flow.Pull;
import com.belnovik.audio.Fader;
import com.belnovik.audio.control.AudioControl.Transport;
import com.belnovik.audio.control.actor.AudioFader;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class AudioChainTest {

    /**
     * How long a test waits to be sure a message does not come.
     */
    private static final Duration SHORT = Duration.ofMillis(200);

    @Test
    void aLinkedProcessorPassesPacketsAndAnswersSilenceWithoutASource() {
        ActorRef fader = SYSTEM.actorOf(Props.create(AudioFader.class, Fader.State.ONE));
        TestKit drain = drainOf(fader);
        // With no source attached the fader still answers, with a silence packet of 441 frames × 4
        // bytes = 1764 bytes.
        drain.send(fader, new Pull(441));
        Packet silence = drain.expectMsgClass(Packet.class);
        assertTrue(silence.silence);
        assertEquals(1764, silence.data.readableBytes());

        TestKit source = sourceOf(fader);
        // Gain State.ONE passes the samples through unchanged.
        assertArrayEquals(new short[]{1, 2, 3, 4}, samples(pull(fader, drain, source, 2, packet(1, 2, 3, 4))));

        // the answer to a pull sent before the source left still reaches the drain
        drain.send(fader, new Pull(2));
        source.expectMsgClass(Pull.class);
        // The source is detached after the fader forwarded the pull but before the source
        // answered.
        AudioActor.detach(source.getRef(), fader);
        source.expectMsgClass(AudioDetached.class);
        source.send(fader, packet(5, 6, 7, 8));
        // The late answer is still delivered, because the pull it answers was made while the link
        // stood.
        assertArrayEquals(new short[]{5, 6, 7, 8}, samples(drain.expectMsgClass(Packet.class)));
        drain.send(fader, new Pull(1));
        // With the source gone, pulls are answered with silence again.
        assertTrue(drain.expectMsgClass(Packet.class).silence);
    }

    @Test
    void linksRefuseStrangers() {
        TestActorRef<AudioFader> fader = TestActorRef.create(SYSTEM, Props.create(AudioFader.class, Fader.State.ONE));
        ActorRef source = new TestKit(SYSTEM).getRef();
        ActorRef stranger = new TestKit(SYSTEM).getRef();
        // receive handles the message at once on this thread, so the actor's exception reaches the
        // assertion instead of its supervisor.
        fader.receive(new AudioAttach(null), source);
        // Once a source is linked, an AudioAttach from another actor is refused, and so is an
        // AudioDetach from an actor that is not the source.
        assertThrows(IllegalStateException.class, () -> fader.receive(new AudioAttach(null), stranger));
        assertThrows(IllegalStateException.class, () -> fader.receive(new AudioDetach(null), stranger));
        // Packets are accepted only from the source and pulls only from the drain; this fader has
        // no drain, so the stranger's pull fails as well.
        assertThrows(RuntimeException.class, () -> fader.receive(packet(1, 2), stranger));
        assertThrows(RuntimeException.class, () -> fader.receive(new Pull(1), stranger));
    }

    @Test
    void theMixerSumsItsSourcesAndClips() {
        ActorRef mixer = SYSTEM.actorOf(Props.create(AudioMixer.class));
        TestKit drain = drainOf(mixer);
        TestKit a = sourceOf(mixer);
        TestKit b = sourceOf(mixer);
        drain.send(mixer, new Pull(2));
        a.expectMsgClass(Pull.class);
        b.expectMsgClass(Pull.class);
        // Channel-wise sums are clipped to the 16-bit range: 30000 + 10000 = 40000 becomes 32767,
        // −40000 becomes −32768, and 5 + −5 gives 0.
        a.reply(packet(1000, 30000, -30000, 5));
        b.reply(packet(2000, 10000, -10000, -5));
        assertArrayEquals(new short[]{3000, 32767, -32768, 0}, samples(drain.expectMsgClass(Packet.class)));

        // a silent source leaves the other's packet as it is
        drain.send(mixer, new Pull(1));
        a.expectMsgClass(Pull.class);
        b.expectMsgClass(Pull.class);
        // A packet flagged silence is left out of the sum, so b's samples pass through as they
        // are.
        a.reply(new Packet(packet(0, 0).data, true));
        b.reply(packet(7, -7));
        assertArrayEquals(new short[]{7, -7}, samples(drain.expectMsgClass(Packet.class)));

        // a source leaving mid-pull completes the mix with the others
        drain.send(mixer, new Pull(1));
        a.expectMsgClass(Pull.class);
        b.expectMsgClass(Pull.class);
        a.reply(packet(3, 4));
        // b leaves before answering, and the mixer completes this round from a alone.
        AudioActor.detach(b.getRef(), mixer);
        assertArrayEquals(new short[]{3, 4}, samples(drain.expectMsgClass(Packet.class)));
        // its answer, coming after it left, is dropped
        b.send(mixer, packet(9, 9));

        // a silent source leaving mid-pull leaves two live ones to be summed
        TestKit c = sourceOf(mixer);
        TestKit d = sourceOf(mixer);
        drain.send(mixer, new Pull(1));
        for (TestKit source : new TestKit[]{a, c, d}) source.expectMsgClass(Pull.class);
        // a answers with silence and then leaves, so c and d are summed: 1 + 3 = 4 and 2 + 4 = 6.
        a.send(mixer, new Packet(packet(0, 0).data, true));
        AudioActor.detach(a.getRef(), mixer);
        c.send(mixer, packet(1, 2));
        d.send(mixer, packet(3, 4));
        assertArrayEquals(new short[]{4, 6}, samples(drain.expectMsgClass(Packet.class)));

        // a live source leaving mid-pull leaves the other live one as it is
        TestKit e = sourceOf(mixer);
        drain.send(mixer, new Pull(1));
        for (TestKit source : new TestKit[]{c, d, e}) source.expectMsgClass(Pull.class);
        c.send(mixer, packet(1, 2));
        d.send(mixer, packet(3, 4));
        // d has already answered when it leaves, yet its packet goes with it, and e is silent, so
        // only c's 1, 2 remain.
        AudioActor.detach(d.getRef(), mixer);
        e.send(mixer, new Packet(packet(0, 0).data, true));
        assertArrayEquals(new short[]{1, 2}, samples(drain.expectMsgClass(Packet.class)));
    }

    @Test
    void theMixerRefusesAPacketOfAnotherSize() {
        TestActorRef<AudioMixer> mixer = TestActorRef.create(SYSTEM, Props.create(AudioMixer.class));
        ActorRef drain = new TestKit(SYSTEM).getRef();
        ActorRef source = new TestKit(SYSTEM).getRef();
        // Links are made by hand: the source sends AudioAttach and the drain AudioAttached, as
        // they would arrive in a real link.
        mixer.receive(new AudioAttach(null), source);
        mixer.receive(new AudioAttached(null), drain);
        mixer.receive(new Pull(2), drain);
        // The pull asked for two frames, eight bytes; a one-frame packet does not match and is
        // refused.
        assertThrows(RuntimeException.class, () -> mixer.receive(packet(1, 2), source));
    }

    @Test
    void thePeerMixerRoutesControlsToTheTaggedPeerAndFeedbackUp() {
        TestKit parent = new TestKit(SYSTEM);
        // childActorOf makes the parent TestKit the mixer's parent, which is where peer feedback
        // is sent.
        ActorRef mixer = parent.childActorOf(Props.create(PeerMixer.class));
        TestKit peer = new TestKit(SYSTEM);
        // The peer is linked under the tag "guest", which control tags are matched against.
        AudioActor.attach(peer.getRef(), mixer, "guest");
        peer.expectMsgClass(AudioAttached.class);

        mixer.tell(new Transport.SetGain(0.5, "guest"), parent.getRef());
        // A control whose tag names a linked peer is forwarded to that peer.
        assertEquals(0.5, peer.expectMsgClass(Transport.SetGain.class).value);
        // No peer is linked under this tag.
        mixer.tell(new Transport.FlipPlay(false, "nobody"), parent.getRef());
        mixer.tell(new Transport.FlipPlay(false, "guest"), parent.getRef());
        assertEquals(false, peer.expectMsgClass(Transport.FlipPlay.class).on);

        peer.send(mixer, new Transport.GainSet(0.5, "guest"));
        // Feedback from a peer goes up to the parent with its tag kept.
        assertEquals("guest", parent.expectMsgClass(Transport.GainSet.class).tag);
    }

    @Test
    void theSplitterFeedsDrainsAttachedOneAtATime() {
        ActorRef splitter = SYSTEM.actorOf(Props.create(AudioSplitter.class));
        TestKit source = sourceOf(splitter);
        TestKit first = new TestKit(SYSTEM);
        TestKit second = new TestKit(SYSTEM);
        // The second AudioAttach is sent only after the first drain answers, as the second drain's
        // silence until then shows.
        AudioSplitter.sequentialAttach(splitter, new AudioSplitter.AttachParams(first.getRef()),
                new AudioSplitter.AttachParams(second.getRef(), "second"));
        first.expectMsgClass(AudioAttach.class);
        second.expectNoMessage(SHORT);
        first.reply(new AudioAttached(null));
        assertEquals("second", second.expectMsgClass(AudioAttach.class).tag);

        first.send(splitter, new Pull(2));
        // The splitter waits for every attached drain to pull before pulling its source once, and
        // the second drain has not pulled yet.
        source.expectNoMessage(SHORT);
        second.reply(new AudioAttached("second"));
        second.send(splitter, new Pull(2));
        source.expectMsgClass(Pull.class);
        source.reply(packet(1, 2, 3, 4));
        assertArrayEquals(new short[]{1, 2, 3, 4}, samples(first.expectMsgClass(Packet.class)));
        // The single source packet is copied to each drain.
        assertArrayEquals(new short[]{1, 2, 3, 4}, samples(second.expectMsgClass(Packet.class)));

        // a sequence that ends while a packet is awaited pulls no second one
        first.send(splitter, new Pull(1));
        second.send(splitter, new Pull(1));
        source.expectMsgClass(Pull.class);
        TestKit third = new TestKit(SYSTEM);
        // This attach sequence ends while the splitter is still waiting for the source's packet.
        AudioSplitter.sequentialAttach(splitter, new AudioSplitter.AttachParams(third.getRef()));
        third.expectMsgClass(AudioAttach.class);
        third.reply(new AudioAttached(null));
        // The new drain's arrival does not cause a second upstream pull for the same round.
        source.expectNoMessage(SHORT);
        source.reply(packet(5, 6));
        // The pending packet still goes to the drains that pulled for it.
        assertArrayEquals(new short[]{5, 6}, samples(first.expectMsgClass(Packet.class)));
    }

    @Test
    void aDrainJoiningMidPullGetsThePacketWhenItPulledInTime() {
        ActorRef splitter = SYSTEM.actorOf(Props.create(AudioSplitter.class));
        TestKit source = sourceOf(splitter);
        TestKit first = drainOf(splitter);
        first.send(splitter, new Pull(1));
        source.expectMsgClass(Pull.class);
        // Both join after the first drain pulled and the source was asked.
        TestKit second = drainOf(splitter);
        TestKit late = drainOf(splitter);
        second.send(splitter, new Pull(1));
        source.reply(packet(1, 2));
        assertArrayEquals(new short[]{1, 2}, samples(first.expectMsgClass(Packet.class)));
        assertArrayEquals(new short[]{1, 2}, samples(second.expectMsgClass(Packet.class)));
        // late never pulled, so it is left out of this round.
        late.expectNoMessage(SHORT);

        // the late drain is a full member from then on
        first.send(splitter, new Pull(1));
        second.send(splitter, new Pull(1));
        // Now all three must pull before the source is asked, late included.
        source.expectNoMessage(SHORT);
        late.send(splitter, new Pull(1));
        source.expectMsgClass(Pull.class);
        source.reply(packet(3, 4));
        for (TestKit drain : new TestKit[]{first, second, late}) {
            assertArrayEquals(new short[]{3, 4}, samples(drain.expectMsgClass(Packet.class)));
        }
    }

    @Test
    void theSplitterRefusesPullsOfAnotherSize() {
        TestActorRef<AudioSplitter> splitter = TestActorRef.create(SYSTEM, Props.create(AudioSplitter.class));
        ActorRef first = new TestKit(SYSTEM).getRef();
        ActorRef second = new TestKit(SYSTEM).getRef();
        // Two drains are linked by hand so the second pull meets a pending round.
        splitter.receive(new AudioAttached(null), first);
        splitter.receive(new AudioAttached(null), second);
        splitter.receive(new Pull(2), first);
        // Drains in one round must ask for the same frame count; three against two is refused.
        assertThrows(RuntimeException.class, () -> splitter.receive(new Pull(3), second));
    }

    @Test
    void theProcessedSplitterLinksItsSourceThroughTheProcessorWhileDrainsAreAttached() {
        TestKit source = new TestKit(SYSTEM);
        // The splitter gets its source and the props of a processor to put between them, here a
        // unity-gain fader.
        ActorRef splitter = SYSTEM.actorOf(Props.create(AudioProcessedSplitter.class, source.getRef(),
                Props.create(AudioFader.class, Fader.State.ONE)));
        TestKit drain = drainOf(splitter);
        // Attaching the first drain makes the splitter link its source, which the source sees as
        // AudioAttached.
        source.expectMsgClass(AudioAttached.class);
        assertArrayEquals(new short[]{5, 6}, samples(pull(splitter, drain, source, 1, packet(5, 6))));

        // The splitter lets go of its only drain, which then answers AudioDetached.
        AudioActor.detach(splitter, drain.getRef());
        drain.expectMsgClass(AudioDetach.class);
        drain.reply(new AudioDetached(null));
        // With no drain left, the source is unlinked as well.
        source.expectMsgClass(AudioDetached.class);
    }

    @Test
    void theSchedulerDeliversAMessageWhenTheAudioReachesIt() {
        ActorRef scheduler = SYSTEM.actorOf(Props.create(AudioScheduler.class));
        TestKit drain = drainOf(scheduler);
        TestKit source = sourceOf(scheduler);
        TestKit receiver = new TestKit(SYSTEM);
        // Due once 10 ms of audio has passed, and then sent to the receiver.
        scheduler.tell(new AudioScheduler.DelayedMessage(10, receiver.getRef(), "due", null), ActorRef.noSender());

        // At 44.1 kHz, 220 frames are just under 5 ms, short of the 10 ms due time.
        pull(scheduler, drain, source, 220, constant(220, 0));
        receiver.expectNoMessage(SHORT);
        // 220 + 221 = 441 frames, exactly 10 ms, so the message becomes due within this pull.
        pull(scheduler, drain, source, 221, constant(221, 0));
        receiver.expectMsgEquals("due");
    }

    @Test
    void theClockedDrainPullsInRealTime() {
        TestKit source = new TestKit(SYSTEM);
        ActorRef drain = SYSTEM.actorOf(Props.create(ClockedAudioDrain.class));
        // Once linked, the drain pulls on its own.
        AudioActor.attach(source.getRef(), drain);
        source.expectMsgClass(AudioAttached.class);
        long start = System.nanoTime();
        for (int i = 0; i < 50; i++) {
            // Each pull is 1764 frames, 40 ms at 44.1 kHz.
            assertEquals(1764, source.expectMsgClass(Pull.class).force);
            source.reply(constant(1764, 0));
        }
        long millis = (System.nanoTime() - start) / 1_000_000;
        // 50 pulls of 40 ms of audio each
        assertTrue(millis > 1700 && millis < 2600, "two seconds of audio took " + millis + " ms");
        // Stopped so that it does not go on pulling from the TestKit after the test.
        SYSTEM.stop(drain);
    }
}
