/*
 * Keeps the mount points of one process in a map keyed by URI path, and connects both ends to
 * them. A source reaches a mount through an in-process local channel: LocalConnector connects to
 * the local server bound in the constructor and sends a SourceRequest naming the mount, and
 * SourceHandler publishes everything written afterwards to that mount. As an HTTP request handler,
 * it serves GET requests for paths of DefaultHttpMountPoint mounts and declines all others, so
 * later handlers can try them. A mount must be added before its source connects, or the source
 * channel is closed.
 */
package com.belnovik.streaming.context;

import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.streaming.StreamingMediaType;
import com.belnovik.streaming.metadata.MetadataUpdate;
import com.belnovik.streaming.mountpoint.DefaultHttpMountPoint;
import com.belnovik.streaming.mountpoint.MountPoint;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The mount points of this process, keyed by the path of their URI. Sources connect through the
 * local connector to the context's local source listener; HTTP listeners are served by handle.
 */
public class StreamingContext implements HttpEndpoint.RequestHandler {

    private final Map<String, MountPoint> mounts = new ConcurrentHashMap<>();
    private final EventLoopGroup group;
    private final Channel listener;
    private final LocalConnector connector = new LocalConnector();

    public StreamingContext(EventLoopGroup group, LocalAddress sourceAddress) {
        this.group = group;
        // Bound synchronously: the constructor blocks until the local server accepts connections
        // at sourceAddress.
        this.listener = new ServerBootstrap().group(group).channel(LocalServerChannel.class)
                .childHandler(new ChannelInitializer<LocalChannel>() {
                    @Override
                    protected void initChannel(LocalChannel channel) {
                        channel.pipeline().addLast(new SourceHandler());
                    }
                }).bind(sourceAddress).syncUninterruptibly().channel();
    }

    public void addMountPoint(MountPoint mountPoint) throws StreamingComponentException {
        // The context is set before the duplicate check, so a rejected mount point still refers to
        // this context.
        mountPoint.setStreamingContext(this);
        // putIfAbsent makes the check and the insert one atomic step.
        if (mounts.putIfAbsent(mountPoint.getUri().getPath(), mountPoint) != null) {
            throw new StreamingComponentException("Mount point taken: " + mountPoint.getUri());
        }
    }

    public MountPoint removeMountPoint(URI uri) {
        MountPoint mountPoint = mounts.remove(uri.getPath());
        // Releasing fires RELEASED at the targets and closes the mount's source.
        if (mountPoint != null) mountPoint.release();
        return mountPoint;
    }

    public MountPoint getMountPoint(URI uri) {
        return mounts.get(uri.getPath());
    }

    public LocalConnector getLocalConnector() {
        return connector;
    }

    public void close() {
        // Only the source listener is closed; mounts are neither removed nor released here.
        listener.close().syncUninterruptibly();
    }

    @Override
    public boolean handle(ChannelHandlerContext ctx) throws Exception {
        FullHttpRequest request = HttpEndpoint.request(ctx);
        // getPath drops the query, so /live?x=1 finds the mount at /live.
        MountPoint mount = mounts.get(URI.create(request.uri()).getPath());
        // Plain MountPoints are not served over HTTP, and non-GET requests fall through to the
        // next handler.
        if (!(mount instanceof DefaultHttpMountPoint) || !HttpMethod.GET.equals(request.method())) {
            return false;
        }
        ((DefaultHttpMountPoint) mount).serve(ctx, request);
        return true;
    }

    public class LocalConnector {

        /**
         * Connects a source channel for the mount; what is then written into the channel, and the
         * MetadataUpdate events fired into its pipeline, reach the mount.
         */
        public Future<Channel> connectSource(LocalAddress address, URI mount, StreamingMediaType type) {
            // The promise succeeds only after the SourceRequest has been written from the event
            // loop. Data the caller writes afterwards therefore queues behind it.
            Promise<Channel> promise = group.next().newPromise();
            // MetadataForwarder on the connecting side turns MetadataUpdate user events into
            // writes, so metadata travels the same ordered channel as the data.
            new Bootstrap().group(group).channel(LocalChannel.class).handler(new MetadataForwarder())
                    .connect(address).addListener((ChannelFuture f) -> {
                        if (!f.isSuccess()) {
                            promise.setFailure(f.cause());
                        } else {
                            // The first message on every source channel; the accepting
                            // SourceHandler needs it before any data.
                            f.channel().writeAndFlush(new SourceRequest(mount, type));
                            promise.setSuccess(f.channel());
                        }
                    });
            return promise;
        }
    }

    /**
     * Local channels pass objects without serializing them, so this plain holder reaches
     * SourceHandler as the same object.
     */
    private static class SourceRequest {
        final URI mount;
        final StreamingMediaType type;

        SourceRequest(URI mount, StreamingMediaType type) {
            this.mount = mount;
            this.type = type;
        }
    }

    private static class MetadataForwarder extends ChannelHandlerAdapter {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            // Metadata is written rather than passed on; other events continue through the
            // pipeline.
            if (evt instanceof MetadataUpdate) ctx.writeAndFlush(evt);
            else ctx.fireUserEventTriggered(evt);
        }
    }

    /**
     * The accepted side of a source channel: its first message names the mount it feeds.
     */
    private class SourceHandler extends ChannelHandlerAdapter {
        /**
         * Per-channel state: each accepted source channel gets its own SourceHandler, and the
         * first SourceRequest sets this field.
         */
        private MountPoint mount;

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (msg instanceof SourceRequest) {
                SourceRequest request = (SourceRequest) msg;
                mount = getMountPoint(request.mount);
                // For an unknown mount the source channel is closed and mount stays null, so
                // anything read afterwards is released below.
                if (mount == null) ctx.close();
                else mount.connectSource(ctx.channel(), request.type);
            } else if (mount != null) {
                // Ownership of the message passes to the mount, which releases it.
                mount.publish(msg);
            } else {
                // Data that arrives before any SourceRequest, or after one naming an unknown
                // mount, is released so its buffer does not leak.
                ReferenceCountUtil.release(msg);
            }
        }
    }
}
