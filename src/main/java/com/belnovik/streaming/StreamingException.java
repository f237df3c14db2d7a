/*
 * Checked exception for failures in the streaming layer, carrying only a message.
 */
package com.belnovik.streaming;

public class StreamingException extends Exception {

    public StreamingException(String message) {
        super(message);
    }
}
