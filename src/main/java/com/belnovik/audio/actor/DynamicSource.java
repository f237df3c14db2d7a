/*
 * Serves as a source whose upstream can be swapped at runtime by Load messages. An "akka" URI is
 * resolved to an existing actor, which is attached and watched; an "mp" URI spawns a
 * MountPointDecoder child. Pulls from downstream go to whichever upstream is active, or are
 * answered with silence when none is, and upstream packets are emitted downstream. Each Load is
 * answered through a promise keyed by the URI path and piped to its sender. It is completed when
 * the decoder reports Loaded or the selection resolves for the current uri. Results for other URIs
 * remove their promise without completing it.
 */
package com.belnovik.audio.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.dispatch.Futures;
import akka.pattern.Patterns;

import com.belnovik.actor.ActorSelectionUtil;
import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.stream.actor.MountPointDecoder;
import com.belnovik.media.Media;
import com.belnovik.streaming.context.StreamingContext;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import scala.concurrent.Promise;

public class DynamicSource extends AudioActor.Source implements Media.Storage {

    private static final String MOUNT_SCHEME = "mp";
    private static final String AKKA_SCHEME = "akka";

    private final StreamingContext context;

    private ActorRef externalSource;
    /**
     * Set as soon as an akka load starts, before resolution, so externalSource can still be null
     * while this is true.
     */
    private boolean external = false;

    private ActorRef mpDecoder;
    private boolean mount = false;

    /**
     * The last pull sent to the external actor and not yet answered by a packet; it lets a
     * terminated actor's outstanding pull be answered with silence.
     */
    private AudioProtocol.Flow.Pull lastExternalPull;

    /**
     * Keyed by URI path only, so a later Load with the same path replaces the earlier promise.
     */
    private Map<String, Promise<Media.Storage.Loaded>> loading = new HashMap<>();
    private String uri;
    private ActorRef loader;

    /**
     * Passes a null context on to any MountPointDecoder this source creates.
     */
    public DynamicSource() {
        this(null);
    }

