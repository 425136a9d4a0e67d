/*
 * Calls the given tick on the main looper every 500 ms. start() clears any pending run and posts
 * the repeater, which runs the tick and then posts itself again until stop() removes it.
 */
package com.cytetix.djremixoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between {@link #start()} and {@link #stop()}.
 */
public class BlinkTimer {
  private static final long INTERVAL_MILLIS = 500L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private final Runnable repeater = new Runnable() {
    @Override
    public void run() {
      tick.run();
      // Posting again after the tick keeps ticks 500 ms apart, counted from the end of each tick.
      handler.postDelayed(this, INTERVAL_MILLIS);
    }
  };

  public BlinkTimer(Runnable tick) {
    this.tick = tick;
  }

  /**
   * Starts ticking; a timer that is already running starts over.
   */
  public void start() {
    handler.removeCallbacks(repeater);
    handler.postDelayed(repeater, INTERVAL_MILLIS);
  }

  public void stop() {
    handler.removeCallbacks(repeater);
  }
}
