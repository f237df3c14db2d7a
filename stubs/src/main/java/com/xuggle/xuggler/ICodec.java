// Stand-in for Xuggler's ICodec (Xuggler is not served by any registry): an FFmpeg codec.
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.global.avcodec;

public class ICodec {

    public enum Type {
        CODEC_TYPE_UNKNOWN, CODEC_TYPE_AUDIO
    }

    /**
     * Only three codec IDs are defined here, where Xuggler's ICodec.ID lists FFmpeg's many codecs.
     */
    public enum ID {
        CODEC_ID_AAC(avcodec.AV_CODEC_ID_AAC),
        CODEC_ID_MP3(avcodec.AV_CODEC_ID_MP3),
        CODEC_ID_VORBIS(avcodec.AV_CODEC_ID_VORBIS);

        final int avId;

        ID(int avId) {
            this.avId = avId;
        }

        static ID of(int avId) {
            for (ID id : values()) if (id.avId == avId) return id;
            return null;
        }
    }

    final AVCodec codec;

    ICodec(AVCodec codec) {
        this.codec = codec;
    }

    public String getLongName() {
        return codec.long_name().getString();
    }
}
