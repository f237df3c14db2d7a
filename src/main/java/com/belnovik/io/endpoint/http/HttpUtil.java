/*
 * Sends a bodiless response of a chosen status in the request's HTTP version, and closes the
 * connection once it is flushed.
 */
package com.belnovik.io.endpoint.http;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderUtil;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;

public class HttpUtil {

    private HttpUtil() {
    }

    /**
     * Answers the request with an empty response of the given status, then closes the channel.
     */
    public static void flushResponseAndClose(ChannelHandlerContext ctx, HttpRequest request,
            HttpResponseStatus status) {
        FullHttpResponse response = new DefaultFullHttpResponse(request.protocolVersion(), status);
        // Content-Length 0 marks the response as complete, so the client knows its end without
        // waiting for the close.
        HttpHeaderUtil.setContentLength(response, 0);
        // CLOSE closes the channel when the write completes, whether or not it succeeded.
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }
}
