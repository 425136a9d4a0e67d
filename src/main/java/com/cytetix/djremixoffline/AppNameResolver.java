/*
 * Resolves the app's display name in two steps: first a string id, then that id's text.
 */
package com.cytetix.djremixoffline;

import android.content.Context;

/**
 * Finds the app's name, which the share texts use.
 */
public final class AppNameResolver {
  private AppNameResolver() {
  }

  /**
   * Returns the string id of the app's label (its manifest label, or {@code R.string.app_name}).
   */
  public static int getAppNameId(Context context) {
    // labelRes is 0 when the manifest label is not a string resource, so app_name is used instead.
    int labelRes = context.getApplicationInfo().labelRes;
    return labelRes != 0 ? labelRes : R.string.app_name;
  }

  /**
   * Returns the text of {@code appNameId}, an id from {@link #getAppNameId(Context)}.
   */
  public static String getAppName(Context context, int appNameId) {
    return context.getString(appNameId);
  }
}
