/*
 * Tests a source actor that answers pulls with silence until a Storage Load message names an actor
 * path, then forwards each pull to that actor and relays the reply to the drain. One actor is
 * driven through the unattached, attached and stopped stages in order, and each stage relies on
 * the attachment made in the one before it.
 */
package com.belnovik.audio.actor;

import static com.belnovik.testing.AudioKit.SYSTEM;
import static com.belnovik.testing.AudioKit.drainOf;
import static com.belnovik.testing.AudioKit.packet;
import static com.belnovik.testing.AudioKit.samples;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.audio.AudioProtocol.AudioLink.AudioAttached;
import com.belnovik.audio.AudioProtocol.Flow.Packet;
import com.belnovik.audio.AudioProtocol.Flow.Pull;
import com.belnovik.media.Media;

import org.junit.jupiter.api.Test;

class DynamicSourceTest {

    @Test
    void switchesToAnActorAtAnAkkaPathAndAnswersSilenceWithoutOne() {
        ActorRef source = SYSTEM.actorOf(Props.create(DynamicSource.class));
        TestKit drain = drainOf(source);
        drain.send(source, new Pull(1));
        assertTrue(drain.expectMsgClass(Packet.class).silence);

        TestKit external = new TestKit(SYSTEM);
        TestKit loader = new TestKit(SYSTEM);
        String uri = "akka://test" + external.getRef().path().toStringWithoutAddress();
        loader.send(source, new Media.Storage.Load(uri));
        external.expectMsgClass(AudioAttached.class);
        assertEquals(uri, loader.expectMsgClass(Media.Storage.Loaded.class).uri);

        drain.send(source, new Pull(1));
        external.expectMsgClass(Pull.class);
        external.reply(packet(8, 9));
        assertArrayEquals(new short[]{8, 9}, samples(drain.expectMsgClass(Packet.class)));

        // the external source stopping with a pull pending leaves silence
        drain.send(source, new Pull(1));
        external.expectMsgClass(Pull.class);
        // Stopping the external probe while its pull is outstanding still yields one silent packet
        // for the drain. The following pull is also answered with silence instead of being
        // forwarded.
        SYSTEM.stop(external.getRef());
        assertTrue(drain.expectMsgClass(Packet.class).silence);
        drain.send(source, new Pull(1));
        assertTrue(drain.expectMsgClass(Packet.class).silence);
    }
}
