/*
 * Immutable holder pairing a Netty channel with the mount URI it asks for and the streaming
 * context it belongs to. MountPoint.connectTarget checks the path and the context before accepting
 * the channel.
 */
package com.belnovik.streaming.connection;

import com.belnovik.streaming.context.StreamingContext;

import io.netty.channel.Channel;

import java.net.URI;

public class GenericStreamingConnection<C extends Channel> implements StreamingConnection {

    private final C channel;
    private final URI uri;
    private final StreamingContext context;

    public GenericStreamingConnection(C channel, URI uri, StreamingContext context) {
        this.channel = channel;
        this.uri = uri;
        this.context = context;
    }

    @Override
    public C getChannel() {
        return channel;
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public StreamingContext getContext() {
        return context;
    }
}
