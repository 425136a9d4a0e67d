/*
 * Checks that AspectRatioImageView sizes its snapped sides from the drawable's aspect ratio.
 */
package com.cytetix.djremixoffline;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  private static AspectRatioImageView measure(String snap, int width, int height) {
    // The aspectSnap attribute is set directly in a built attribute set, as a layout would set it.
    AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
        Robolectric.buildAttributeSet().addAttribute(R.attr.aspectSnap, snap).build());
    view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    // Both sides are measured EXACTLY, so any change to a side comes from the view's snapping.
    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    return view;
  }

  @Test
  public void snappedSidesFollowTheDrawableRatio() {
    AspectRatioImageView width = measure("width", 400, 1000);
    assertEquals(400, width.getMeasuredWidth());
    // Width snapped: the width 400 is kept and the height becomes 400 / 2 = 200, replacing the
    // exact 1000.
    assertEquals(200, width.getMeasuredHeight());

    AspectRatioImageView height = measure("height", 1000, 300);
    // Height snapped: the height 300 is kept and the width becomes 300 × 2 = 600.
    assertEquals(600, height.getMeasuredWidth());
    assertEquals(300, height.getMeasuredHeight());

    AspectRatioImageView both = measure("width|height", 300, 300);
    assertEquals(300, both.getMeasuredWidth());
    // Both snapped in a 300×300 box: the width 300 is kept and the height becomes 150, so the 2:1
    // image fits inside the box.
    assertEquals(150, both.getMeasuredHeight());
  }
}
