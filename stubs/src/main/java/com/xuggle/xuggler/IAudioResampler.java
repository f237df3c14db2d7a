// Stand-in for Xuggler's IAudioResampler (Xuggler is not served by any registry): converts
// interleaved 16-bit samples between rates and channel counts through FFmpeg's swresample.
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_S16;
import static org.bytedeco.ffmpeg.global.avutil.av_channel_layout_default;
import static org.bytedeco.ffmpeg.global.swresample.swr_alloc_set_opts2;
import static org.bytedeco.ffmpeg.global.swresample.swr_convert;
import static org.bytedeco.ffmpeg.global.swresample.swr_get_out_samples;
import static org.bytedeco.ffmpeg.global.swresample.swr_init;
import static org.bytedeco.ffmpeg.global.swresample.swr_set_matrix;

import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.swresample.SwrContext;

import java.util.Arrays;

public class IAudioResampler {

    private final SwrContext context;
    private final int outChannels;

    private IAudioResampler(SwrContext context, int outChannels) {
        this.context = context;
        this.outChannels = outChannels;
    }

    /**
     * Both format arguments are ignored and signed 16-bit is used on each side, where Xuggler's
     * resampler converts between the formats it is given.
     */
    public static IAudioResampler make(int outChannels, int inChannels, int outRate, int inRate,
            IAudioSamples.Format outFormat, IAudioSamples.Format inFormat) {
        AVChannelLayout outLayout = new AVChannelLayout();
        AVChannelLayout inLayout = new AVChannelLayout();
        av_channel_layout_default(outLayout, outChannels);
        av_channel_layout_default(inLayout, inChannels);
        SwrContext context = new SwrContext(null);
        if (swr_alloc_set_opts2(context, outLayout, AV_SAMPLE_FMT_S16, outRate,
                inLayout, AV_SAMPLE_FMT_S16, inRate, 0, null) < 0) {
            return null;
        }
        if (inChannels == 1) {
            // a mono channel goes to every side at its own level
            double[] matrix = new double[outChannels];
            Arrays.fill(matrix, 1.0);
            swr_set_matrix(context, matrix, 1);
        }
        if (swr_init(context) < 0) {
            return null;
        }
        return new IAudioResampler(context, outChannels);
    }

    public int getMinimumNumSamplesRequiredInOutputSamples(int inSamples) {
        return swr_get_out_samples(context, inSamples);
    }

    /**
     * Converts numSamples of in into out; gives the samples written, or a negative error.
     */
    public int resample(IAudioSamples out, IAudioSamples in, long numSamples) {
        int converted = swr_convert(context, out.pointers(0), (int) out.getMaxSamples(),
                in.pointers(0), (int) numSamples);
        if (converted >= 0) {
            out.setComplete(true, converted, 0, outChannels, IAudioSamples.Format.FMT_S16, 0);
        }
        return converted;
    }
}
