/*
 * Adds a play/pause switch on top of Fader. While off, fade requests only update the gain to
 * restore, and switching back on fades to that gain.
 */
package com.belnovik.audio;

public class Transport extends Fader {

  private boolean on = true;

  private double lastGain;

  public Transport(State state, boolean on) {
    super(state);
    if( State.ONE.equals(state) ) {
      lastGain = 1;
    } else if( State.ZERO.equals(state) ) {
      lastGain = 0;
    }

    if( !on ) {
      flipPlay(null);
    }
  }

  public boolean flipPlay( Boolean on ) {
    if( on != null && this.on == on ) {
      return on;
    }

    if( this.on ) {
      this.lastGain = gain();
      // fade runs before on is cleared, so the override still applies the fade to zero instead of
      // only storing it.
      fade(0);
      this.on = false;
    } else {
      this.on = true;
      fade(lastGain);
    }
    return this.on;
  }

  @Override
  public void fade( double target, long duration ) {
    if( on ) {
      super.fade(target, duration);
    } else {
      this.lastGain = target;
    }
  }

  public boolean isOn() {
    return on;
  }

}
