/*
 * Applies a gain to pairs of 16-bit samples, ramping the gain linearly toward a target over a
 * duration. fade sets the target and a per-pair step. Each process(short[]) call advances the gain
 * by one step, clamps it at the target and then settles the state to ZERO, MID or ONE.
 * process(Packet) takes ownership of the input buffer: at ONE it passes the packet through, at
 * ZERO it swaps the data for zeros, and otherwise it rewrites every pair into a new buffer.
 */
package com.belnovik.audio;

import com.belnovik.fluo.utils.Memory;
import com.belnovik.netty.buffer.ZeroBuf;

import io.netty.buffer.ByteBuf;

public class Fader {

  public static enum State {

    ZERO,
    MID,
    ONE,
    IN,
    OUT

  }

  private static final long DEFAULT_FADE_DURATION = 50L;

  private final short[] sample = new short[2];

  private State state;
  private double gain;
  private double target;
  private double step = 0D;

  /**
   * Only ZERO and ONE are accepted, since they are the states with a fixed starting gain.
   */
  public Fader(State state) {
    if(State.ONE.equals(state)) {
      this.gain = 1D;
    } else if(State.ZERO.equals(state)) {
      this.gain = 0D;
    } else {
      throw new IllegalArgumentException("Illegal initial state: " + state);
    }

    this.state = state;
  }

  public void fade(double target) {
    fade(target, DEFAULT_FADE_DURATION);
  }

  public void fade(double target, long duration) {
    this.target = target;

    if(target >= this.gain) {
      state = State.IN;
    } else {
      state = State.OUT;
    }

    if(duration == 0) {
      this.gain = target;
      this.step = 0D;

      if(this.gain == 0D) {
        this.state = State.ZERO;
      } else if(this.gain == 1D) {
        this.state = State.ONE;
      } else {
        this.state = State.MID;
      }
    } else {
      double samples = (duration * AudioUtils.FOURTY_FOUR_KILO / 1000D);
      // The step applies once per pair at 44100 pairs per second: a 50 ms fade from 0 to 1 spans
      // 2205 pairs, so each pair adds about 0.00045.
      this.step = (target - this.gain) / samples;
    }
  }

  public void reset(double gain, State state) {
    this.gain = gain;
    this.target = gain;
    this.step = 0D;
    this.state = state;
  }

  public void process(short[] sample) {
    if(this.step != 0D) {
      this.gain += this.step;
    }

    // A fade whose target equals the current gain is marked IN with a zero step, and it is settled
    // here on the next call.
    if(State.IN.equals(this.state) && this.gain >= this.target) {
      this.gain = this.target;
      this.step = 0D;

      if(this.gain == 1D) {
        this.state = State.ONE;
      } else {
        this.state = State.MID;
      }
    } else if(State.OUT.equals(this.state) && this.gain <= this.target) {
      this.gain = this.target;
      this.step = 0D;

      if(this.gain == 0D) {
        this.state = State.ZERO;
      } else {
        this.state = State.MID;
      }
    }

    for(int i = 0; i < sample.length; i++) {
      sample[i] = (short) (sample[i] * this.gain);
    }
  }

  public AudioProtocol.Flow.Packet process(AudioProtocol.Flow.Packet packet) {
    ByteBuf data = null;

    try {
      if(State.ONE.equals(this.state)) {
        return packet;
      } else if(State.ZERO.equals(this.state)) {
        // The byte count is read before release; the new packet is flagged true and filled with
        // zeros of the same length.
        int bytes = packet.data.readableBytes();
        packet.data.release();
        return new AudioProtocol.Flow.Packet(ZeroBuf.allocate(bytes), true);
      } else {
        int bytes = packet.data.readableBytes();
        data = Memory.ALLOCATOR.buffer(bytes, bytes);

        // Each pass reads two shorts, so the readable byte count is expected to be a multiple of
        // four.
        while(packet.data.isReadable()) {
          for(int c = 0; c < sample.length; c++) {
            sample[c] = packet.data.readShort();
          }
          process(sample);
          for(int c = 0; c < sample.length; c++) {
            data.writeShort(sample[c]);
          }
        }
        packet.data.release();
        return new AudioProtocol.Flow.Packet(data);
      }
    } catch( Exception e ) {
      // The caller gets no packet back on failure, so both buffers are released before rethrowing.
      if(packet.data.refCnt() > 0) {
        packet.data.release();
      }
      if(data != null) {
        data.release();
      }
      throw e;
    }
  }
  public double gain() {
    return gain;
  }

}
