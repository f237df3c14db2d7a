/*
 * Keeps a registry of actor references grouped by name inside namespaces, where a
 * NamespaceResolver supplies each actor's namespace. Mutable.add files an actor under its own
 * namespace, and get(requestor, name) looks a name up under the requestor's namespace, so an actor
 * finds only entries in its own namespace. Both paths map a null namespace to the default bucket,
 * which the constructor creates and which get(name) and remove(name) use.
 */
package com.belnovik.actor;

import akka.actor.ActorRef;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface ActorMap {

  static final String DEFAULT = "_default";

  public ActorRef get(ActorRef requestor, String name);

  public ActorRef get(String namespace, String name);

  public ActorRef get(String name);

  public interface NamespaceResolver {

    public String namespaceOf(ActorRef actor);

  }

  public static class Mutable implements ActorMap {

    private final Map<String, Map<String, ActorRef>> actors = new ConcurrentHashMap<>();
    private final NamespaceResolver resolver;

    public Mutable(NamespaceResolver resolver) {
      this.resolver = resolver;
      actors.put(DEFAULT, new ConcurrentHashMap<>());
    }

    public void add(String name, ActorRef actor) {
      String ns = resolver.namespaceOf(actor);
      if (ns == null) {
        ns = DEFAULT;
      }
      // compute on the outer ConcurrentHashMap creates a namespace map on first use and inserts
      // into it in one atomic step, so two concurrent adds to a new namespace do not lose an
      // entry.
      actors.compute(ns, (n, actors) -> {
        if (actors == null) {
          actors = new ConcurrentHashMap<>();
        }
        actors.put(name, actor);
        return actors;
      });
    }

    @Override
    public ActorRef get(ActorRef requestor, String name) {
      // A null namespace from the resolver means the default namespace, as in add.
      String ns = resolver.namespaceOf(requestor);
      return get(ns == null ? DEFAULT : ns, name);
    }

    @Override
    public ActorRef get(String namespace, String name) {
      Map<String, ActorRef> actors = this.actors.get(namespace);
      return actors == null ? null : actors.get(name);
    }

    @Override
    public ActorRef get(String name) {
      return get(DEFAULT, name);
    }

    public void removeAll(String namespace) {
      actors.remove(namespace);
    }

    public void remove(String name) {
      actors.get(DEFAULT).remove(name);
    }

  }

}
