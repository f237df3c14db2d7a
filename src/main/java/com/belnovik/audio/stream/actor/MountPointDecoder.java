/*
 * Feeds a live audio decoder from a streaming mount point. openStream finds the mount from the
 * path of the given URI, sizes the packet buffer by media type and attaches an embedded Netty
 * channel to the mount as a target. Data the mount writes into that channel passes through
 * TargetHandler, which forwards each ByteBuf to this actor. The overflow and underflow callbacks
 * turn traffic shaping on the mount on and off, and close lifts any such limit before it lets go
 * of the mount.
 */
package com.belnovik.audio.stream.actor;

import akka.actor.ActorRef;

import com.belnovik.audio.actor.LiveAudioDecoder;
import com.belnovik.streaming.StreamingException;
import com.belnovik.streaming.StreamingMediaType;
import com.belnovik.streaming.connection.GenericStreamingConnection;
import com.belnovik.streaming.connection.StreamingConnection;
import com.belnovik.streaming.context.StreamingContext;
import com.belnovik.streaming.mountpoint.MountPoint;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MountPointDecoder extends LiveAudioDecoder {

    /**
     * Both sizes are read once, at class load, from system properties; a value that is not an
     * integer makes Integer.parseInt throw, and the class fails to initialize.
     */
    private static final int DEFAULT_BUFFER_PACKETS =
            Integer.parseInt(System.getProperty("fluo.audio.defaultBufferSize", "50"));
    /**
     * Ogg Vorbis mounts get this larger buffer, 150 packets unless overridden, instead of the
     * default 50.
     */
    private static final int OGG_BUFFER_PACKETS =
            Integer.parseInt(System.getProperty("fluo.audio.ogg.bufferSize", "150"));

    private final StreamingContext context;
    private EmbeddedChannel decodingChannel;
    private MountPoint mount;

    /**
     * True while this decoder has asked the mount to shape traffic, so shapeTraffic is called only
     * when that state changes.
     */
    private boolean limited = false;

    public MountPointDecoder(StreamingContext context) {
        super(DEFAULT_BUFFER_PACKETS);
        this.context = context;
    }

    @Override
    protected void openStream(String uri) {
        // Only the path is used for the lookup; scheme, host and query are dropped, so any URI
        // whose path is /live finds the mount registered under /live.
        String path = URI.create(uri).getPath();
        mount = context.getMountPoint(URI.create(path));
        if (mount == null) {
            throw new IllegalArgumentException("Mount point not found: " + uri);
        }
        if (StreamingMediaType.OGG_VORBIS.equals(mount.getMediaType())) {
            setBufferSize(OGG_BUFFER_PACKETS);
        } else {
            setBufferSize(DEFAULT_BUFFER_PACKETS);
        }
        // The handler holds this actor's reference, so writes on the channel become messages to
        // this decoder.
        decodingChannel = new EmbeddedChannel(new TargetHandler(self()));
        GenericStreamingConnection<EmbeddedChannel> decodingTarget =
                new GenericStreamingConnection<>(decodingChannel, mount.getUri(),
                        mount.getStreamingContext());
        try {
            if (!mount.connectTarget(decodingTarget)) {
                throw new StreamingException("Decoding target connection rejected.");
            }
        } catch (StreamingException se) {
            log.error(se, "Failed connecting to mount point [{}].", uri);
        }
    }

    @Override
    protected void close() {
        if (!this.open) {
            return;
        }
        decodingChannel.finish();
        decodingChannel = null;
        // A mount this decoder limited is freed before the decoder leaves it.
        onUnderflow();
        mount = null;
        super.close();
    }

    @Override
    protected void onOverflow() {
        // Repeated overflows while already limited do nothing, and a null mount, before openStream
        // or after close, is ignored.
        if (mount != null && !limited) {
            log.debug("Limiting input source traffic.");
            mount.shapeTraffic(true);
            limited = true;
        }
    }

    @Override
    protected void onUnderflow() {
        if (mount != null && limited) {
            log.debug("Removing traffic limit in input source.");
            mount.shapeTraffic(false);
            limited = false;
        }
    }

    private static class TargetHandler extends ChannelHandlerAdapter {

        private static final Logger LOGGER = LoggerFactory.getLogger(TargetHandler.class);

        private final ActorRef decoder;

        private TargetHandler(ActorRef decoder) {
            this.decoder = decoder;
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            // Only StreamingConnection.Event values are checked, and a constant other than the
            // three handled ones throws; events of any other type pass straight through.
            if (evt instanceof StreamingConnection.Event) {
                switch ((StreamingConnection.Event) evt) {
                    case REJECTED:
                        TargetHandler.LOGGER.error("Streaming connection rejected.");
                        break;
                    case ACCEPTED:
                        TargetHandler.LOGGER.info("Streaming connection accepted.");
                        break;
                    case RELEASED:
                        TargetHandler.LOGGER.info("Streaming connection released.");
                        break;
                    default:
                        throw new RuntimeException("Unexpected connection event: " + evt);
                }
            }
            ctx.fireUserEventTriggered(evt);
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise)
                throws Exception {
            // The promise succeeds once the packet is handed to the actor, not once it is decoded;
            // the packet is released here only if tell throws.
            ByteBuf packet = (ByteBuf) msg;
            try {
                decoder.tell(packet, null);
                promise.setSuccess();
            } catch (Throwable t) {
                packet.release();
                promise.setFailure(t);
            }
        }

    }
}
