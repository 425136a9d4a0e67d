/*
 * Image view that sizes itself to its drawable's aspect ratio. The constructor reads snap flags,
 * an optional ancestor id and width/height ratios from XML attributes. onMeasure first may cap the
 * available content size at a fraction of that ancestor's size. Then, depending on which snap
 * flags are set, it derives one or both dimensions from the drawable's intrinsic size and passes
 * exact specs to ImageView.onMeasure. With no drawable, no positive intrinsic size or no snap
 * flag, the incoming specs are passed on unchanged.
 */
package com.cytetix.djremixoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

  private final double heightRatio;
  private final boolean constrainWidth;
  private final boolean constrainHeight;
  private final int parentViewId;
  private final double widthRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    final TypedArray styledAttributes
        = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // The snap flags: 1 = width, 2 = height
    constrainWidth = (styledAttributes.getInt(R.styleable.AspectRatioImageView_aspectSnap, 0) & 1) == 1;
    // The flags combine as bits: aspectSnap 3 sets both booleans, and the default 0 sets neither,
    // which leaves plain ImageView measuring.
    constrainHeight = (styledAttributes.getInt(R.styleable.AspectRatioImageView_aspectSnap, 0) & 2) == 2;
    // -1 means no ancestor id was given, which turns off the ancestor cap in onMeasure.
    parentViewId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
    widthRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    // Recycling comes after every attribute read, because the TypedArray must not be used
    // afterwards.
    styledAttributes.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    final int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
    final int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
    final int paddingWidth = getPaddingLeft() + getPaddingRight();
    final int paddingHeight = getPaddingTop() + getPaddingBottom();
    // These are content sizes with padding removed; padding is added back whenever an exact spec
    // is built.
    double width = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
    double height = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

    if (parentViewId != -1) {
      // The cap applies only when a ratio differs from 1.0. With both ratios at their default, the
      // ancestor is never looked up even if parentViewId is set.
      if (widthRatio != 1.0 || heightRatio != 1.0) {
        Object parentView = getParent();

        // Climbs the parent chain until a view with the matching id is found or the chain ends at
        // null.
        while (parentView != null && ((View)parentView).getId() != parentViewId) {
          parentView = ((View)parentView).getParent();
        }

        if (parentView != null && ((View)parentView).getId() == parentViewId) {
          final ViewGroup.LayoutParams layoutParams = ((View)parentView).getLayoutParams();
          double constrainedWidth = -1;
          double constrainedHeight = -1;

          if (layoutParams != null) {
            // A fixed positive layout size is used directly. match_parent and wrap_content are
            // negative, so the ancestor's last measured size is used instead. Example: ancestor
            // 400 px wide, widthRatio 0.5, padding 20 gives a cap of 180.
            if (layoutParams.width > 0) {
              constrainedWidth = layoutParams.width * widthRatio - paddingWidth;
            } else {
              constrainedWidth = ((View)parentView).getMeasuredWidth() * widthRatio - paddingWidth;
            }

            if (layoutParams.height > 0) {
              constrainedHeight = layoutParams.height * heightRatio - paddingHeight;
            } else {
              constrainedHeight = ((View)parentView).getMeasuredHeight() * heightRatio -
                                  paddingHeight;
            }
          }

          // The cap only shrinks. A non-positive cap, such as from an ancestor not yet measured,
          // is ignored.
          if (constrainedWidth > 0 && width > constrainedWidth) {
            width = constrainedWidth;
          }

          if (constrainedHeight > 0 && height > constrainedHeight) {
            height = constrainedHeight;
          }
        }
      }
    }

    final Drawable drawable = getDrawable();

    if (drawable != null) {
      if (constrainWidth && constrainHeight) {
        final double imageWidth = drawable.getIntrinsicWidth();
        final double imageHeight = drawable.getIntrinsicHeight();

        // Drawables with no intrinsic size report -1, hence the positive checks before dividing.
        if (imageWidth > 0 && imageHeight > 0) {
          // With both flags, the image scales by the smaller factor so it fits both bounds.
          // Example: 300x400 available and a 100x50 drawable give factors 3 and 8, so the ratio is
          // 3 and the result is 300x150 plus padding.
          final double resizeRatio = Math.min(Math.abs(width / imageWidth),
                                              Math.abs(height / imageHeight));
          final double newWidth = imageWidth * resizeRatio;
          final double newHeight = imageHeight * resizeRatio;

          // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
          super.onMeasure(MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (constrainWidth) {
        final double imageWidth = drawable.getIntrinsicWidth();

        if (imageWidth > 0) {
          final double imageHeight = drawable.getIntrinsicHeight();
          // Height follows width, and the width spec passes through unchanged. Example: width 200
          // and a 100x50 drawable give a height of 100.
          final double newHeight = width * imageHeight / imageWidth;
          super.onMeasure(widthMeasureSpec,
                          MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (constrainHeight) {
        final double imageHeight = drawable.getIntrinsicHeight();

        if (imageHeight > 0) {
          final double imageWidth = drawable.getIntrinsicWidth();
          // Mirror of the width case: a height of 90 and a 60x30 drawable give a width of 180.
          final double newWidth = height * imageWidth / imageHeight;
          super.onMeasure(MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                          heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
