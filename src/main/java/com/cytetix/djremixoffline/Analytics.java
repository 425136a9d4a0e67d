/*
 * Uses the stored application Context as the on/off flag: enable stores it, disable clears it, and
 * isEnabled reports whether one is held.
 */
package com.cytetix.djremixoffline;

import android.content.Context;

/**
 * The app's analytics switch. The application turns it on or off through
 * {@link AndromoApplication#configureAnalytics(boolean)}; the About screen shows its notice while it is on.
 */
public final class Analytics {
  private static Context context;

  private Analytics() {
  }

  public static void enable(Context appContext) {
    context = appContext;
  }

  public static void disable() {
    context = null;
  }

  public static boolean isEnabled() {
    return context != null;
  }
}
