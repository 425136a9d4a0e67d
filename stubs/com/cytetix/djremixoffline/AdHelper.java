package com.cytetix.djremixoffline;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it initialises nothing and shows no ad,
 * so the ad container stays empty.
 */
public final class AdHelper {
  private AdHelper() {
  }

  public static void init(Application application) {
  }

  public static void setUpAd(Activity activity, LinearLayout adLayout) {
  }

  /**
   * Starts the ads over when a screen comes back; with no ads there is nothing to reset.
   */
  public static void reset() {
  }
}
