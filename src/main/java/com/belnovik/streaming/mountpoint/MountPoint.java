package com.belnovik.streaming.mountpoint;

import com.belnovik.streaming.StreamingException;
import com.belnovik.streaming.StreamingMediaType;
import com.belnovik.streaming.connection.StreamingConnection;
import com.belnovik.streaming.context.StreamingContext;
import com.belnovik.streaming.metadata.MetadataUpdate;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.util.ReferenceCountUtil;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stream published at a path: everything its source sends goes to every connected target.
 */
public class MountPoint {

    private final URI uri;
    /**
     * A concurrent set, because targets are added and removed on listener event loops while
     * publish iterates on the source's loop.
     */
    private final Set<Channel> targets = ConcurrentHashMap.newKeySet();
    /**
     * These fields are volatile because they are written and read on different event loops.
     */
    private volatile StreamingContext context;
    private volatile StreamingMediaType mediaType;
    private volatile Channel source;
    private volatile MetadataUpdate metadata;

    public MountPoint(URI uri) {
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }

    public StreamingMediaType getMediaType() {
        return mediaType;
    }

    public StreamingContext getStreamingContext() {
        return context;
    }

    public void setStreamingContext(StreamingContext context) {
        this.context = context;
    }

    /**
     * Connects a target aimed at this mount of this context; the target is told ACCEPTED or
     * REJECTED, and RELEASED when the mount goes.
     */
    public boolean connectTarget(StreamingConnection connection) throws StreamingException {
        Channel channel = connection.getChannel();
        // Only the path is compared, and the context must be this very instance.
        if (!uri.getPath().equals(connection.getUri().getPath()) || connection.getContext() != context) {
            channel.pipeline().fireUserEventTriggered(StreamingConnection.Event.REJECTED);
            return false;
        }
        targets.add(channel);
        // Dropped when its channel closes, so publish stops writing to it.
        channel.closeFuture().addListener(f -> targets.remove(channel));
        channel.pipeline().fireUserEventTriggered(StreamingConnection.Event.ACCEPTED);
        // A new target gets the last metadata at once instead of waiting for the next update.
        if (metadata != null) channel.pipeline().fireUserEventTriggered(metadata);
        return true;
    }

    /**
     * Stops reading the source while limited, and resumes when the limit is lifted.
     */
    public void shapeTraffic(boolean limit) {
        Channel source = this.source;
        // Turning off autoRead stops reading from the source until the limit is lifted; a mount
        // without a source is unaffected.
        if (source != null) source.config().setAutoRead(!limit);
    }

    public void connectSource(Channel source, StreamingMediaType mediaType) {
        // A new source replaces the old one without closing it.
        this.source = source;
        this.mediaType = mediaType;
    }

    /**
     * Passes what the source sent on to every target: stream data is written, metadata is fired
     * as a user event.
     */
    public void publish(Object message) {
        if (message instanceof ByteBuf) {
            ByteBuf data = (ByteBuf) message;
            // One retain per target, each with a duplicate holding its own indices over the same
            // memory. The sender's reference is released below, so with no targets the data is
            // just freed.
            targets.forEach(t -> t.writeAndFlush(data.retain().duplicate()));
            data.release();
        } else if (message instanceof MetadataUpdate) {
            // Kept for targets that connect later.
            metadata = (MetadataUpdate) message;
            targets.forEach(t -> t.pipeline().fireUserEventTriggered(message));
        } else {
            // Other messages are dropped and released.
            ReferenceCountUtil.release(message);
        }
    }

    public void release() {
        // RELEASED fires before the set is cleared; ListenerHandler closes the listener on it.
        targets.forEach(t -> t.pipeline().fireUserEventTriggered(StreamingConnection.Event.RELEASED));
        targets.clear();
        Channel source = this.source;
        // Closing the source stops the data feeding this mount.
        if (source != null) source.close();
    }
}
