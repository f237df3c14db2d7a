/*
 * Turns an HTTP request into a WebSocket connection. handle builds a handshaker for the request's
 * location and the configured subprotocol, completes the handshake on the channel, inserts a frame
 * handler ahead of the current handler, and then lets the subclass's handleConnection decide the
 * result. Unsupported versions and requests that are not upgrades are answered and counted as
 * handled, so later handlers never see them. The frame handler unwraps binary frames into ByteBufs
 * for inbound handlers, answers pings, echoes close frames before closing, and drops other frames.
 * It also wraps outbound ByteBufs in binary frames.
 */
package com.belnovik.io.endpoint.http.websocket;

import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.io.endpoint.http.HttpUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketHandshakeException;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;

/**
 * Upgrades a request to a WebSocket of one subprotocol. After the handshake, binary frames are
 * read as their ByteBuf content, and ByteBufs written leave as binary frames.
 */
public abstract class WebSocketRequestHandler implements HttpEndpoint.RequestHandler {

    private final String protocol;

    public WebSocketRequestHandler(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public boolean handle(ChannelHandlerContext ctx) throws Exception {
        FullHttpRequest request = HttpEndpoint.request(ctx);
        String location = "ws://" + request.headers().get(HttpHeaderNames.HOST) + request.uri();
        WebSocketServerHandshaker handshaker =
                new WebSocketServerHandshakerFactory(location, protocol, false).newHandshaker(request);
        if (handshaker == null) {
            WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
            return true;
        }
        try {
            handshaker.handshake(ctx.channel(), request);
        } catch (WebSocketHandshakeException e) {
            // A request that is not a WebSocket upgrade, such as a plain GET.
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.BAD_REQUEST);
            return true;
        }
        // ctx is the dispatcher's context, so the frame handler sits just before the dispatcher.
        // Decoded binary payloads then reach the dispatcher, which forwards them to the handlers
        // added behind it.
        ctx.pipeline().addBefore(ctx.name(), "webSocketFrames", new FrameHandler());
        // The subclass's result becomes handle's result, so returning false lets the dispatcher
        // offer the request to further handlers even after the upgrade.
        return handleConnection(ctx);
    }

    protected abstract boolean handleConnection(ChannelHandlerContext ctx);

    /**
     * Sends a close frame with the code and reason, then closes the channel.
     */
    public static void closeWebSocket(Channel channel, int code, String reason) {
        channel.writeAndFlush(new CloseWebSocketFrame(code, reason))
                .addListener(ChannelFutureListener.CLOSE);
    }

    private static class FrameHandler extends ChannelHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (msg instanceof BinaryWebSocketFrame) {
                // Only the content is passed on, not the frame, so the next handlers take over
                // releasing it.
                ctx.fireChannelRead(((BinaryWebSocketFrame) msg).content());
            } else if (msg instanceof PingWebSocketFrame) {
                // The ping payload is reused as the pong payload, handing its reference to the
                // write.
                ctx.writeAndFlush(new PongWebSocketFrame(((PingWebSocketFrame) msg).content()));
            } else if (msg instanceof CloseWebSocketFrame) {
                // The peer's close frame is sent back as it is, and the channel is closed once it
                // is written.
                ctx.writeAndFlush(msg).addListener(ChannelFutureListener.CLOSE);
            } else if (msg instanceof WebSocketFrame) {
                ((WebSocketFrame) msg).release();
            } else {
                ctx.fireChannelRead(msg);
            }
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            // Only raw ByteBufs are wrapped; frames and other objects pass unchanged, such as the
            // close frame from closeWebSocket.
            ctx.write(msg instanceof ByteBuf ? new BinaryWebSocketFrame((ByteBuf) msg) : msg, promise);
        }
    }
}
