package com.belnovik.audio.control.websocket;

import static com.belnovik.testing.AudioKit.SYSTEM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.audio.control.AudioControlProtobuf;
import com.belnovik.audio.control.AudioControlProtobuf.Member;
import com.belnovik.audio.control.actor.TrackListController;
import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.testing.ControlClient;

import io.netty.channel.nio.NioEventLoopGroup;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.WebSocketHandshakeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WebSocketAdapterTest {

    private final NioEventLoopGroup group = new NioEventLoopGroup(1);
    private final HttpEndpoint endpoint = new HttpEndpoint(group, new InetSocketAddress("localhost", 0));
    private final ActorRef controller = SYSTEM.actorOf(Props.create(TrackListController.class, new TestKit(SYSTEM).getRef()));
    private String base;

    @BeforeEach
    void serveTheControllerAtTracks() {
        WebSocketAdapter adapter = new WebSocketAdapter(SYSTEM, new ProtobufMessageCoder(), "audio-control");
        adapter.addController(URI.create("/tracks"), controller);
        endpoint.addHandler(adapter);
        base = "localhost:" + endpoint.localAddress().getPort();
    }

    @AfterEach
    void stop() {
        endpoint.close();
        group.shutdownGracefully();
    }

    @Test
    void aConsoleControlsTheControllerAtItsPath() throws Exception {
        CompletionException unknown = assertThrows(CompletionException.class,
                () -> new ControlClient(URI.create("ws://" + base + "/elsewhere"), "audio-control"));
        assertEquals(404, ((WebSocketHandshakeException) unknown.getCause()).getResponse().statusCode());

        ControlClient console = new ControlClient(URI.create("ws://" + base + "/tracks?session=1"), "audio-control");
        console.send(Member.newBuilder().setAdd(AudioControlProtobuf.Add.newBuilder()
                .setKey("one").setUri("a.mp3").setSource(AudioControlProtobuf.Source.PILOT)).build());
        AudioControlProtobuf.Added added = console.next(Member.MemberCase.ADDED).getAdded();
        assertEquals("one", added.getKey());
        assertEquals(AudioControlProtobuf.Source.PILOT, added.getSource());
        console.send(Member.newBuilder().setRemove(AudioControlProtobuf.Remove.newBuilder().setKey("none")).build());
        assertEquals("none", console.next(Member.MemberCase.REMOVE_ERROR).getRemoveError().getKey());

        SYSTEM.stop(controller);
        assertEquals(5003, console.closed.get(10, TimeUnit.SECONDS));
    }

    @Test
    void consolesActingRightAfterTheUpgradeAreAttachedFirstAndAPlainGetIsRefused() throws Exception {
        // a busy server: the actors' threads are taken while the consoles connect and act
        for (int i = 0; i < 64; i++) {
            SYSTEM.dispatcher().execute(() -> {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        List<ControlClient> consoles = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            ControlClient console = new ControlClient(URI.create("ws://" + base + "/tracks"), "audio-control");
            console.send(Member.newBuilder().setAdd(AudioControlProtobuf.Add.newBuilder()
                    .setKey("k" + i).setUri(i + ".mp3")).build());
            consoles.add(console);
        }
        for (int i = 0; i < consoles.size(); i++) {
            String key;
            do key = consoles.get(i).next(Member.MemberCase.ADDED).getAdded().getKey(); while (!key.equals("k" + i));
        }
        // the controller kept its list: a new console is shown every track
        ControlClient last = new ControlClient(URI.create("ws://" + base + "/tracks"), "audio-control");
        for (int i = 0; i < consoles.size(); i++) {
            assertEquals("k" + i, last.next(Member.MemberCase.ADDED).getAdded().getKey());
        }

        HttpURLConnection plain = (HttpURLConnection) new URL("http://" + base + "/tracks").openConnection();
        plain.setReadTimeout(5000);
        assertEquals(400, plain.getResponseCode());
    }
}
