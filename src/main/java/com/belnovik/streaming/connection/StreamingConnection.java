package com.belnovik.streaming.connection;

import com.belnovik.streaming.context.StreamingContext;

import io.netty.channel.Channel;

import java.net.URI;

/**
 * A target of a mount point: the channel the mount's stream is written to. The events are fired
 * as user events into that channel's pipeline.
 */
public interface StreamingConnection {

    enum Event {
        /**
         * ACCEPTED or REJECTED fires once, on connect; RELEASED fires when the mount point is
         * released.
         */
        REJECTED, ACCEPTED, RELEASED
    }

    Channel getChannel();

    URI getUri();

    StreamingContext getContext();
}
