/*
 * Reads the app's version name from the package manager.
 */
package com.cytetix.djremixoffline;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version as the manifest gives it.
 */
public final class VersionInfo {
  private VersionInfo() {
  }

  public static String getVersionName(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // An unknown package gives an empty string instead of an exception.
      return "";
    }
  }
}
