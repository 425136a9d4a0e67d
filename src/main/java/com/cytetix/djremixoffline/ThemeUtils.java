package com.cytetix.djremixoffline;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads values of the current theme.
 */
public final class ThemeUtils {
  private ThemeUtils() {
  }

  /**
   * Returns the colour that the theme attribute {@code attrResId} resolves to.
   */
  public static int getThemeColor(Context context, int attrResId) {
    TypedValue value = new TypedValue();
    context.getTheme().resolveAttribute(attrResId, value, true);
    return value.data;
  }
}
