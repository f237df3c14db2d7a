/*
 * Converts audio durations between byte counts and milliseconds at a fixed 44100 Hz rate. It also
 * supplies a clock that measures elapsed audio by adding up the readable bytes of each packet
 * passed to tick.
 */
package com.belnovik.audio;

import org.apache.commons.math3.util.FastMath;

public enum AudioTimeUnit implements AudioProtocol {

  BYTES {
    @Override
    public long toBytes(long duration) {
      return duration;
    }


    @Override
    public long toMillis(long duration) {
      return FastMath.round(duration / BYTES_PER_MS);
    }
  },

  MILLISECONDS {
    @Override
    public long toBytes(long duration) {
      return FastMath.round(duration * BYTES_PER_MS);
    }


    @Override
    public long toMillis(long duration) {
      return duration;
    }

  };


  /**
   * samples/millisecond
   */
  private static final double SAMPLE_RATE_MS = AudioUtils.FOURTY_FOUR_KILO / 1000D;
  /**
   * 44.1 samples per ms times 2 times 2 gives 176.4 bytes per ms, so 1000 ms converts to 176400
   * bytes and 100 bytes round to 1 ms.
   */
  private static final double BYTES_PER_MS = SAMPLE_RATE_MS * 2 * 2;


  public abstract long toBytes(long duration);

  public abstract long toMillis(long duration);

  public static AudioClock clock() {
    return new DefaultClock();
  }

  public static class DefaultClock implements AudioClock {

    private long bytes;

    @Override
    public long bytes() {
      return bytes;
    }

    @Override
    public long milliseconds() {
      return BYTES.toMillis(bytes);
    }

    @Override
    public void tick(Flow.Packet packet) {
      bytes += packet.data.readableBytes();
    }

  }

}
