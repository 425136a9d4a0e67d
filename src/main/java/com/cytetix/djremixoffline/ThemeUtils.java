/*
 * Static helpers that read colours, resource ids and derived themes from a context's theme, for
 * tinting views such as toolbar icons.
 */
package com.cytetix.djremixoffline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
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
    // Passing true follows references to the final value. An attribute the theme does not set
    // leaves data at 0 from the new TypedValue.
    context.getTheme().resolveAttribute(attrResId, value, true);
    return value.data;
  }

  /**
   * Returns the resource (such as a style) that the theme attribute {@code attrResId} refers to, or 0 when the
   * theme does not set it.
   */
  public static int getResourceId(Context context, int attrResId) {
    TypedValue value = new TypedValue();
    // resolveAttribute returns false when the theme does not define the attribute, and this then
    // returns 0.
    if (!context.getTheme().resolveAttribute(attrResId, value, true)) {
      return 0;
    }
    return value.resourceId;
  }

  /**
   * Returns the context's theme with the style {@code themeResId} (such as a toolbar theme) laid over it.
   */
  public static Resources.Theme getThemeValues(Context context, int themeResId) {
    Resources.Theme theme = context.getResources().newTheme();
    // The copy starts from the context's theme, so applying the style changes only the copy and
    // not the screen's own theme.
    theme.setTo(context.getTheme());
    // With force true, the style's values replace the attributes the theme already sets.
    theme.applyStyle(themeResId, true);
    return theme;
  }

  /**
   * Returns the colour that {@code theme} gives to text and icons (its primary text colour).
   */
  public static int getAccentColor(Resources.Theme theme) {
    TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
    try {
      // The colour falls back to white when the theme has no primary text colour.
      return values.getColor(0, Color.WHITE);
    } finally {
      // Recycled in finally, so the TypedArray goes back even when getColor throws.
      values.recycle();
    }
  }

  /**
   * Returns {@code activeColor} faded by the disabled alpha of {@code theme}, the colour of a control that is off.
   */
  public static int getInactiveColor(Resources.Theme theme, int activeColor) {
    TypedValue value = new TypedValue();
    // The colour is faded by half when the theme has no disabledAlpha.
    float alpha = theme.resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
    // Only the alpha byte is scaled and the RGB bits are kept. Example: 0xFFFFFFFF with alpha 0.5
    // gives round(255 × 0.5) = 128, so the result is 0x80FFFFFF.
    return (Math.round(Color.alpha(activeColor) * alpha) << 24) | (activeColor & 0x00FFFFFF);
  }
}
