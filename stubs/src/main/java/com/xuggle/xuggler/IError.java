// Stand-in for Xuggler's IError (Xuggler is not served by any registry): an FFmpeg error code with
// FFmpeg's own text for it.
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avutil.AVERROR_EOF;
import static org.bytedeco.ffmpeg.global.avutil.av_strerror;

public class IError {

    static final int EAGAIN = -11;

    /**
     * Only four types are defined here; Xuggler's IError.Type also names I/O, memory and other
     * errors, which this stub reports as ERROR_UNKNOWN.
     */
    public enum Type {
        ERROR_NONE, ERROR_AGAIN, ERROR_EOF, ERROR_UNKNOWN
    }

    private final int errorNumber;

    private IError(int errorNumber) {
        this.errorNumber = errorNumber;
    }

    public static IError make(int errorNumber) {
        return new IError(errorNumber);
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    public Type getType() {
        if (errorNumber >= 0) return Type.ERROR_NONE;
        if (errorNumber == EAGAIN) return Type.ERROR_AGAIN;
        if (errorNumber == AVERROR_EOF) return Type.ERROR_EOF;
        return Type.ERROR_UNKNOWN;
    }

    public String getDescription() {
        byte[] text = new byte[256];
        if (av_strerror(errorNumber, text, text.length) < 0) return "Error number " + errorNumber;
        int length = 0;
        while (length < text.length && text[length] != 0) length++;
        return new String(text, 0, length);
    }
}