    public DynamicSource(StreamingContext context) {
        this.context = context;
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof Media.Storage.Load) {
            onLoad((Media.Storage.Load) message);
        } else if (message instanceof Media.Storage.Loaded) {
            onLoaded((Media.Storage.Loaded) message);
        } else if (message instanceof AudioProtocol.Flow.Packet) {
            onPacket((AudioProtocol.Flow.Packet) message);
        } else if (message instanceof Terminated) {
            onTerminated((Terminated) message);
        } else if (message instanceof ActorSelectionUtil.SelectionResolved) {
            onSelectionResolved((ActorSelectionUtil.SelectionResolved) message);
        } else if (message instanceof AudioControl.DecodeError) {
            onDecodeError((AudioControl.DecodeError) message);
        } else {
            super.onReceive(message);
        }
    }

    protected void onLoad(Media.Storage.Load message) throws Exception {
        log.info("Loading source: [{}].", message.uri);
        // Closing first keeps at most one upstream active.
        if (external || mount) {
            log.debug("Another source is active, closing it first.");
            close();
        }
        Promise<Media.Storage.Loaded> loaded = Futures.promise();
        // The promise's eventual result reaches the actor that sent this Load, whenever it
        // completes.
        Patterns.pipe(loaded.future(), context().dispatcher()).to(sender());
        loading.put(URI.create(message.uri).getPath(), loaded);
        uri = message.uri;
        loader = sender();
        URI request = URI.create(message.uri);
        if (AKKA_SCHEME.equals(request.getScheme())) {
            // The resolved actor arrives later as a SelectionResolved message; until then pulls
            // are answered with silence.
            ActorSelectionUtil.resolveSelection(context(), request.getPath(), self());
            external = true;
        } else if (MOUNT_SCHEME.equals(request.getScheme())) {
            mpDecoder = context().actorOf(Props.create(MountPointDecoder.class, context));
            mpDecoder.tell(message, self());
            // Both messages go with this actor as sender, the Load first.
            mpDecoder.tell(new AudioProtocol.AudioLink.AudioAttached(null), self());
            mount = true;
        } else {
            // Any other scheme, including a URI with none, throws after the previous source was
            // closed and the promise registered.
            throw new IllegalArgumentException("Unexpected scheme: " + request.getScheme());
        }
    }

    private void onLoaded(Media.Storage.Loaded loaded) {
        log.info("Mount point loaded: [{}]", loaded.uri);
        // The promise is removed even when the URI is stale.
        Promise<Media.Storage.Loaded> promise = loading.remove(URI.create(loaded.uri).getPath());
        if (loaded.uri.equals(uri)) {
            if (promise != null) {
                promise.success(loaded);
            } else {
                log.error("Loaded promise for URI [{}] is null.", loaded.uri);
            }
        }
    }

    private void onPacket(AudioProtocol.Flow.Packet packet) {
        emit(packet);
        // Any packet clears the outstanding pull, including packets from the decoder.
        lastExternalPull = null;
    }

    private void onTerminated(Terminated message) {
        // Only externalSource is watched here; any other termination raises an error.
        if (externalSource != null && message.actor().equals(externalSource)) {
            if (lastExternalPull != null) {
                // An unanswered pull gets silence so downstream is not left waiting.
                emitSilence(lastExternalPull);
            }
            context().unwatch(externalSource);
            externalSource = null;
            lastExternalPull = null;
            external = false;
        } else {
            throw new RuntimeException("Unexpected actor termination.");
        }
    }

    private void onSelectionResolved(ActorSelectionUtil.SelectionResolved message) {
        if (!message.success) {
            throw new IllegalArgumentException("Failed to resolve path: " + message.path);
        }
        log.info("Selection resolved: [{}]", sender());
        Promise<Media.Storage.Loaded> promise = loading.remove(message.path);
        // Resolutions for paths other than the current uri's are dropped after removing their
        // promise.
        if (message.path.equals(URI.create(uri).getPath())) {
            // A repeated resolution to the same actor is ignored, so it is not attached or watched
            // twice.
            if (sender().equals(externalSource)) {
                return;
            }
            externalSource = sender();
            externalSource.tell(new AudioProtocol.AudioLink.AudioAttached(null), self());
            context().watch(externalSource);
            if (promise != null) {
                promise.success(new Media.Storage.Loaded(uri, 100));
            }
        }
    }

    private void onDecodeError(AudioControl.DecodeError message) {
        if (message.uri.equals(uri)) {
            // Errors for the current uri go to the actor that sent the latest Load.
            loader.tell(message, self());
        } else {
            throw new RuntimeException("Unknown uri for radio source.");
        }
    }

    private void close() {
        log.info("Closing radio source: [{}]", uri);
        // Both flags set at once is treated as an invalid state.
        if (external && mount) {
            throw new RuntimeException("Ambiguous source.");
        }
        if (external) {
            if (externalSource != null) {
                externalSource.tell(new AudioProtocol.AudioLink.AudioDetached(null), self());
                context().unwatch(externalSource);
            }
            externalSource = null;
            lastExternalPull = null;
            external = false;
        } else if (mount) {
            // Only the child is stopped; mpDecoder keeps its reference until the next mount load.
            context().stop(mpDecoder);
            mount = false;
        }
    }

    @Override
    protected void onPull(AudioProtocol.Flow.Pull pull) {
        if (external && mount) {
            throw new RuntimeException("Ambiguous source.");
        }
        // Checks the resolved actor rather than the external flag, so a pending resolution falls
        // through to silence.
        if (externalSource != null) {
            lastExternalPull = pull;
            externalSource.tell(pull, self());
        } else if (mount) {
            mpDecoder.tell(pull, self());
        } else {
            emitSilence(pull);
        }
    }
}
