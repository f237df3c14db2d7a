package com.belnovik.audio.dsp;

import com.belnovik.audio.AudioUtils;

import org.apache.commons.math3.util.FastMath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single-band dynamic range compressor.
 *
 * <p>The dB value of the gain at any specific input level above the threshold is determined
 * using the equation: g = (1-1/k)*(thr-s0)
 *      where thr is the threshold as a dB value.
 *            k is the compression ratio above the threshold.
 *            s0 is the input signal level as a dB value.
 * The level independent parts of the above equation are
 * calculated once outside the processing loop, so that
 * g = s0*(1/k-1) + thr*(1-1/k)
 * The dB gain value is then converted to an amplitude multiplier
 * for the samples.
 */
public class Compressor {

    private static final Logger LOGGER = LoggerFactory.getLogger(Compressor.class);
    private static final double ONE = 1.0;

    /**
     * Gain change in dB over one attack or release period.
     */
    public static final double TIME_CONSTANT_REF = 10.0;

    /**
     * Current signal sample rate in samples/ms.
     */
    private final double sampleRate;

    /**
     * Input level change ratio (1.0 by default).
     */
    private double inputLevel = ONE;

    /**
     * Compression threshold in dBFS.
     */
    private double threshold = 0.0;

    /**
     * Compression threshold for 16-bit signals.
     */
    private short shortThreshold = Short.MAX_VALUE;

    /**
     * Current compression ratio.
     */
    private double ratio = ONE;

    /**
     * 1/ratio
     */
    private double inverseRatio = ONE;

    /**
     * Precalculated gain constant.
     */
    private double sampleGainConst1 = inverseRatio - 1.0;   // multiplicand

    /**
     * Precalculated gain constant.
     */
    private double sampleGainConst2 = threshold * (1.0 - inverseRatio);   // addend

    /**
     * Current sample gain.
     */
    private double gain = ONE;

    /**
     * Attack time in msec.
     */
    private long attack = 0;

    /**
     * Gain multiplier applied per sample while the gain is dropping.
     */
    private double attackRatio = 0.0;

    /**
     * Release time in msec.
     */
    private long release = 0;

    /**
     * Artificially reduce or amplify certain amount of decibels of the signal after applying dynamics processing.
     */
    private double outputLevel = ONE;

    /**
     * Gain multiplier applied per sample while the gain is rising; infinite means an immediate change.
     */
    private double releaseRatio = Double.POSITIVE_INFINITY;

    /**
     * Allow signal bypassing dynamics processing.
     */
    private boolean bypassed = false;

    /**
     * @param sampleRate Current sampling rate.
     */
    public Compressor(int sampleRate) {
        // Stored as samples per millisecond so attack and release times in ms multiply directly
        // into sample counts, e.g. 44100 Hz gives 44.1.
        this.sampleRate = sampleRate / 1000.0;
        LOGGER.debug("Compressor created. Sample rate is [{}] samples/ms.", this.sampleRate);
    }

    public Compressor(int sampleRate, Parameters params) {
        this(sampleRate);
        setInputLevel(params.inputLevel);
        setThreshold(params.threshold);
        setRatio(params.ratio);
        setAttack(params.attack);
        setRelease(params.release);
        setOutputLevel(params.outputLevel);
    }

    /**
     * Set current input level.
     *
     * @param dBFSDelta Level change in decibels to full scale.
     */
    public void setInputLevel(final double dBFSDelta) {
        this.inputLevel = AudioUtils.dBDeltaToRatio(dBFSDelta);

        LOGGER.debug("Input level set to [{}]. dBFS value: [{}].", inputLevel, dBFSDelta);
    }

    /**
     * Get current input level.
     *
     * @return Level change in decibels to full scale.
     */
    public double getInputLevel() {
        return AudioUtils.ratioToDBDelta(inputLevel);
    }

    /**
     * Compression threshold, set in dBFS.
     * Threshold is converted to sample value range (short).
     *
     * @param dBFSThreshold Threshold dB to full scale.
     */
    public void setThreshold(final double dBFSThreshold) {
        this.threshold = dBFSThreshold;
        // Recomputed here because the addend depends on both threshold and ratio; setRatio does
        // the same for the other order of calls.
        sampleGainConst2 = threshold * (1.0 - inverseRatio);
        shortThreshold = AudioUtils.toShort(threshold);

        LOGGER.debug("Threshold set to [{}]dBFS, 16-bit threshold is: [{}].", dBFSThreshold, shortThreshold);
    }

