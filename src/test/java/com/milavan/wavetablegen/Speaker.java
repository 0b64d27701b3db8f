/*
 * Replaces AudioTrack's float write so sound can be checked. Each write keeps a copy of its block
 * in last and takes as long as that block lasts at 48000 Hz.
 */
package com.milavan.wavetablegen;

import android.media.AudioTrack;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's speaker: takes float blocks at the pace a 48000 Hz output plays them,
 * keeping the last one, where Robolectric's track takes none.
 */
@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {
  /**
   * Volatile: written by whichever thread writes the track, read by the test thread.
   */
  static volatile float[] last = new float[0];

  @Implementation
  protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking)
      throws InterruptedException {
    last = Arrays.copyOfRange(data, offset, offset + size);
    // 48 samples a millisecond at 48000 Hz: a block of 480 floats sleeps 10 ms, and one under 48
    // still sleeps 1 ms.
    Thread.sleep(Math.max(1, size / 48));
    return size;
  }
}
