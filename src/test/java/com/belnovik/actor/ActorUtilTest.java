/*
 * Tests the actor helpers: a namespaced ActorMap, conversion between actor paths and URIs that
 * drop or add the user guardian, and resolution of a path into an actor, answered with a
 * SelectionResolved message. Each test uses the shared actor system from AudioKit. The Resolver
 * actor exists so that selection runs inside an actor's own context, since resolveSelection takes
 * one.
 */
package com.belnovik.actor;

import static com.belnovik.testing.AudioKit.SYSTEM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import java.net.URI;

import org.junit.jupiter.api.Test;

class ActorUtilTest {

    /**
     * Resolves the path it is sent, reporting to the sender.
     */
    static class Resolver extends AbstractActor {
        @Override
        public Receive createReceive() {
            // Each String is taken as a path, and the result is reported to the asking sender
            // rather than to the Resolver itself.
            return receiveBuilder().match(String.class,
                    path -> ActorSelectionUtil.resolveSelection(getContext(), path, getSender())).build();
        }
    }

    @Test
    void actorsAreRegisteredByNamespace() {
        ActorRef a = new TestKit(SYSTEM).getRef();
        ActorRef b = new TestKit(SYSTEM).getRef();
        // The namespace function puts a under "radio-1" and gives null for every other actor, so b
        // is registered without a namespace.
        ActorMap.Mutable map = new ActorMap.Mutable(actor -> actor.equals(a) ? "radio-1" : null);
        map.add("deck", a);
        map.add("deck", b);
        assertEquals(a, map.get("radio-1", "deck"));
        // Given an actor, the map looks under that actor's own namespace, so a and b each find
        // themselves.
        assertEquals(a, map.get(a, "deck"));
        // With no namespace given, "deck" finds b, the entry that has none; a is reached only
        // through "radio-1".
        assertEquals(b, map.get("deck"));
        assertEquals(b, map.get(b, "deck"));
        // remove drops only the namespace-free entry, and removeAll clears a whole namespace.
        map.remove("deck");
        assertNull(map.get("deck"));
        map.removeAll("radio-1");
        assertNull(map.get("radio-1", "deck"));
    }

    @Test
    void pathsConvertToAndFromTheUserGuardian() {
        ActorRef deck = SYSTEM.actorOf(Props.create(Resolver.class), "deckPath");
        // The user guardian segment is cut: /user/deckPath becomes /deckPath, and a full akka
        // address also loses its scheme and system.
        assertEquals(URI.create("/deckPath"), ActorPathUtil.toUriWithoutUser(deck));
        assertEquals("/a/b", ActorPathUtil.toUriWithoutUser("akka://test/user/a/b"));
        // toUriWithUser puts /user in front whether or not the path already starts with a slash.
        assertEquals("/user/a", ActorPathUtil.toUriWithUser("a"));
        assertEquals("/user/a", ActorPathUtil.toUriWithUser("/a"));
    }

    @Test
    void aSelectionIsResolvedOrReportedMissing() {
        TestKit asker = new TestKit(SYSTEM);
        ActorRef resolver = SYSTEM.actorOf(Props.create(Resolver.class));
        // No actor carries this name yet, so the reply reports failure.
        asker.send(resolver, "/user/deckToFind-missing");
        ActorSelectionUtil.SelectionResolved missing = asker.expectMsgClass(ActorSelectionUtil.SelectionResolved.class);
        assertFalse(missing.success);

        ActorRef target = SYSTEM.actorOf(Props.create(Resolver.class), "deckToFind");
        asker.send(resolver, "/user/deckToFind");
        ActorSelectionUtil.SelectionResolved found = asker.expectMsgClass(ActorSelectionUtil.SelectionResolved.class);
        assertTrue(found.success);
        assertEquals("/user/deckToFind", found.path);
        // On success the reply comes with the found actor as its sender, which is how the asker
        // gets a reference to it.
        assertEquals(target, asker.getLastSender());
    }
}