    /**
     * Get current threshold.
     *
     * @return Threshold in dBFS.
     */
    public double getThreshold() {
        return threshold;
    }

    /**
     * Allows controlling the amount of compression. Calculates the gain reduction amount.
     *
     * @param newRatio Target ratio, values below 1.0 are treated as 1.0.
     */
    public void setRatio(final double newRatio) {

        // Ratios below 1 would expand rather than compress, so they are clamped to 1, which makes
        // both gain constants zero and the gain unity.
        this.ratio = newRatio >= 1.0 ? newRatio : 1.0;

        inverseRatio = 1.0 / this.ratio;
        this.sampleGainConst1 = inverseRatio - 1.0;
        this.sampleGainConst2 = threshold * (1.0 - inverseRatio);

        LOGGER.debug("Ratio set to [{}/1.0].", this.ratio);
    }

    /**
     * Get current ratio.
     *
     * @return Ratio regarding 1.0 that is 100%.
     */
    public double getRatio() {
        return ratio;
    }

    /**
     * How fast the gain drops when the signal exceeds the threshold: the time in msec
     * the gain takes to drop by 10 dB.
     *
     * @param attack Attack time in msec.
     */
    public void setAttack(final long attack) {
        this.attack = attack;

        // Example: at 44.1 samples/ms and 10 ms attack, 441 samples share the 10 dB drop, about
        // -0.0227 dB per sample. An attack of 0 gives negative infinity per sample.
        final double attackSamples = sampleRate * attack;
        double changePerSample = -TIME_CONSTANT_REF / attackSamples;
        this.attackRatio = AudioUtils.dBDeltaToRatio(changePerSample);

        LOGGER.debug("Attack set to [{}]msec. Attack ratio is now [{}].", attack, this.attackRatio);
    }

    /**
     * Get the attack time in msec.
     *
     * @return Attack time in msec.
     */
    public long getAttack() {
        return attack;
    }

    /**
     * How fast the gain rises back: the time in msec the gain takes to rise by 10 dB.
     *
     * @param release Release time in msec.
     */
    public void setRelease(final long release) {
        this.release = release;

        final double releaseSamples = sampleRate * release;
        // Release of 0 divides by zero and yields an infinite step, which processSample treats as
        // an immediate jump to the target gain.
        double changePerSample = TIME_CONSTANT_REF / releaseSamples;
        this.releaseRatio = AudioUtils.dBDeltaToRatio(changePerSample);

        LOGGER.debug("Release set to [{}]msec. Release ratio is now [{}].", release, this.releaseRatio);
    }

    /**
     * Get current release time.
     *
     * @return Release time in msec.
     */
    public long getRelease() {
        return release;
    }

    /**
     * Set the output level of the compressor.
     *
     * @param dBFSDelta Targer change relative to full scale.
     */
    public void setOutputLevel(final double dBFSDelta) {
        this.outputLevel = AudioUtils.dBDeltaToRatio(dBFSDelta);

        LOGGER.debug("Output level set to [{}]. dBFS value: [{}].", outputLevel, dBFSDelta);
    }

    /**
     * Get current output level.
     *
     * @return Level change in decibels to full scale.
     */
    public double getOutputLevel() {
        return AudioUtils.ratioToDBDelta(outputLevel);
    }

    /**
     * Identifies if compressor effect is bypassed.
     *
     * @return <code>true</code> if bypassed.
     */
    public boolean isBypassed() {
        return bypassed;
    }

    /**
     * Enable/disable the dynamics processing.
     *
     * @param bypassed bypasses dynamics processing if <code>true</code>.
     */
    public void setBypassed(boolean bypassed) {
        this.bypassed = bypassed;
    }

    /**
     * Single-Band dynamic Range Compressor.
     * The dB value of the gain applied when compressing is given by:
     * g = c*(thr-i)
     * g is the dB gain to apply
     * c is the compression constant
     * thr is the threshold level at which compression starts
     * i is the signal level
     * The compression constant for a compression ratio cr is:
     * c = (1-1/cr)
     *
     * @param input    this is the input buffer to read the signal from.
     * @param output   this is the output buffer where signal is copied to.
     * @param offset   is the index of the first sample to process.
     * @param length   is the number of samples to process.
     * @param channels is the number of interleaved channels.
     */
    public void process(final short[] input,
                        final short[] output,
                        final int offset,
                        final int length,
                        final int channels) {
        process(input, output, input, offset, length, channels);
    }

