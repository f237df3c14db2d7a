package com.belnovik.audio;

import org.apache.commons.math3.util.FastMath;

public class AudioUtils {

  private static final double MAX_SHORT_LOG_10 = FastMath.log10(Short.MAX_VALUE);
  private static final double TWO_PI = Math.PI * 2;

  public static final int FOURTY_FOUR_KILO = 44100;

  public static final double DBFS_FLOOR_16_BIT = -100.0;
  public static final double DBFS_CEILING = 0.0;

  /**
   * Converts from short PCM value to dBFS.
   *
   * @param fsVal Short PCM value.
   * @return dBFS value for the given PCM value.
   */
  public static double todBFS(short fsVal) {
    // Full scale (32767) gives 0 dBFS; 0 gives log10(0) = negative infinity, not the -100 floor.
    return 20d * (FastMath.log10(FastMath.abs(fsVal)) - MAX_SHORT_LOG_10);
  }

  /**
   * Converts from dBFS value to short PCM value.
   *
   * @param dBFSVal dBFS value.
   * @return dBFS value converted to short PCM value.
   */
  public static short toShort(double dBFSVal) {
    // 0 dBFS gives 32767 and -6 dBFS about 16423.
    return (short) FastMath.round(FastMath.pow(10, dBFSVal / 20d) * (Short.MAX_VALUE));
  }

  /**
   * Takes the difference between two amplitudes in dB and converts the dB difference
   * to amplitude ratio.
   *
   * This works without respect to the current gain level in dB.  This means that the
   * result is simply 10 ^ (dBDelta / 20)
   *
   * @param dBDelta Difference in amplitude in dB.
   * @return Amplitude ratio between two amplitudes in dB.
   */
  public static double dBDeltaToRatio(double dBDelta) {
    return FastMath.pow(10, dBDelta / 20d);
  }

  /**
   * Takes a given amplitude ratio and returns the corresponding change in amplitude in dB
   *
   * This is independent of the current gain level in dB.
   *
   * @param ratio Amplitude ratio.
   * @return Corresponding amplitude change in dB.
   */
  public static double ratioToDBDelta(double ratio) {
    return 20 * FastMath.log10(ratio);
  }

  public static double hann(int n, int size) {
    // Zero at both ends and 1 in the middle; size 1 divides by zero and yields NaN.
    return 0.5 * (1.0 - FastMath.cos(TWO_PI * n / (size - 1)));
  }

  public static double[] hannWindow(int size) {
    double[] w = new double[size];
    for (int i = 0; i < size; i++) {
      w[i] = hann(i, size);
    }
    return w;
  }

  public static long nanoSecondDuration(long samples, int sampleRate) {
    // Whole nanoseconds, rounded down: 44100 samples at 44100 Hz give 1e9.
    return FastMath.round(FastMath.floor(samples * FastMath.pow(10, 9) / sampleRate));
  }

  /**
   * Saturates instead of wrapping, so an int sum of two samples past 32767 stays 32767.
   */
  public static short clipCheck(int value) {
    if(value > Short.MAX_VALUE) {
      return Short.MAX_VALUE;
    } else if(value < Short.MIN_VALUE) {
      return Short.MIN_VALUE;
    }

    return (short) value;
  }

  public static short clipCheck(double value) {
    if(value > Short.MAX_VALUE) {
      return Short.MAX_VALUE;
    } else if(value < Short.MIN_VALUE) {
      return Short.MIN_VALUE;
    }

    // The cast drops the fraction toward zero.
    return (short) value;
  }

}
