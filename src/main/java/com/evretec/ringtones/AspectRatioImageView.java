/*
 * Sizes an ImageView so that its drawable keeps its aspect ratio inside the space the parent
 * offers. The adjust flags, ancestor ID and ratios are read once in the constructor from layout
 * attributes, and onMeasure uses them. onMeasure first finds the space left after padding and may
 * shrink it to a fraction of a chosen ancestor's size. It then derives one or both dimensions from
 * the drawable's intrinsic size and passes EXACTLY specs to ImageView's own measuring.
 */
package com.evretec.ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
  /**
   * When set without heightAdjust, the width spec is kept and the height is derived from it
   * through the drawable's aspect ratio.
   */
  private final boolean widthAdjust;
  /**
   * When set without widthAdjust, the height spec is kept and the width is derived from it; with
   * both flags, the drawable is fitted inside both limits.
   */
  private final boolean heightAdjust;
  /**
   * ID of an ancestor whose size caps the available space; View.NO_ID turns the cap off.
   */
  private final int    ratioParentId;
  /**
   * Fractions of that ancestor's width and height; both default to 1.0, and the ancestor lookup
   * runs only when at least one of them differs from 1.0.
   */
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);

    TypedArray typedArray = context.obtainStyledAttributes(attrs,
        R.styleable.AspectRatioImageView, defStyleAttr, 0);

    // The adjust value is a bit set: 1 sets width only, 2 sets height only, 3 sets both and 0 sets
    // neither.
    widthAdjust  = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
    heightAdjust = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
    ratioParentId  = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
    widthRatio     = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio  = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

    typedArray.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int measuredWidthMode  = MeasureSpec.getMode(widthMeasureSpec);
    int measuredHeightMode = MeasureSpec.getMode(heightMeasureSpec);
    int measuredWidth      = MeasureSpec.getSize(widthMeasureSpec);
    int measuredHeight     = MeasureSpec.getSize(heightMeasureSpec);

    int    horizontalPadding = getPaddingLeft() + getPaddingRight();
    int    verticalPadding   = getPaddingTop() + getPaddingBottom();
    // Doubles, so the scale divisions below are not done in integer arithmetic.
    double maxWidth  = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

    if (ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
    {
      View ratioParent = (View) getParent();

      while (ratioParent != null)
      {
        if (ratioParent.getId() == ratioParentId)
        {
          ViewGroup.LayoutParams ratioParentLayoutParams = ratioParent.getLayoutParams();

          if (ratioParentLayoutParams != null)
          {
            // A positive layout width is an explicit size and is used first; MATCH_PARENT and
            // WRAP_CONTENT are negative, so they fall back to the ancestor's last measured width.
            double parentWidth = ratioParentLayoutParams.width > 0 ?
                ratioParentLayoutParams.width : ratioParent.getMeasuredWidth();
            double parentWidthMax = parentWidth * widthRatio - horizontalPadding;
            double parentHeightMax;

            if (ratioParentLayoutParams.height > 0)
              parentHeightMax = ratioParentLayoutParams.height * heightRatio - verticalPadding;
            else
              parentHeightMax = ratioParent.getMeasuredHeight() * heightRatio - verticalPadding;

            // Caps only tighten the limit: with spec width 500 and padding 20, maxWidth is 480,
            // and an ancestor 600 wide with widthRatio 0.5 gives 280, so maxWidth becomes 280. A
            // cap of zero or less is ignored.
            if (parentWidthMax > 0 && maxWidth > parentWidthMax)        maxWidth  = parentWidthMax;
            if (parentHeightMax > 0 && maxHeight > parentHeightMax)     maxHeight = parentHeightMax;
          }

          // The walk stops at the first ancestor with a matching ID, even when that ancestor has
          // no layout params.
          break;
        }

        // The window's root view has a parent (ViewRootImpl) that is no View: the walk stops there.
        ratioParent = ratioParent.getParent() instanceof View ? (View) ratioParent.getParent() : null;
      }
    }

    Drawable drawable = getDrawable();
    if (null == drawable)
    {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    if (widthAdjust && heightAdjust)
    {
      double drawableWidth  = drawable.getIntrinsicWidth();
      double drawableHeight = drawable.getIntrinsicHeight();

      // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no intrinsic size,
      // such as colours, so no ratio can be derived.
      if (drawableWidth <= 0 || drawableHeight <= 0)
      {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }

      // Calculate how much we need to scale the icon to fill the available width
      double scale1 = Math.abs(maxWidth / drawableWidth);

      // Calculate how much we need to scale the icon to fill the available height
      double scale2 = Math.abs(maxHeight / drawableHeight);

      // Resize the image to fit window without changing aspect ratio
      double widthScaled = Math.min(scale1, scale2) * drawableWidth;
      // Using the smaller scale keeps both sides inside their limits: a 100x50 drawable with
      // limits 300x400 gives scales 3 and 8, so the result is 300x150.
      double heightScaled = Math.min(scale1, scale2) * drawableHeight;

      // Round to the nearest pixel
      widthScaled = widthScaled + 0.5;
      heightScaled = heightScaled + 0.5;

      // EXACTLY forces ImageView to take the computed size, with padding added back on top of the
      // content size.
      super.onMeasure(MeasureSpec.makeMeasureSpec((int) widthScaled + horizontalPadding,
              MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec((int) heightScaled + verticalPadding,
              MeasureSpec.EXACTLY));
    }
    else if (widthAdjust)
    {
      double drawableWidth = drawable.getIntrinsicWidth();

      if (drawableWidth <= 0)
      {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }

      double drawableHeight = drawable.getIntrinsicHeight();

      // Height = maxWidth × drawableHeight / drawableWidth, rounded: a 200 width and an 80x60
      // drawable give 150.
      double drawableHeightAdjusted = maxWidth * drawableHeight;
      drawableHeightAdjusted /= drawableWidth;
      drawableHeightAdjusted += 0.5;

      // The incoming width spec is passed through unchanged; only the height is forced.
      super.onMeasure(widthMeasureSpec,
          MeasureSpec.makeMeasureSpec((int) drawableHeightAdjusted + verticalPadding,
              MeasureSpec.EXACTLY));
    }
    else if (heightAdjust)
    {
      double drawableHeight = drawable.getIntrinsicHeight();

      if (drawableHeight <= 0)
      {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }

      double drawableWidth = drawable.getIntrinsicWidth();

      // Width = maxHeight × drawableWidth / drawableHeight, rounded, mirroring the width-driven
      // case.
      double drawableWidthAdjusted = maxHeight * drawableWidth;
      drawableWidthAdjusted /= drawableHeight;
      drawableWidthAdjusted += 0.5;

      super.onMeasure(MeasureSpec.makeMeasureSpec((int) drawableWidthAdjusted + horizontalPadding,
          MeasureSpec.EXACTLY), heightMeasureSpec);
    }
    else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