    /**
     * Single-Band dynamic Range Compressor with sidechain. Calculates gain for the input signal, but instead
     * of input, sidechain signal will be used to drive compression. i value is sampled from the sidechain
     * signal then.
     *
     * @param input     this is the input buffer to read the signal from.
     * @param output    this is the output buffer where signal is copied to.
     * @param sidechain signal that drives the compression.
     * @param offset    is the index of the first sample to process.
     * @param length    is the number of samples to process.
     * @param channels  is the number of interleaved channels.
     */
    public void process(final short[] input,
                        final short[] output,
                        final short[] sidechain,
                        final int offset,
                        final int length,
                        final int channels) {

        if (this.bypassed) {
            // Bypass copies samples untouched, so input and output level are not applied either.
            System.arraycopy(input, offset, output, offset, length);
            return;
        }

        // i is given by the averaged sidechain value of each frame.

        final int limit = offset + length;

        // Assumes length is a multiple of channels; otherwise the last frame reads past offset +
        // length.
        for (int frameIdx = offset; frameIdx < limit; frameIdx += channels) {
            int sidechainSum = 0;
            final int lastIdx = frameIdx + channels;
            for (int c = frameIdx; c < lastIdx; c++) {
                sidechainSum += sidechain[c];
            }

            // Summing in int avoids short overflow; the average of shorts always fits back into a
            // short.
            final short averageSample = (short) (sidechainSum / channels);
            processSample(averageSample);

            for (int c = frameIdx; c < lastIdx; c++) {
                // Gain is stepped once per frame, so every channel of a frame gets the same gain
                // and the stereo image is kept.
                int outputSample = (int) (input[c] * inputLevel);

                // dynamics are taken into account here when multiplying by "gain"
                if (gain != ONE) {
                    outputSample = (int) (outputSample * gain);
                }

                // The clip check caps the value after output gain, so boosts beyond full scale
                // saturate instead of wrapping.
                output[c] = AudioUtils.clipCheck(outputSample * outputLevel);
            }
        }
    }

    /**
     * Calculates gain change by setted constants and sets current
     * gain by using sample attack/release time.
     *
     * @param sampleAvg is the averaged sample that is calculated
     *                  by taking every channel value into account
     */
    private void processSample(final short sampleAvg) {
        final double sampleGain = getGainForSample(sampleAvg);
        // Gain moves toward the curve value one step per frame, multiplying by attackRatio when
        // falling and releaseRatio when rising, and is clamped so it never overshoots the target.
        if (gain != sampleGain) { // we are not yet at that level

            // There is a current gain value applied, gain strongly depends on it.
            if (gain > sampleGain) {

                // does it need to attack?
                if (attackRatio == 0.0) {
                    // if it is zero it wants to drop immediately
                    gain = sampleGain;
                } else {
                    // do the step
                    gain *= attackRatio;
                    if (gain < sampleGain) { // but better not step over the desired signal level
                        gain = sampleGain;
                    }
                }
            } else {

                // if this is true wants to go immediately
                if (Double.isInfinite(releaseRatio)) {
                    gain = sampleGain;
                } else {
                    // do the step again
                    gain *= releaseRatio;
                    if (gain > sampleGain) { // again, do not step over the desired value
                        gain = sampleGain;
                    }
                }
            }
        }
    }

    /**
     * Calculates the gain the compression curve gives for the level
     * of the sample <code>sample</code>.
     *
     * @param sample short value of sample manipulate this sample by gain calculated.
     * @return Gain that is multiplied onto the signal.
     */
    protected double getGainForSample(final short sample) {
        // Levels at or under the threshold get unity gain, so compression acts only above it.
        if (FastMath.abs(sample) <= this.shortThreshold) {
            // If threshold is higher return unity gain (multiplicand of one).
            return ONE;
        }

        // Calculate the compression gain in dB.
        // g = c*(thr-i)
        final double dbDelta = AudioUtils.todBFS(sample) * sampleGainConst1 + sampleGainConst2;

        return AudioUtils.dBDeltaToRatio(dbDelta);
    }

    /**
     * Plain value holder; the Compressor constructor applies the fields through the setters, so
     * ratio clamping and derived constants still take effect.
     */
    public static final class Parameters {
        public final double inputLevel;
        public final double threshold;
        public final double ratio;
        public final long attack;
        public final long release;
        public final double outputLevel;

        public Parameters(final double inputLevel,
                          final double threshold,
                          final double ratio,
                          final long attack,
                          final long release,
                          final double outputLevel) {
            this.inputLevel = inputLevel;
            this.attack = attack;
            this.threshold = threshold;
            this.ratio = ratio;
            this.release = release;
            this.outputLevel = outputLevel;
        }
    }
}
