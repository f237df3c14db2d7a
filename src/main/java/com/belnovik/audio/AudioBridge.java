/*
 * Declares hooks for reporting playing and recording status, for filling a buffer with playout
 * data and for receiving recorded data.
 */
package com.belnovik.audio;

import java.nio.ByteBuffer;

public interface AudioBridge {

  public boolean playing();

  public boolean recording();

  public void getPlayoutData(ByteBuffer buffer);

  public void dataIsRecorded(ByteBuffer buffer);

}
