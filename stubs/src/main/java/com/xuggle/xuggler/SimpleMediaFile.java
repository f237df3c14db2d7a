// Stand-in for Xuggler's SimpleMediaFile (Xuggler is not served by any registry): settings of an
// encoded stream, filled in by whoever starts the encoder.
package com.xuggle.xuggler;

public class SimpleMediaFile implements ISimpleMediaFile {

    private String url;
    private ICodec.ID audioCodec;
    private int audioBitRate;
    private int audioSampleRate;
    private int audioChannels;
    private IAudioSamples.Format audioSampleFormat = IAudioSamples.Format.FMT_S16;

    @Override
    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    @Override
    public ICodec.ID getAudioCodec() {
        return audioCodec;
    }

    public void setAudioCodec(ICodec.ID audioCodec) {
        this.audioCodec = audioCodec;
    }

    @Override
    public int getAudioBitRate() {
        return audioBitRate;
    }

    public void setAudioBitRate(int audioBitRate) {
        this.audioBitRate = audioBitRate;
    }

    @Override
    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    @Override
    public int getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    @Override
    public IAudioSamples.Format getAudioSampleFormat() {
        return audioSampleFormat;
    }
}
