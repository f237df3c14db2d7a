/*
 * Serves a mount to HTTP listeners. serve answers the GET with a streaming response header, adds a
 * ListenerHandler to the listener's pipeline, and registers the channel as a target of the mount.
 * Data the mount writes then passes through that handler. When the listener asked for ICY
 * metadata, the handler cuts the stream every ICY_METAINT bytes and inserts a metadata block with
 * the latest title. The title comes from ShoutcastMetadataUpdate events fired into the pipeline,
 * and a RELEASED event closes the listener.
 */
package com.belnovik.streaming.mountpoint;

import com.belnovik.streaming.StreamingException;
import com.belnovik.streaming.connection.GenericStreamingConnection;
import com.belnovik.streaming.connection.StreamingConnection;
import com.belnovik.streaming.metadata.MetadataUpdate;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * A mount point that is also served to HTTP listeners. A listener that asks with Icy-MetaData: 1
 * gets the stream title interleaved every ICY_METAINT bytes.
 */
public class DefaultHttpMountPoint extends MountPoint {

    public static final int ICY_METAINT = 8192;

    public DefaultHttpMountPoint(String url) {
        super(URI.create(url));
    }

    /**
     * Answers the listener's request and connects its channel as a target from then on.
     */
    public void serve(ChannelHandlerContext ctx, FullHttpRequest request) throws StreamingException {
        // String.valueOf turns a missing header into "null", so only a header of exactly "1"
        // enables metadata.
        boolean icy = "1".equals(String.valueOf(request.headers().get("Icy-MetaData")));
        HttpResponse response = new DefaultHttpResponse(request.protocolVersion(), HttpResponseStatus.OK);
        // The media type stays unknown until a source connects, so octet-stream is sent until
        // then.
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, getMediaType() == null
                ? "application/octet-stream" : getMediaType().contentType);
        response.headers().set(HttpHeaderNames.CONNECTION, "close");
        if (icy) response.headers().set("icy-metaint", String.valueOf(ICY_METAINT));
        // No content length is set, so the body runs until the connection closes, as the
        // Connection header announces.
        ctx.writeAndFlush(response);
        // Added last, behind the dispatcher, so writes on the channel pass this handler before
        // reaching the codec.
        ctx.pipeline().addLast(new ListenerHandler(icy ? ICY_METAINT : 0));
        // The connection carries this mount's own uri and context, so connectTarget's check passes
        // once the mount belongs to a context.
        connectTarget(new GenericStreamingConnection<>(ctx.channel(), getUri(), getStreamingContext()));
    }

    /**
     * Interleaves the title into the stream, and closes the listener when the mount goes.
     */
    static class ListenerHandler extends ChannelHandlerAdapter {
        private final int metaInt;
        /**
         * Bytes still to send before the next metadata block; the count carries across writes.
         */
        private int untilMeta;
        /**
         * Empty until a title arrives; a block for an empty title is a single zero length byte.
         */
        private byte[] title = new byte[0];

        ListenerHandler(int metaInt) {
            this.metaInt = metaInt;
            this.untilMeta = metaInt;
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof MetadataUpdate.ShoutcastMetadataUpdate) {
                // A title Song gives StreamTitle='Song'; which is 19 bytes in UTF-8; the title is
                // inserted as given.
                String text = "StreamTitle='" + ((MetadataUpdate.ShoutcastMetadataUpdate) evt).title + "';";
                title = text.getBytes(StandardCharsets.UTF_8);
            } else if (StreamingConnection.Event.RELEASED.equals(evt)) {
                ctx.close();
            }
            // Every event is passed on after handling, so handlers further along still see it.
            ctx.fireUserEventTriggered(evt);
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            if (metaInt == 0 || !(msg instanceof ByteBuf)) {
                ctx.write(msg, promise);
                return;
            }
            ByteBuf data = (ByteBuf) msg;
            try {
                // With metaInt 8192 and untilMeta 100, a 10000-byte buffer sends 100 bytes, a
                // block, 8192 bytes and another block. It then sends the last 1708 bytes, leaving
                // untilMeta at 6484.
                while (data.readableBytes() >= untilMeta) {
                    // Each slice is retained because the finally releases the original buffer;
                    // each slice holds its own reference.
                    ctx.write(data.readSlice(untilMeta).retain());
                    ctx.write(metadataBlock(ctx));
                    untilMeta = metaInt;
                }
                untilMeta -= data.readableBytes();
                // Only the last slice carries the caller's promise, so the promise completes with
                // the final part; this slice may be empty.
                ctx.write(data.readSlice(data.readableBytes()).retain(), promise);
            } finally {
                data.release();
            }
        }

        /**
         * A length byte counting 16-byte blocks, then the title padded with zeros.
         */
        private ByteBuf metadataBlock(ChannelHandlerContext ctx) {
            // Rounds up to whole 16-byte blocks, e.g. a 19-byte title gives 2 blocks and 13
            // padding zeros, and an empty title gives 0.
            int blocks = (title.length + 15) / 16;
            ByteBuf block = ctx.alloc().buffer(1 + blocks * 16);
            block.writeByte(blocks).writeBytes(title).writeZero(blocks * 16 - title.length);
            return block;
        }
    }
}
