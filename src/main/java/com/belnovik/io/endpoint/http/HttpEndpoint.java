/*
 * Runs an HTTP server on the given event loop group. Each accepted socket gets a codec, an
 * aggregator that joins a request into one FullHttpRequest, and a dispatcher. The dispatcher
 * stores the request in a channel attribute and tries the registered handlers in order until one
 * returns true; if none does, it answers 404 and closes. Handlers read the current request through
 * request(ctx), which holds a value only while the dispatcher runs them. Messages that are not
 * full requests pass further down the pipeline.
 */
package com.belnovik.io.endpoint.http;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The HTTP server: each full request is offered to the request handlers in turn until one takes
 * it; a request none takes is answered 404. After a protocol upgrade, what the channel reads is
 * passed on to the handlers added behind the dispatcher.
 */
public class HttpEndpoint {

    private static final AttributeKey<FullHttpRequest> REQUEST = AttributeKey.valueOf("httpRequest");
    /**
     * Aggregation limit of 65536 bytes (1 << 16) per request.
     */
    private static final int MAX_CONTENT = 1 << 16;

    public interface RequestHandler {
        boolean handle(ChannelHandlerContext ctx) throws Exception;
    }

    /**
     * Copy-on-write, so handlers can be added from any thread while dispatch iterates a snapshot;
     * the order of adding is the order handlers are tried.
     */
    private final List<RequestHandler> handlers = new CopyOnWriteArrayList<>();
    private final Channel channel;

    public HttpEndpoint(EventLoopGroup group, InetSocketAddress address) {
        // Binding is synchronous: the constructor blocks until the server channel is bound, and a
        // bind failure is thrown here.
        channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast("codec", new HttpServerCodec())
                                .addLast("aggregator", new HttpObjectAggregator(MAX_CONTENT))
                                .addLast("dispatcher", new Dispatcher());
                    }
                }).bind(address).syncUninterruptibly().channel();
    }

    public void addHandler(RequestHandler handler) {
        handlers.add(handler);
    }

    public InetSocketAddress localAddress() {
        return (InetSocketAddress) channel.localAddress();
    }

    public void close() {
        channel.close().syncUninterruptibly();
    }

    /**
     * The request being handled on the context's channel.
     */
    public static FullHttpRequest request(ChannelHandlerContext ctx) {
        return ctx.attr(REQUEST).get();
    }

    private class Dispatcher extends ChannelHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (!(msg instanceof FullHttpRequest)) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest request = (FullHttpRequest) msg;
            // Set before the handlers run, so request(ctx) can find it.
            ctx.attr(REQUEST).set(request);
            try {
                for (RequestHandler handler : handlers) {
                    // The first handler returning true owns the request; later handlers are not
                    // asked.
                    if (handler.handle(ctx)) return;
                }
                HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.NOT_FOUND);
            } finally {
                // Cleared and released in finally, whether the request was handled, answered 404
                // or a handler threw. A handler must retain the request if it needs it after
                // returning.
                ctx.attr(REQUEST).remove();
                request.release();
            }
        }
    }
}
