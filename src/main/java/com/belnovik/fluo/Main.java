/*
 * Builds and wires the radio server. A single Netty event loop group drives both the HTTP endpoint
 * and the streaming context; they meet at a local channel address that the MP3 encoder also uses.
 * Actors for storage, the playlist sequencer, the encoder and a clocked drain form a chain through
 * AudioActor.attach: playlist to encoder to drain. A WebSocket adapter, registered on the same
 * endpoint, decodes control messages with the protobuf coder and routes them to the playlist.
 * close tears these down in reverse dependency order.
 */
package com.belnovik.fluo;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

import com.belnovik.audio.AudioUtils;
import com.belnovik.audio.actor.AudioActor;
import com.belnovik.audio.actor.AudioDecoder;
import com.belnovik.audio.actor.ClockedAudioDrain;
import com.belnovik.audio.control.actor.PlaylistSequencer;
import com.belnovik.audio.control.websocket.ProtobufMessageCoder;
import com.belnovik.audio.control.websocket.WebSocketAdapter;
import com.belnovik.audio.stream.actor.MountPointEncoder;
import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.media.LocalStorage;
import com.belnovik.streaming.context.StreamingContext;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.SimpleMediaFile;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.nio.NioEventLoopGroup;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;

/**
 * The radio server: tracks of the media folder, added over the WebSocket control at CONTROL, play
 * crossfaded on the MP3 mount MOUNT, served over HTTP on the given port.
 */
public class Main {

    public static final String MOUNT = "/radio.mp3";
    public static final String CONTROL = "/control";
    public static final String CONTROL_PROTOCOL = "audio-control";
    /**
     * An in-process Netty address that the streaming context and the encoder both receive, so they
     * reach each other without a network socket.
     */
    private static final LocalAddress SOURCES = new LocalAddress("fluo-sources");

    public final ActorSystem system = ActorSystem.create("fluo");
    public final HttpEndpoint endpoint;
    /**
     * Shared by the endpoint and the streaming context, which is why close shuts it down last.
     */
    private final EventLoopGroup group = new NioEventLoopGroup();

    public Main(File mediaFolder, int port) {
        StreamingContext context = new StreamingContext(group, SOURCES);
        endpoint = new HttpEndpoint(group, new InetSocketAddress(port));
        endpoint.addHandler(context);

        ActorRef storage = system.actorOf(Props.create(LocalStorage.class, mediaFolder), "storage");
        // The sequencer gets the storage actor and Props for AudioDecoder, not a running decoder
        // actor.
        ActorRef playlist = system.actorOf(Props.create(PlaylistSequencer.class, storage,
                Props.create(AudioDecoder.class, mediaFolder)), "playlist");

        SimpleMediaFile stream = new SimpleMediaFile();
        stream.setURL(MOUNT);
        stream.setAudioCodec(ICodec.ID.CODEC_ID_MP3);
        // The mount is set to 44.1 kHz stereo, matching the packet format of the audio chain, at
        // 128000 bits per second.
        stream.setAudioSampleRate(AudioUtils.FOURTY_FOUR_KILO);
        stream.setAudioChannels(2);
        stream.setAudioBitRate(128000);
        ActorRef encoder = system.actorOf(Props.create(MountPointEncoder.class, context, stream, SOURCES), "encoder");
        // attach takes the source first and the drain second; here the playlist feeds the encoder.
        AudioActor.attach(playlist, encoder);
        // The encoder is in turn the source for the drain.
        AudioActor.attach(encoder, system.actorOf(Props.create(ClockedAudioDrain.class), "drain"));

        WebSocketAdapter control = new WebSocketAdapter(system, new ProtobufMessageCoder(), CONTROL_PROTOCOL);
        control.addController(URI.create(CONTROL), playlist);
        endpoint.addHandler(control);
    }

    /**
     * Closes the endpoint first so that no new HTTP or WebSocket traffic arrives, then stops the
     * actors, and only then shuts down the event loop group they rely on.
     */
    public void close() {
        endpoint.close();
        system.terminate();
        group.shutdownGracefully();
    }

    public static void main(String[] args) {
        // Exits with status 1 unless both a media folder and a port are given. A non-numeric port
        // throws from parseInt.
        if (args.length != 2) {
            System.err.println("Usage: Main <media folder> <port>");
            System.exit(1);
        }
        Main main = new Main(new File(args[0]), Integer.parseInt(args[1]));
        // Prints the port reported by the endpoint's local address instead of the argument.
        System.out.println("Serving http://localhost:" + main.endpoint.localAddress().getPort() + MOUNT
                + ", control ws://localhost:" + main.endpoint.localAddress().getPort() + CONTROL
                + " (subprotocol " + CONTROL_PROTOCOL + ")");
    }
}
