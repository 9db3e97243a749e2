package com.galribex.ayatulkursimp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio. The available space can
 * additionally be bounded by a fraction of the size of an ancestor view given by its ID.
 */
public class AspectRatioImageView extends ImageView {
    // Explicitly created for inflating from XML due to attribute
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // Explicitly created for inflating from XML due to attribute
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a;

        a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectMode is a bit set: 0x1 derives the height from the width, 0x2 derives the width
        // from the height. A value of 3 sets both and the drawable is fitted inside. The default 0
        // measures like a plain ImageView.
        measureFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x1) == 0x1;
        measureFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x2) == 0x2;
        // -1 means no ancestor, and it skips the ancestor lookup in onMeasure.
        relativeViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The TypedArray must not be read after recycle, so every attribute is copied into a field
        // first.
        a.recycle();
    }

    /**
     * @see android.widget.ImageView#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // The targets exclude padding, and padding is added back when the exact specs are built
        // below.
        double targetWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double targetHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Grab the width/height of the "*+id/..." view if user wants to relate to it
        if (relativeViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walk up the parent tree until a) we pass the root View or b) we find the View
            View masterView = null;

            // The ancestor is only looked up when at least one ratio differs from 1.0. An ID with
            // both ratios at 1.0 has no effect.
            ViewParent viewParent = getParent();
            while (viewParent instanceof View && viewParent != masterView) {
                View view = (View) viewParent;

                if (view.getId() == relativeViewId) {
                    masterView = view;

                    ViewGroup.LayoutParams layoutParams = masterView.getLayoutParams();

                    // Grab dimensions from the master view
                    if (layoutParams != null) {
                        // A positive layout size wins. MATCH_PARENT (-1) and WRAP_CONTENT (-2)
                        // fall back to the measured size, which may still hold a previous pass.
                        double masterWidth = layoutParams.width > 0 ?
                                                 layoutParams.width : masterView.getMeasuredWidth();
                        double masterHeight = layoutParams.height > 0 ?
                                                  layoutParams.height : masterView.getMeasuredHeight();

                        // Example: an ancestor 1000 wide, widthRatio 0.5 and padding 20 give a cap
                        // of 480.
                        masterWidth = masterWidth * widthRatio - paddingWidth;
                        masterHeight = masterHeight * heightRatio - paddingHeight;

                        // A cap only shrinks the target. A cap of zero or less, such as from an
                        // unmeasured ancestor, leaves the target unchanged.
                        if (masterWidth > 0 && targetWidth > masterWidth) {
                            targetWidth = masterWidth;
                        }

                        if (masterHeight > 0 && targetHeight > masterHeight) {
                            targetHeight = masterHeight;
                        }
                    }
                    // The walk stops at the first ancestor with the ID, even when it has no layout
                    // params.
                    break;
                }

                viewParent = view.getParent();
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (measureFromWidth && measureFromHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so such a drawable measures
                // normally.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Example: a 400x300 target and a 200x100 drawable give scales 2 and 3. The
                    // smaller scale 2 yields 400x200 plus padding, and adding .5 rounds half up.
                    final double widthScale = Math.abs(targetWidth / intrinsicWidth);
                    final double heightScale = Math.abs(targetHeight / intrinsicHeight);
                    final double scale = Math.min(widthScale, heightScale);

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scale + .5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * scale + .5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                if (measureFromWidth) {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    double intrinsicHeight = drawable.getIntrinsicHeight();

                    if (intrinsicWidth > 0) {
                        // Example: a target width of 300 and a 200x100 drawable give a height of
                        // 150 plus padding. The width spec passes through unchanged.
                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (targetWidth * intrinsicHeight / intrinsicWidth + .5) + paddingHeight, MeasureSpec.EXACTLY));
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else if (measureFromHeight) {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    double intrinsicHeight = drawable.getIntrinsicHeight();

                    if (intrinsicHeight > 0) {
                        // This mirrors the width case: the width comes from the target height, and
                        // the height spec is kept.
                        super.onMeasure(MeasureSpec.makeMeasureSpec((int) (targetHeight * intrinsicWidth / intrinsicHeight + .5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** Whether to derive the width from the available height and the drawable's aspect ratio */
    private final boolean measureFromHeight;

    /** Whether to derive the height from the available width and the drawable's aspect ratio */
    private final boolean measureFromWidth;

    /** ID of the ancestor view whose size bounds this view, or -1 for none. */
    private final int relativeViewId;

    /** Ratio applied to the width of the ancestor view. */
    private final double widthRatio;

    /** Ratio applied to the height of the ancestor view. */
    private final double heightRatio;
}
