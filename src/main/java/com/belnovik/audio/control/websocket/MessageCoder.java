/*
 * Converts messages in both directions between protobuf wire messages and the internal Protocol
 * type.
 */
package com.belnovik.audio.control.websocket;

import com.google.protobuf.GeneratedMessage;
import com.belnovik.protocol.Protocol;

public interface MessageCoder {

    GeneratedMessage encode(Protocol message);

    Protocol decode(GeneratedMessage message);
}
