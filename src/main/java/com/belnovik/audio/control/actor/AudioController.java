/*
 * An abstract actor base that sits in an audio processing chain, passes every audio packet through
 * unchanged and keeps two sets of linked actors: views, which attached themselves to it, and
 * models, which confirmed that this actor attached to them. Incoming protocol messages are sorted
 * into link handshakes, acts and feedback. An act is accepted only from an attached view and goes
 * to a per-topic handler, and subclasses override the topics they support. A subclass reports
 * state changes to all views with respond(). When a view attaches, projectScene replays the
 * current state to that view through the Scene classes.
 */
package com.belnovik.audio.control.actor;

import akka.actor.ActorRef;
import akka.actor.Terminated;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.actor.AudioActor;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.media.Media;
import com.belnovik.protocol.Protocol;

import java.util.ArrayList;
import java.util.List;

public abstract class AudioController extends AudioActor.Processor implements AudioControl, AudioControl.AudioControlLink {

    protected final LoggingAdapter log = Logging.getLogger(context().system(), this);

    /**
     * Actors that sent AudioControlAttach and got AudioControlAttached back, in attach order;
     * respond() sends to them in this order.
     */
    protected final List<ActorRef> views = new ArrayList<>();
    /**
     * Actors that answered this actor with AudioControlAttached. Both lists are watched, so a
     * Terminated arrives for each entry that stops.
     */
    protected final List<ActorRef> models = new ArrayList<>();

    // Receive

    @Override
    public void onReceive(Object message) throws Exception {
        // Death notices for watched views and models are handled here before anything else is
        // delegated to the Processor base.
        if (message instanceof Terminated) {
            onTerminated((Terminated) message);
        } else {
            super.onReceive(message);
        }
    }

    @Override
    protected void onPacket(AudioProtocol.Flow.Packet packet) {
        // Audio is not altered by a controller; each packet is emitted as it arrived.
        emit(packet);
    }

    @Override
    protected void onMessage(Protocol.Message message) {
        // The first match wins, so a message that is both a link message and an act is treated as
        // a link message.
        if (message instanceof AudioControl.AudioControlLink) {
            onLink((AudioControl.AudioControlLink) message);
        } else if (message instanceof Protocol.Act) {
            onActChecked((Protocol.Act) message);
        } else if (message instanceof Protocol.Feedback) {
            onFeedback((Protocol.Feedback) message);
        } else {
            unhandled(message);
        }
    }

    // Link

    protected void onLink(AudioControl.AudioControlLink link) {
        if (link instanceof AudioControlLink.AudioControlAttach) {
            onAttach((AudioControlLink.AudioControlAttach) link);
        } else if (link instanceof AudioControlLink.AudioControlAttached) {
            onAttached((AudioControlLink.AudioControlAttached) link);
        } else if (link instanceof AudioControlLink.AudioControlDetach) {
            onDetach((AudioControlLink.AudioControlDetach) link);
        } else if (link instanceof AudioControlLink.AudioControlDetached) {
            onDetached();
        } else {
            unhandled(link);
        }
    }

    /**
     * The sender becomes a view. Attaching the same view twice throws, and the exception goes to
     * this actor's supervisor. AudioControlAttached is sent before the scene, and Akka keeps the
     * order of messages between one sender and one receiver, so the view learns of the link before
     * any state reaches it.
     */
    protected void onAttach(AudioControlLink.AudioControlAttach attach) {
        final ActorRef view = sender();
        if (views.contains(view)) {
            throw new IllegalStateException("Already attached.");
        }
        views.add(view);
        context().watch(view);
        view.tell(new AudioControlLink.AudioControlAttached(attach.tag), self());
        projectScene(view);
        log.info("Attached: [{}].", view.path());
    }

    protected abstract void projectScene(ActorRef view);

    /**
     * The other side of onAttach: the sender has accepted this actor as one of its views, so it is
     * recorded as a model. If that sender is itself an AudioController, its views now include this
     * actor.
     */
    protected void onAttached(AudioControlLink.AudioControlAttached attached) {
        final ActorRef model = sender();
        if (models.contains(model)) {
            throw new IllegalStateException("Already attached to.");
        }
        models.add(model);
        context().watch(model);
        log.info("Attached to: [{}].", model.path());
    }

    /**
     * Only an attached view may detach. After unwatch, this actor no longer expects a Terminated
     * from it, and the reply keeps the caller's tag.
     */
    protected void onDetach(AudioControlLink.AudioControlDetach detach) {
        final ActorRef view = sender();
        if (!views.contains(view)) {
            throw new IllegalStateException("View not attached.");
        }
        views.remove(view);
        context().unwatch(view);
        view.tell(new AudioControlLink.AudioControlDetached(detach.tag), self());
        log.info("Detached: [{}].", view.path());
    }

    /**
     * Takes no message argument because the tag in AudioControlDetached is not used here.
     */
    protected void onDetached() {
        final ActorRef model = sender();
        if (!models.contains(model)) {
            throw new IllegalStateException("Model not attached.");
        }
        models.remove(model);
        context().unwatch(model);
        log.info("Detached from: [{}].", model.path());
    }

    // Termination

    protected void onTerminated(Terminated terminated) {
        // A stopped actor is dropped from whichever list holds it. An actor in neither list causes
        // an exception.
        final ActorRef actor = terminated.actor();
        if (views.contains(actor)) {
            views.remove(actor);
            log.info("View terminated: [{}].", actor.path());
        } else if (models.contains(actor)) {
            models.remove(actor);
            log.info("Model terminated: [{}].", actor.path());
        } else {
            throw new IllegalStateException("Unknown terminated actor: " + terminated.actor());
        }
    }

    // Act

