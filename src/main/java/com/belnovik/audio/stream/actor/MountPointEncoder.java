/*
 * Publishes encoded audio through a new mount point. open registers an HTTP mount point for the
 * stream URL and starts a local source connection to it, and the connect future comes back to this
 * actor as a message, so onConnect runs on the actor. Once connected, each encoded packet is
 * copied into a Netty buffer and written to the channel, and Shoutcast metadata is cached and
 * fired into the pipeline. CloseWatchdog turns an unexpected channel close into a message that
 * makes the encoder close and reopen.
 */
package com.belnovik.audio.stream.actor;

import akka.actor.ActorRef;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.audio.actor.AudioEncoder;
import com.belnovik.io.endpoint.EndpointUtil;
import com.belnovik.media.Media;
import com.belnovik.streaming.StreamingMediaType;
import com.belnovik.streaming.context.StreamingComponentException;
import com.belnovik.streaming.context.StreamingContext;
import com.belnovik.streaming.metadata.MetadataUpdate;
import com.belnovik.streaming.mountpoint.DefaultHttpMountPoint;
import com.belnovik.streaming.mountpoint.MountPoint;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.ISimpleMediaFile;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.local.LocalAddress;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.net.URI;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MountPointEncoder extends AudioEncoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(MountPointEncoder.class);
    private static final EndpointUtil.WriteFailureListener ON_WRITE =
            new EndpointUtil.WriteFailureListener(LOGGER);
    private static final String CHANNEL_CLOSED = "channel closed";

    private final LoggingAdapter log = Logging.getLogger(context().system(), this);
    private final StreamingContext context;
    private final LocalAddress address;
    /**
     * Holds self(), so its message returns to this actor; the same instance is added to the close
     * future and removed from it.
     */
    private final CloseWatchdog watchdog = new CloseWatchdog(self());

    private Channel channel;
    private Future<Channel> connecting;
    /**
     * Never cleared, not even on reconnect, so the newest update is replayed on each new channel.
     */
    private MetadataUpdate lastMetadata;

    public MountPointEncoder(StreamingContext context, ISimpleMediaFile streamInfo,
            LocalAddress localAddress) throws Exception {
        super(streamInfo);
        this.context = context;
        this.address = localAddress;
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof Future) {
            onConnect((Future) message);
        } else if (message instanceof MetadataUpdate.ShoutcastMetadataUpdate) {
            onMetadata((MetadataUpdate.ShoutcastMetadataUpdate) message);
        } else if (CHANNEL_CLOSED.equals(message)) {
            onChannelClosed();
        } else {
            super.onReceive(message);
        }
    }

    private void onChannelClosed() throws Exception {
        // Reconnecting is a full close and open: the mount point is removed and registered again,
        // and a new connect is started.
        log.error("Source channel closed unexpectedly. Reconnecting..");
        this.close();
        this.open();
    }

    private void onConnect(Future<Channel> future) {
        // A connect that close() gave up on closes its own channel.
        if (future != connecting) {
            return;
        }
        // The connect has finished, so close must no longer treat it as pending.
        connecting = null;
        if (!future.isSuccess()) {
            throw new RuntimeException("Connect failed.", future.cause());
        }
        this.channel = future.getNow();
        channel.closeFuture().addListener(watchdog);

        if (lastMetadata != null) {
            onMetadata(lastMetadata);
        }
        // The parent is told the stream is loaded only after a channel is in place.
        context().parent().tell(new Media.Storage.Loaded(this.streamInfo.getURL(), 100), self());
    }

    private void onMetadata(MetadataUpdate meta) {
        this.lastMetadata = meta;
        if (channel != null) {
            channel.pipeline().fireUserEventTriggered(meta);
        }
    }

    @Override
    protected void encoded(IPacket packet) {
        if (channel == null) {
            // not connected
            return;
        }

        ByteBuffer encoded = packet.getByteBuffer();
        // Initial and maximum capacity both equal the packet's remaining bytes, so a 417-byte
        // packet gets a 417-byte buffer that cannot grow.
        ByteBuf buffer = channel.alloc().buffer(encoded.remaining(), encoded.remaining());
        buffer.writeBytes(encoded);
        try {
            channel.writeAndFlush(buffer).addListener(ON_WRITE);
        } catch (Exception e) {
            // If writeAndFlush throws, the buffer is released here before the exception is
            // rethrown.
            buffer.release();
            throw e;
        }
    }

    @Override
    protected void open() throws Exception {
        MountPoint mountPoint = new DefaultHttpMountPoint(streamInfo.getURL());
        try {
            context.addMountPoint(mountPoint);
        } catch (StreamingComponentException sce) {
            throw new RuntimeException("Could not add mount point.", sce);
        }
        connecting = context.getLocalConnector()
                .connectSource(address, mountPoint.getUri(),
                        mediaForCodec(streamInfo.getAudioCodec()));
        // The listener runs on a Netty thread, so it only posts the future to this actor, and
        // onConnect then handles it in order with other messages.
        connecting.addListener(f -> self().tell(f, self()));
        super.open();
    }

    @Override
    protected void close() throws Exception {
        super.close();
        if (channel != null) {
            // The watchdog is removed first so that this deliberate close does not send
            // CHANNEL_CLOSED and start a reconnect.
            channel.closeFuture().removeListener(watchdog);
            channel.close();
            channel = null;
        }
        // A connect still under way when the encoder closes or stops has its channel closed.
        if (connecting != null) {
            connecting.addListener(f -> {
                if (f.isSuccess()) ((Channel) f.getNow()).close();
            });
            connecting = null;
        }
        context.removeMountPoint(URI.create(streamInfo.getURL()));
    }

    /**
     * Maps the three supported codecs to media types; any other codec yields null, which is passed
     * to connectSource unchanged.
     */
    private static StreamingMediaType mediaForCodec(ICodec.ID codec) {
        if (ICodec.ID.CODEC_ID_AAC.equals(codec)) {
            return StreamingMediaType.AAC;
        }
        if (ICodec.ID.CODEC_ID_MP3.equals(codec)) {
            return StreamingMediaType.MP3;
        }
        if (ICodec.ID.CODEC_ID_VORBIS.equals(codec)) {
            return StreamingMediaType.OGG_VORBIS;
        }
        return null;
    }

    public static class CloseWatchdog implements GenericFutureListener<Future<Void>> {

        final ActorRef parent;

        public CloseWatchdog(ActorRef parent) {
            this.parent = parent;
        }

        @Override
        public void operationComplete(Future<Void> future) {
            // Sent with no sender; onReceive matches the string with equals.
            parent.tell(CHANNEL_CLOSED, null);
        }

    }
}
