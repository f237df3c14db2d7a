// Stand-in for Xuggler's ISimpleMediaFile (Xuggler is not served by any registry): the settings of
// an encoded stream.
package com.xuggle.xuggler;

public interface ISimpleMediaFile {

    String getURL();

    ICodec.ID getAudioCodec();

    int getAudioBitRate();

    int getAudioSampleRate();

    int getAudioChannels();

    IAudioSamples.Format getAudioSampleFormat();
}
