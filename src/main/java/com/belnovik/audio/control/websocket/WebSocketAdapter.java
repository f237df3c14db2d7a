/*
 * Routes WebSocket upgrade requests to an actor controller registered for the request path, then
 * builds a protobuf pipeline whose last handler bridges the socket and an actor. handle looks up
 * the controller by path only, answers unknown paths with 404, and stores the controller and raw
 * request URI under attribute keys that the per-connection handler reads when handleConnection
 * builds it. Each connection gets a ChannelAdapter actor: decoded frames are told to the
 * controller with that actor as sender, and whatever the controller sends the actor is written
 * back out through the encoders.
 */
package com.belnovik.audio.control.websocket;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.google.protobuf.GeneratedMessage;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.AudioControlProtobuf;
import com.belnovik.audio.control.actor.AudioController;
import com.belnovik.auth.Authentication;
import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.io.endpoint.http.HttpUtil;
import com.belnovik.io.endpoint.http.websocket.WebSocketRequestHandler;
import com.belnovik.protocol.Protocol;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerAppender;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.Future;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WebSocketAdapter extends WebSocketRequestHandler implements AudioControl.AudioControlLink {


    private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketAdapter.class);
    /**
     * These two keys carry values from handle to the ConsoleViewChannelHandler constructor, so
     * they must be set before handleConnection runs.
     */
    private static final AttributeKey<ActorRef> CONTROLLER = AttributeKey.valueOf("controller");
    private static final AttributeKey<String> REQUEST_URI = AttributeKey.valueOf("request");
    /**
     * Every inbound frame is parsed as a Member message, whatever its content.
     */
    private static final ProtobufDecoder PROTO_DECODER = new ProtobufDecoder(AudioControlProtobuf.Member.getDefaultInstance());
    private static final ProtobufEncoder PROTOBUF_ENCODER = new ProtobufEncoder();

    private final ActorSystem system;
    private final MessageCoder coder;

    /**
     * Keyed by path-only URIs, because handle strips the query before looking up; a controller
     * registered under a URI with a query never matches.
     */
    private final Map<URI, ActorRef> controllers = new ConcurrentHashMap<>();

    public WebSocketAdapter(ActorSystem system, MessageCoder coder, String protocol) {
        super(protocol);
        this.system = system;
        this.coder = coder;
    }

    /**
     * Replaces any controller already under this URI and returns the old one, or null.
     */
    public ActorRef addController(URI uri, ActorRef controller) {
        return controllers.put(uri, controller);
    }

    /**
     * Only later requests are affected; connections already open keep the controller they were
     * given.
     */
    public ActorRef removeController(URI uri) {
        return controllers.remove(uri);
    }

    @Override
    public boolean handle(ChannelHandlerContext ctx) throws Exception {
        FullHttpRequest request = HttpEndpoint.request(ctx);


        URI uri = URI.create(request.uri());
        // For example, a request for "/radio/1?x=2" looks up the URI "/radio/1".
        ActorRef controller = controllers.get(URI.create(uri.getPath()));

        if (controller == null) {
            // An unknown path gets a 404 and is closed, and super.handle is never reached, so no
            // handshake takes place.
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.NOT_FOUND);
            return true;
        }

        // Stored before super.handle, because the handler built in handleConnection reads these
        // values.
        ctx.attr(CONTROLLER).set(controller);
        ctx.attr(REQUEST_URI).set(request.uri());

        return super.handle(ctx);
    }

    @Override
    protected boolean handleConnection(ChannelHandlerContext ctx) {
        // The three handlers sit right after this one: inbound frames pass the decoder and then
        // the bridge, while writes pass the bridge (Protocol to protobuf) and then the encoder
        // (protobuf to bytes).
        ctx.pipeline().addAfter(ctx.name(),
                "webSocketHandler", new ChannelHandlerAppender(new ChannelHandler[]{
                        PROTO_DECODER,
                        PROTOBUF_ENCODER,
                        new ConsoleViewChannelHandler(system, ctx.channel(), coder)
                }));

        return true;
    }

    /**
     * Per-connection bridge between the Netty pipeline and the actor system, holding the
     * controller and URI captured when it was built.
     */
    public static class ConsoleViewChannelHandler extends ChannelHandlerAdapter {
        private final ActorSystem system;
        private final ActorRef controller;
        private final String requestURI;
        private final MessageCoder coder;

        /**
         * Created in handlerAdded and stopped in handlerRemoved, so it lives exactly as long as
         * this handler is in the pipeline.
         */
        private ActorRef channelAdapter;

        public ConsoleViewChannelHandler(ActorSystem system, Channel channel, MessageCoder coder) {
            this.system = system;
            this.controller = channel.attr(CONTROLLER).get();
            this.requestURI = channel.attr(REQUEST_URI).get();
            this.coder = coder;
        }

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
            // The channel id makes the actor name unique for each connection.
            String name = "websocket-console-view-" + ctx.channel().id();
            channelAdapter = system.actorOf(Props.create(ChannelAdapter.class, ctx.channel(), controller, requestURI), name);
            // Attaching here, on the channel's thread, puts the attach ahead of every act that
            // channelRead tells the controller for this connection.
            AudioController.controlAttach(channelAdapter, controller, requestURI);
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
            system.stop(channelAdapter);
        }


        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            // The cast relies on the protobuf decoder placed before this handler; a null decode is
            // logged and the frame is dropped.
            Protocol message = coder.decode((GeneratedMessage) msg);

            if (message != null) {
                // channelAdapter is the sender, so the controller's replies go to the actor that
                // writes them to this channel.
                controller.tell(message, channelAdapter);
            } else {
                LOGGER.warn("Couldn't decode message: [{}]", msg);
            }
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            // Messages that are not Protocol pass through unchanged; if encoding yields null,
            // nothing is written.
            if (msg instanceof Protocol) {
                msg = coder.encode((Protocol) msg);
            }

            if (msg != null) {
                ctx.write(msg, promise);
            }
        }
    }

    /**
     * Actor standing in for one WebSocket connection, attached to the controller by its handler:
     * it forwards every other message to the channel, and closes the socket when the controller
     * stops or attach fails.
     */
    public static class ChannelAdapter extends UntypedActor implements Protocol {
        /**
         * Close reason sent when the watched controller terminates.
         */
        private static final Authentication.Users.UserException RADIO_STOP =
                new Authentication.Users.UserException(5003, "Service unavailable.");
        protected final LoggingAdapter log = Logging.getLogger(getContext().system(), this);
        private final Channel channel;
        private final ActorRef controller;

        public ChannelAdapter(Channel channel, ActorRef controller, String requestURI) {
            this.channel = channel;
            this.controller = controller;
            // Watching makes the controller's termination arrive here as a Terminated message.
            getContext().watch(controller);
        }

        @Override
        public void onReceive(Object message) throws Exception {
            if (message instanceof Terminated) {
                final Terminated terminated = (Terminated) message;
                // Only the controller's termination closes the socket; Terminated for any other
                // actor is ignored.
                if (terminated.actor().equals(controller)) {
                    closeConnection(RADIO_STOP);
                }
            } else if (message instanceof AudioControl.AudioControlLink.AudioControlAttached) {
                log.debug("Connected: [{}].", channel.remoteAddress());
            } else if (message instanceof AudioControl.AudioControlLink.AudioControlAttachError) {
                // The attach failure's cause becomes the close status and reason.
                closeConnection(((AudioControl.AudioControlLink.AudioControlAttachError) message).cause);
            } else {
                // Anything else is written to the socket; ConsoleViewChannelHandler.write encodes
                // Protocol messages on the way out.
                channel.writeAndFlush(message)
                        .addListener(ChannelAdapter::onWrite);
            }
        }

        private void closeConnection(final Throwable cause) {
            log.debug("Closing connecting: [{}]", cause.getMessage());

            // A UserException supplies its own code and message; any other cause closes with code
            // 4000 and an empty reason.
            if (cause instanceof Authentication.Users.UserException) {
                WebSocketRequestHandler.closeWebSocket(channel,
                        ((Authentication.Users.UserException) cause).code, cause.getMessage());
            } else {
                WebSocketRequestHandler.closeWebSocket(channel, 4000, "");
            }
        }

        /**
         * Failed writes are only logged; the connection stays open.
         */
        private static void onWrite(Future f) {
            if (!f.isSuccess()) {
                LOGGER.error("Message write failed.", f.cause());
            }
        }
    }
}
