/*
 * Streaming error raised by context components, such as a mount path that is already taken.
 */
package com.belnovik.streaming.context;

import com.belnovik.streaming.StreamingException;

public class StreamingComponentException extends StreamingException {

    public StreamingComponentException(String message) {
        super(message);
    }
}
