package com.cytetix.djremixoffline;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

/**
 * Custom application instance that keeps a static reference to the application context.
 */
public class AndromoApplication extends AirBopApplication {
  private static Resources resources;
  private static Context appContext;

  public static Context getAppContext() {
    return appContext;
  }

  /**
   * Disables analytics when {@code doNotTrackEnabled} is true, otherwise enables it.
   */
  static void configureAnalytics(boolean doNotTrackEnabled) {
    // This reads appContext, which stays null until onCreate runs, so call it only after that.
    if (doNotTrackEnabled) {
      // Do Not Track enabled - Completely disable all analytics tracking
      Analytics.disable();
    } else {
      Analytics.enable(appContext);
    }
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);

    // Called before onCreate(), so this is the earliest point at which MultiDex can be installed
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Both statics are set once per process here. Before this, getAppContext() returns null.
    resources = getResources();
    appContext = getApplicationContext();

    AdHelper.init(this);
  }
}
