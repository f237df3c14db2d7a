/*
 * Holds a Netty listener that, attached to a write future, logs a warning with the channel and
 * cause when the write did not succeed.
 */
package com.belnovik.io.endpoint;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import org.slf4j.Logger;

public class EndpointUtil {

    private EndpointUtil() {
    }

    /**
     * Logs writes that failed.
     */
    public static class WriteFailureListener implements ChannelFutureListener {
        private final Logger logger;

        public WriteFailureListener(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void operationComplete(ChannelFuture future) {
            // Successful writes pass silently; the cause is the last argument, so SLF4J logs it
            // with its stack trace.
            if (!future.isSuccess()) {
                logger.warn("Write failed on [{}].", future.channel(), future.cause());
            }
        }
    }
}
