package com.belnovik.audio.stream.actor;

import static com.belnovik.testing.AudioKit.SYSTEM;
import static com.belnovik.testing.AudioKit.bytes;
import static com.belnovik.testing.AudioKit.drainOf;
import static com.belnovik.testing.AudioKit.packet;
import static com.belnovik.testing.AudioKit.sourceOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.audio.AudioProtocol.Flow.Packet;
import com.belnovik.audio.AudioProtocol.Flow.Pull;
import com.belnovik.audio.actor.DynamicSource;
import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.media.Media;
import com.belnovik.streaming.StreamingMediaType;
import com.belnovik.streaming.connection.GenericStreamingConnection;
import com.belnovik.streaming.context.StreamingComponentException;
import com.belnovik.streaming.context.StreamingContext;
import com.belnovik.streaming.mountpoint.DefaultHttpMountPoint;
import com.belnovik.streaming.mountpoint.MountPoint;
import com.belnovik.streaming.metadata.MetadataUpdate;
import com.belnovik.testing.Tones;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.SimpleMediaFile;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.nio.NioEventLoopGroup;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class MountPointTest {

    private static final String MOUNT = "/test.mp3";
    private static final int FRAME = 1152;

    private final EventLoopGroup group = new NioEventLoopGroup(2);
    private final LocalAddress address = new LocalAddress("test-sources-" + System.nanoTime());
    private final StreamingContext context = new StreamingContext(group, address);
    private final TestKit parent = new TestKit(SYSTEM);
    private ActorRef encoder;
    private TestKit encoderDrain;
    private TestKit encoderSource;
    private int phase;

    @AfterEach
    void stop() {
        if (encoder != null) SYSTEM.stop(encoder);
        context.close();
        group.shutdownGracefully();
    }

    private void startEncoder() {
        startEncoder(MOUNT, ICodec.ID.CODEC_ID_MP3);
    }

    private void startEncoder(String mount, ICodec.ID codec) {
        SimpleMediaFile stream = new SimpleMediaFile();
        stream.setURL(mount);
        stream.setAudioCodec(codec);
        stream.setAudioSampleRate(44100);
        stream.setAudioChannels(2);
        stream.setAudioBitRate(128000);
        encoder = parent.childActorOf(Props.create(MountPointEncoder.class, context, stream, address));
        assertEquals(mount, parent.expectMsgClass(Media.Storage.Loaded.class).uri);
        encoderDrain = drainOf(encoder);
        encoderSource = sourceOf(encoder);
    }

    /**
     * Pulls frames of a 441 Hz tone through the encoder.
     */
    private void play(int frames) {
        for (int done = 0; done < frames; done += FRAME) {
            int[] samples = new int[FRAME * 2];
            for (int i = 0; i < FRAME; i++, phase++) {
                samples[2 * i] = samples[2 * i + 1] = (int) (Tones.AMPLITUDE * Math.sin(2 * Math.PI * 441 * phase / 44100));
            }
            encoderDrain.send(encoder, new Pull(FRAME));
            encoderSource.expectMsgClass(Pull.class);
            encoderSource.reply(packet(samples));
            encoderDrain.expectMsgClass(Packet.class);
        }
    }

    @Test
    void anHttpListenerHearsTheStreamWithItsTitle() throws Exception {
        startEncoder();
        HttpEndpoint endpoint = new HttpEndpoint(group, new java.net.InetSocketAddress("localhost", 0));
        endpoint.addHandler(context);
        try (Socket socket = new Socket("localhost", endpoint.localAddress().getPort())) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + MOUNT + " HTTP/1.1\r\nHost: localhost\r\nIcy-MetaData: 1\r\n\r\n").getBytes());
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String headers = readHeaders(in);
            assertTrue(headers.startsWith("HTTP/1.1 200"), headers);
            assertTrue(headers.toLowerCase().contains("content-type: audio/mpeg"), headers);
            assertTrue(headers.toLowerCase().contains("icy-metaint: 8192"), headers);

            encoder.tell(new MetadataUpdate.ShoutcastMetadataUpdate("Tone"), ActorRef.noSender());
            // a packet with an odd byte at its end passes the encoder whole
            encoderDrain.send(encoder, new Pull(1));
            encoderSource.expectMsgClass(Pull.class);
            encoderSource.reply(new Packet(Unpooled.wrappedBuffer(new byte[]{1, 2, 3, 4, 5})));
            assertEquals(5, encoderDrain.expectMsgClass(Packet.class).data.readableBytes());
            play(44100 * 2);
            byte[] audio = new byte[8192];
            in.readFully(audio);
            assertEquals((byte) 0xff, audio[0], "an MP3 frame starts the stream");
            assertEquals(0xe0, audio[1] & 0xe0);
            byte[] meta = new byte[in.readUnsignedByte() * 16];
            in.readFully(meta);
            assertTrue(new String(meta, StandardCharsets.UTF_8).startsWith("StreamTitle='Tone';"));

            URL elsewhere = new URL("http://localhost:" + endpoint.localAddress().getPort() + "/other.mp3");
            assertEquals(404, ((HttpURLConnection) elsewhere.openConnection()).getResponseCode());
        } finally {
            endpoint.close();
        }
    }

    @Test
    void theEncoderReconnectsWhenItsSourceChannelCloses() {
        startEncoder();
        context.removeMountPoint(URI.create(MOUNT));
        assertEquals(MOUNT, parent.expectMsgClass(Media.Storage.Loaded.class).uri);
        assertNotNull(context.getMountPoint(URI.create(MOUNT)));
    }

    @ParameterizedTest
    @ValueSource(strings = {"/test.mp3 CODEC_ID_MP3", "/test.aac CODEC_ID_AAC"})
    void aMountPointIsDecodedBackThroughADynamicSource(String mountAndCodec) {
        String mount = mountAndCodec.split(" ")[0];
        startEncoder(mount, ICodec.ID.valueOf(mountAndCodec.split(" ")[1]));
        TestKit loader = new TestKit(SYSTEM);
        ActorRef source = SYSTEM.actorOf(Props.create(DynamicSource.class, context));
        TestKit drain = drainOf(source);
        loader.send(source, new Media.Storage.Load("mp:" + mount));
        play(44100 * 3);
        assertEquals("mp:" + mount, loader.expectMsgClass(Duration.ofSeconds(10), Media.Storage.Loaded.class).uri);

        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        for (int i = 0; i < 20; i++) {
            drain.send(source, new Pull(FRAME));
            Packet packet = drain.expectMsgClass(Packet.class);
            if (i >= 10) decoded.write(bytes(packet), 0, packet.data.readableBytes());
        }
        assertEquals(Tones.AMPLITUDE / Math.sqrt(2), Tones.rms(decoded.toByteArray()), 1000);
    }

    @Test
    void aShapedMountStopsReadingItsSourceAndATakenPathIsRefused() throws Exception {
        MountPoint mount = new DefaultHttpMountPoint("/shaped.mp3");
        context.addMountPoint(mount);
        assertThrows(StreamingComponentException.class, () -> context.addMountPoint(new DefaultHttpMountPoint("/shaped.mp3")));
        Channel source = context.getLocalConnector().connectSource(address, mount.getUri(), StreamingMediaType.MP3)
                .sync().getNow();
        EmbeddedChannel target = new EmbeddedChannel();
        assertTrue(mount.connectTarget(new GenericStreamingConnection<>(target, mount.getUri(), context)));
        source.writeAndFlush(Unpooled.wrappedBuffer(new byte[]{1})).sync();
        assertEquals(Arrays.asList((byte) 1), received(target));

        mount.shapeTraffic(true);
        source.writeAndFlush(Unpooled.wrappedBuffer(new byte[]{2})).sync();
        source.writeAndFlush(Unpooled.wrappedBuffer(new byte[]{3})).sync();
        List<Byte> received = received(target);
        assertTrue(received.size() <= 1, "only a read under way ends: " + received);
        mount.shapeTraffic(false);
        received.addAll(received(target));
        assertEquals(Arrays.asList((byte) 2, (byte) 3), received);
    }

    @Test
    void aDecoderLeavingAMountItLimitedLiftsTheLimit() throws Exception {
        List<Boolean> limits = new CopyOnWriteArrayList<>();
        MountPoint mount = new DefaultHttpMountPoint("/live.mp3") {
            @Override
            public void shapeTraffic(boolean limit) {
                limits.add(limit);
            }
        };
        context.addMountPoint(mount);
        TestKit loader = new TestKit(SYSTEM);
        ActorRef decoder = SYSTEM.actorOf(Props.create(MountPointDecoder.class, context));
        TestKit drain = drainOf(decoder);
        loader.send(decoder, new Media.Storage.Load("/live.mp3"));
        // the silence answering a pull while it buffers tells that the load has connected
        drain.send(decoder, new Pull(1));
        drain.expectMsgClass(Packet.class);
        // 300 silent MP3 frames (128 kbit/s, 44.1 kHz) overflow a buffer nobody pulls from
        byte[] frames = new byte[300 * 417];
        for (int i = 0; i < frames.length; i += 417) {
            frames[i] = (byte) 0xff;
            frames[i + 1] = (byte) 0xfb;
            frames[i + 2] = (byte) 0x90;
        }
        mount.publish(Unpooled.wrappedBuffer(frames));
        loader.expectMsgClass(Duration.ofSeconds(10), Media.Storage.Loaded.class);
        awaitLimits(limits, true);

        loader.send(decoder, new Media.Storage.Load("/live.mp3"));
        awaitLimits(limits, true, false);
        SYSTEM.stop(decoder);
    }

    private static void awaitLimits(List<Boolean> limits, Boolean... expected) throws InterruptedException {
        for (int i = 0; i < 100 && limits.size() < expected.length; i++) Thread.sleep(50);
        assertEquals(Arrays.asList(expected), limits);
    }

    /**
     * What reaches the target within half a second.
     */
    private static List<Byte> received(EmbeddedChannel target) throws InterruptedException {
        List<Byte> received = new ArrayList<>();
        for (int i = 0; i < 20; i++, Thread.sleep(25)) {
            Object message;
            while ((message = target.readOutbound()) != null) received.add(((ByteBuf) message).readByte());
        }
        return received;
    }

    private static String readHeaders(InputStream in) throws Exception {
        StringBuilder headers = new StringBuilder();
        while (!headers.toString().endsWith("\r\n\r\n")) headers.append((char) in.read());
        return headers.toString();
    }
}
