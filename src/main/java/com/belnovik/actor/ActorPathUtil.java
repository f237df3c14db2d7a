/*
 * Converts between actor paths under the user guardian and paths relative to it, by stripping or
 * prepending the five-character /user prefix.
 */
package com.belnovik.actor;

import akka.actor.ActorPath;
import akka.actor.ActorRef;

import java.net.URI;

public class ActorPathUtil {

  private ActorPathUtil() {
  }

  public static URI toUriWithoutUser(ActorRef ref) {
    return toUriWithoutUser(ref.path());
  }

  public static URI toUriWithoutUser(ActorPath path) {
    // A path printed as /user/a/b gives /a/b.
    return URI.create(path.toStringWithoutAddress().substring(5));
  }

  public static String toUriWithoutUser(String akkaUri) {
    return URI.create(akkaUri).getPath().substring(5);
  }

  public static String toUriWithUser(String akkaUri) {
    return akkaUri.startsWith("/") ? "/user" + akkaUri : "/user/" + akkaUri;
  }

}
