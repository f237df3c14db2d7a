/*
 * Resolves an actor selection path to a reference with a one-second timeout and returns the future
 * to the caller. When the lookup completes, a SelectionResolved message goes to the asking actor.
 * The callback runs on the context's dispatcher, so the asker receives the outcome asynchronously.
 * On success the resolved actor is the message sender, which lets the asker reply to it directly.
 */
package com.belnovik.actor;

import akka.actor.ActorContext;
import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.japi.JavaPartialFunction;
import akka.util.Timeout;

import java.util.concurrent.TimeUnit;

import scala.concurrent.Future;
import scala.util.Try;

public class ActorSelectionUtil {

  private static final Timeout TIMEOUT = new Timeout(1, TimeUnit.SECONDS);

  private ActorSelectionUtil() {
  }

  public static Future<ActorRef> resolveSelection(ActorContext ctx, String path, ActorRef asker) {
    ActorSelection selection = ctx.actorSelection(path);
    Future<ActorRef> actorRefFuture = selection.resolveOne(TIMEOUT);
    actorRefFuture.onComplete(new JavaPartialFunction<Try<ActorRef>, Object>() {
      @Override
      public Object apply(Try<ActorRef> actorRefTry, boolean failure) throws Exception {
        SelectionResolved resolved = new SelectionResolved(path, actorRefTry.isSuccess());
        // a failed lookup is reported without a sender
        asker.tell(resolved, failure || !actorRefTry.isSuccess() ? null : actorRefTry.get());
        return actorRefTry.get();
      }
    }, ctx.dispatcher());
    return actorRefFuture;
  }

  public static class SelectionResolved {

    public final String path;
    public final boolean success;

    public SelectionResolved(String path, boolean success) {
      this.path = path;
      this.success = success;
    }

  }

}
