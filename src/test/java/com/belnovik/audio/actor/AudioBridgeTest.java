/*
 * Tests the actors that join an audio engine to the actor graph through AudioBridge. The engine
 * writes playout bytes into a buffer that the graph sends on to its drain, and is handed as
 * recorded bytes the packets the graph pulls from its source. A stub Engine plays a constant 100
 * and queues what it records. start links each adapter to a drain and a source TestKit in the
 * order the adapters expect. The tests cover the plain adapter, a demixer that takes the engine's
 * own signal out of a mix, compressed and faded demixers, and a muted adapter.
 */
package com.belnovik.audio.actor;

import static com.belnovik.testing.AudioKit.SYSTEM;
import static com.belnovik.testing.AudioKit.constant;
import static com.belnovik.testing.AudioKit.drainOf;
import static com.belnovik.testing.AudioKit.samples;
import static com.belnovik.testing.AudioKit.sourceOf;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.audio.AudioBridge;
import com.belnovik.audio.AudioProtocol.AudioLink.AudioAttach;
import com.belnovik.audio.AudioProtocol.AudioLink.AudioAttached;
import com.belnovik.audio.AudioProtocol.Flow.Packet;
import com.belnovik.audio.AudioProtocol.Flow.Pull;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.dsp.Compressor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AudioBridgeTest {

    /**
     * The audio engine's side: it plays a constant and records what the graph hands back.
     */
    static class Engine implements AudioBridge {
        /**
         * Filled on the actor's thread in dataIsRecorded and read on the test thread, hence a
         * blocking queue.
         */
        final BlockingQueue<short[]> recorded = new LinkedBlockingQueue<>();

        @Override
        public boolean playing() {
            return true;
        }

        @Override
        public boolean recording() {
            return true;
        }

        @Override
        public void getPlayoutData(ByteBuffer buffer) {
            // The order is set before writing so each putShort lands in native byte order; the
            // loop stops when fewer than two bytes remain, leaving an odd tail byte untouched.
            buffer.order(ByteOrder.nativeOrder());
            while (buffer.remaining() >= 2) buffer.putShort((short) 100);
        }

        @Override
        public void dataIsRecorded(ByteBuffer buffer) {
            ShortBuffer shorts = buffer.order(ByteOrder.nativeOrder()).asShortBuffer();
            // One short per two remaining bytes, so a two-frame stereo packet gives four samples.
            short[] samples = new short[shorts.remaining()];
            shorts.get(samples);
            recorded.add(samples);
        }

        short[] nextRecorded() throws InterruptedException {
            // Waits up to five seconds and returns null if nothing was recorded by then.
            return recorded.poll(5, TimeUnit.SECONDS);
        }
    }

    private final Engine engine = new Engine();
    private final TestKit drain = new TestKit(SYSTEM);
    private final TestKit source = new TestKit(SYSTEM);

    /**
     * Links the adapter made from the props and lets the graph pull its first packet.
     */
    private ActorRef start(Props props) {
        // The adapter first asks the drain to attach, and answering AudioAttached completes that
        // link.
        ActorRef adapter = SYSTEM.actorOf(props);
        drain.expectMsgClass(AudioAttach.class);
        drain.reply(new AudioAttached(null));
        // A two-frame pull starts the flow; by now the source is expected to have been told
        // AudioAttached.
        drain.send(adapter, new Pull(2));
        source.expectMsgClass(AudioAttached.class);
        return adapter;
    }

    @Test
    void theEnginePlaysIntoTheGraphAndRecordsItsAudio() throws Exception {
        start(Props.create(AudioBridgeAdapter.class, engine, drain.getRef(), source.getRef()));
        // Two stereo frames of the engine's constant: 2 × 2 = 4 samples of 100.
        assertArrayEquals(new short[]{100, 100, 100, 100}, samples(drain.expectMsgClass(Packet.class)));
        source.expectMsgClass(Pull.class);
        // The engine records exactly what the source supplies, and the adapter keeps pulling at
        // the drain's size of two frames.
        source.reply(constant(2, 300));
        assertArrayEquals(new short[]{300, 300, 300, 300}, engine.nextRecorded());
        assertEquals(2, source.expectMsgClass(Pull.class).force);
    }

    @Test
    void theDemixerTakesTheEnginesOwnAudioOutOfTheMixItRecords() throws Exception {
        ActorRef mixer = SYSTEM.actorOf(Props.create(AudioMixer.class));
        ActorRef splitter = SYSTEM.actorOf(Props.create(AudioSplitter.class));
        AudioActor.attach(mixer, splitter);
        TestKit listener = drainOf(splitter);
        TestKit tone = sourceOf(mixer);
        // The demixer links the engine between the mixer and the splitter itself, so start is not
        // used here.
        SYSTEM.actorOf(Props.create(AudioBridgeDemixer.class, engine, mixer, splitter));
        // the engine's 100 mixed with the tone's 300, heard by the listener; the engine joins the
        // mixer as it starts and the splitter on its first pull, so the first mix may come without it
        for (int i = 0; i < 3; i++) {
            listener.send(splitter, new Pull(2));
            tone.expectMsgClass(Pull.class);
            tone.reply(constant(2, 300));
            Packet heard = listener.expectMsgClass(Packet.class);
            // The first round is not checked because the engine's signal may not be in the mix
            // yet.
            if (i > 0) assertArrayEquals(new short[]{400, 400, 400, 400}, samples(heard));
        }
        // The engine gets the mix with its own part taken out: 400 − 100 = 300, the tone alone.
        assertArrayEquals(new short[]{300, 300, 300, 300}, engine.nextRecorded());
    }

    @Test
    void theCompressedDemixerCompressesWhatItRecords() throws Exception {
        start(Props.create(AudioBridgeCompressedDemixer.class, engine, drain.getRef(), source.getRef(),
                new Compressor.Parameters(0.0, -40.0, 4.0, 0L, 400L, 0.0)));
        drain.expectMsgClass(Packet.class);
        source.expectMsgClass(Pull.class);
        // The source level is the engine's 100 plus 20000, so 20000 is left after demixing; the
        // fourth recorded sample must be positive and below a quarter of that.
        source.reply(constant(2, 20100));
        short[] recorded = engine.nextRecorded();
        assertTrue(recorded[3] > 0 && recorded[3] < 20000 / 4, "compressed to " + recorded[3]);
    }

    @Test
    void theMutedAdapterPlaysSilence() {
        start(Props.create(AudioBridgeMutedAdapter.class, engine, drain.getRef(), source.getRef()));
        Packet packet = drain.expectMsgClass(Packet.class);
        // The muted adapter flags its packet as silence and zeroes its samples, although the
        // engine plays 100.
        assertTrue(packet.silence);
        assertArrayEquals(new short[4], samples(packet));
    }

    @Test
    void theFadedDemixerFollowsGainAndPlay() {
        ActorRef adapter = start(Props.create(AudioBridgeFadedDemixer.class, engine, drain.getRef(), source.getRef(), "engine"));
        // On start the faded demixer reports its state to its drain, full gain and then play on,
        // before the first packet.
        assertEquals(1.0, drain.expectMsgClass(AudioControl.Transport.GainSet.class).value);
        assertTrue(drain.expectMsgClass(AudioControl.Transport.PlayFlipped.class).on);
        drain.expectMsgClass(Packet.class);

        drain.send(adapter, new AudioControl.Transport.SetGain(0.5, "engine"));
        AudioControl.Transport.GainSet gainSet = drain.expectMsgClass(AudioControl.Transport.GainSet.class);
        // The reply carries the tag given in the props, so a listener can tell which fader
        // answered.
        assertEquals("engine", gainSet.tag);
        // A 4410-frame pull, 100 ms at 44.1 kHz, is expected to end at the new gain: 100 × 0.5 =
        // 50 in the last sample.
        drain.send(adapter, new Pull(4410));
        short[] faded = samples(drain.expectMsgClass(Packet.class));
        assertEquals(50, faded[faded.length - 1]);

        drain.send(adapter, new AudioControl.Transport.FlipPlay(false, "engine"));
        // Turning play off is confirmed the same way, with PlayFlipped carrying false.
        assertFalse(drain.expectMsgClass(AudioControl.Transport.PlayFlipped.class).on);
    }
}
