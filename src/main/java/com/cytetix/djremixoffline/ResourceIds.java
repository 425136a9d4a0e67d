package com.cytetix.djremixoffline;

/**
 * Resource ids that the views read under their own names.
 */
final class ResourceIds {
  private ResourceIds() {
  }

  static final class Styleable {
    /** Attributes of {@code <declare-styleable name="AspectRatioImageView">} in res/values/attrs.xml. */
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

    private Styleable() {
    }
  }
}
