package com.belnovik.streaming;

public enum StreamingMediaType {
    /**
     * Each string is sent as the Content-Type header to HTTP listeners of a mount.
     */
    MP3("audio/mpeg"),
    AAC("audio/aac"),
    OGG_VORBIS("audio/ogg");

    /**
     * The HTTP content type a mount of this type is served with.
     */
    public final String contentType;

    StreamingMediaType(String contentType) {
        this.contentType = contentType;
    }
}