    protected void onActChecked(Protocol.Act act) {
        // Acts from actors that never attached, or that have detached, are rejected with an
        // exception and are not dispatched.
        if (!views.contains(sender())) {
            throw new IllegalStateException("Unknown view.");
        }
        onAct(act);
    }

    protected void onAct(Protocol.Act act) {
        if (act instanceof Sequence) {
            onAct((Sequence) act);
        } else if (act instanceof TrackList) {
            onAct((TrackList) act);
        } else if (act instanceof Microphone) {
            onAct((Microphone) act);
        } else if (act instanceof Transport) {
            onAct((Transport) act);
        } else {
            unhandled(act);
        }
    }

    // Feedback

    protected void onFeedback(Protocol.Feedback feedback) {
        // Media.Storage is the only feedback kind that has no act counterpart. It is checked
        // before Microphone and Transport, which matters only for a message that implements
        // several of these types.
        if (feedback instanceof Sequence) {
            onFeedback((Sequence) feedback);
        } else if (feedback instanceof TrackList) {
            onFeedback((TrackList) feedback);
        } else if (feedback instanceof Media.Storage) {
            onFeedback((Media.Storage) feedback);
        } else if (feedback instanceof Microphone) {
            onFeedback((Microphone) feedback);
        } else if (feedback instanceof Transport) {
            onFeedback((Transport) feedback);
        } else {
            unhandled(feedback);
        }
    }

    // Sequence

    protected void onAct(Sequence act) {
        // Each topic handler below throws until a subclass overrides it. An unsupported act or
        // feedback therefore fails loudly instead of being ignored.
        throw new UnsupportedOperationException();
    }

    protected void onFeedback(Sequence feedback) {
        throw new UnsupportedOperationException();
    }

    // TrackList

    protected void onAct(TrackList act) {
        throw new UnsupportedOperationException();
    }

    protected void onFeedback(TrackList feedback) {
        throw new UnsupportedOperationException();
    }

    // Storage

    protected void onFeedback(Media.Storage feedback) {
        throw new UnsupportedOperationException();
    }

    // Microphone

    protected void onAct(Microphone act) {
        throw new UnsupportedOperationException();
    }

    protected void onFeedback(Microphone feedback) {
        throw new UnsupportedOperationException();
    }

    // Transport

    protected void onAct(Transport act) {
        throw new UnsupportedOperationException();
    }

    protected void onFeedback(Transport feedback) {
        throw new UnsupportedOperationException();
    }

    // Change

    protected void respond(Protocol.Feedback feedback) {
        // Broadcasts to every current view with this actor as sender. With no views, nothing is
        // sent.
        views.forEach(v -> v.tell(feedback, self()));
    }

    // Control Link

    public static void controlAttach(ActorRef view, ActorRef controller) {
        // Sends the attach request on the view's behalf, using the view as sender so that sender()
        // in onAttach is the view; the tag is null in this overload.
        controlAttach(view, controller, null);
    }

    public static void controlAttach(ActorRef view, ActorRef controller, String tag) {
        controller.tell(new AudioControlLink.AudioControlAttach(tag), view);
    }

    public static void controlDetach(ActorRef view, ActorRef controller) {
        controlDetach(view, controller, null);
    }

    public static void controlDetach(ActorRef view, ActorRef controller, String tag) {
        controller.tell(new AudioControlLink.AudioControlDetach(tag), view);
    }

    // Abstract scene

    protected interface Scene extends Protocol.Model {

        /**
         * Applies one feedback message to the stored state.
         */
        void update(Protocol.Feedback feedback);

        /**
         * Replays the stored state to a single view. Nothing is sent to other views.
         */
        void project(ActorRef view);

    }

    // Sequence scene

    protected class SequenceScene extends AudioControl.Sequence.Model implements AudioController.Scene {

        /**
         * The clock goes to the sequence model; the elapsed values sent in project are computed at
         * the time of projection.
         */
        SequenceScene(Protocol.Clock clock) {
            super(clock);
        }

        @Override
        public void project(ActorRef view) {
            // Each part of the sequence state is sent only if it has been set, so a fresh model
            // projects nothing.
            if (current != null) {
                view.tell(new AudioControl.Sequence.Current(current.track, currentElapsed()),
                        AudioController.this.self());
            }
            if (next != null) {
                view.tell(new AudioControl.Sequence.Next(next.track, nextElapsed()),
                        AudioController.this.self());
            }
            if (switched != null) {
                view.tell(switched, AudioController.this.self());
            }
        }

    }

    // TrackList scene

    protected class TrackListScene extends AudioControl.TrackList.Model implements AudioController.Scene {

        @Override
        public void project(ActorRef view) {
            // Every key is replayed as an Added with a null base, followed by the last auto-play
            // flip if there was one.
            keys.forEach(k ->
                    view.tell(new AudioControl.TrackList.Added(k, null, uris.get(k), sources.get(k)),
                            AudioController.this.self()));
            if (autoPlayFlipped != null) {
                view.tell(autoPlayFlipped, AudioController.this.self());
            }
        }

    }

    // Storage scene

    protected class StorageScene extends Media.Storage.Model implements AudioController.Scene {

        @Override
        public void project(ActorRef view) {
            // Each load entry is replayed as a Loaded message carrying its key and value.
            loads.forEach((k, v) -> view.tell(new Media.Storage.Loaded(k, v), AudioController.this.self()));
        }

    }

    // Transport scene

    protected class TransportScene extends AudioControl.Transport.Model implements AudioController.Scene {

        @Override
        public void project(ActorRef view) {
            // The last play flip and the last gain change are re-sent as they were received.
            // Either one is skipped while it is still null.
            if (flipped != null) {
                view.tell(flipped, AudioController.this.self());
            }
            if (gainSet != null) {
                view.tell(gainSet, AudioController.this.self());
            }
        }

    }

}
