package com.belnovik.testing;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.testkit.javadsl.TestKit;

import com.belnovik.audio.AudioProtocol.AudioLink.AudioAttach;
import com.belnovik.audio.AudioProtocol.AudioLink.AudioAttached;
import com.belnovik.audio.AudioProtocol.Flow.Packet;
import com.belnovik.audio.AudioProtocol.Flow.Pull;
import com.belnovik.audio.actor.AudioActor;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * One actor system for the tests, with probes linked as the drain or the source of an audio actor.
 */
public final class AudioKit {

    public static final ActorSystem SYSTEM = ActorSystem.create("test");

    private AudioKit() {
    }

    public static Packet packet(int... samples) {
        ByteBuf data = Unpooled.buffer(samples.length * 2);
        for (int sample : samples) data.writeShort(sample);
        return new Packet(data);
    }

    /**
     * A packet of frames stereo frames, every sample the same value.
     */
    public static Packet constant(int frames, int value) {
        int[] samples = new int[frames * 2];
        java.util.Arrays.fill(samples, value);
        return packet(samples);
    }

    public static short[] samples(Packet packet) {
        ByteBuf data = packet.data;
        short[] samples = new short[data.readableBytes() / 2];
        for (int i = 0; i < samples.length; i++) samples[i] = data.getShort(data.readerIndex() + 2 * i);
        return samples;
    }

    public static byte[] bytes(Packet packet) {
        byte[] bytes = new byte[packet.data.readableBytes()];
        packet.data.getBytes(packet.data.readerIndex(), bytes);
        return bytes;
    }

    /**
     * A probe linked as the actor's drain.
     */
    public static TestKit drainOf(ActorRef actor) {
        TestKit drain = new TestKit(SYSTEM);
        AudioActor.attach(actor, drain.getRef());
        drain.expectMsgClass(AudioAttach.class);
        drain.reply(new AudioAttached(null));
        return drain;
    }

    /**
     * A probe linked as the actor's source.
     */
    public static TestKit sourceOf(ActorRef actor) {
        TestKit source = new TestKit(SYSTEM);
        AudioActor.attach(source.getRef(), actor);
        source.expectMsgClass(AudioAttached.class);
        return source;
    }

    /**
     * Pulls frames through the actor, the source answering with the given packet.
     */
    public static Packet pull(ActorRef actor, TestKit drain, TestKit source, int frames, Packet answer) {
        drain.send(actor, new Pull(frames));
        source.expectMsgClass(Pull.class);
        source.reply(answer);
        return drain.expectMsgClass(Packet.class);
    }

    /**
     * The next message of the class the probe receives, passing over others.
     */
    public static <T> T next(TestKit probe, Class<T> type) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            Object message = probe.receiveOne(java.time.Duration.ofMillis(end - System.currentTimeMillis()));
            if (type.isInstance(message)) return type.cast(message);
        }
        throw new AssertionError("No " + type.getSimpleName() + " received.");
    }
}
