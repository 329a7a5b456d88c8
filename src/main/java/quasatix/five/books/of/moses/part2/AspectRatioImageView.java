/*
 * Fits the measured size of an ImageView to its drawable's proportions. The constructor reads
 * adjust flags, an optional ancestor id and two ratios from XML attributes. onMeasure takes the
 * space offered minus padding and may shrink it to a fraction of that ancestor's size. It then
 * either scales the drawable to fit both bounds or derives one side from the other. When a needed
 * intrinsic size is missing, or nothing is to be adjusted, it falls back to plain ImageView
 * measuring.
 */
package quasatix.five.books.of.moses.part2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that adjusts its width and/or height to constrain to a fixed aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Fractions of the target view's width and height that form an extra bound; the target is only
     * searched for when at least one of them differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Id of an ancestor whose size bounds this view, looked up by walking the parent chain on
     * every measure pass.
     */
    private final int targetViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The adjust attribute is a bit flag: 1 adjusts the width, 2 the height, 3 both. The default 0
        // adjusts neither.
        adjustWidth = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // View.NO_ID means no target view. Both ratios default to 1.
        targetViewId = array.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get mode and size of measure specs
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Get width and height measure specs (we will recalculate and override these)
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Spec sizes include padding; the drawable is fitted to the content area, and padding is
        // added back when the new size is built.
        width -= horizontalPadding;
        height -= verticalPadding;

        // First, determine the bounds for this view
        double maxWidth = width;
        double maxHeight = height;

        // If target ID is specified, we use the size of that view instead for bounding
        if (targetViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View view = (View) getParent();

            // Only ancestors are searched, starting at the direct parent; a sibling or child with
            // the id is never matched.
            while (view != null) {
                if (view.getId() == targetViewId) {
                    // Found a view with a matching ID
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    if (params != null) {
                        double val;
                        // An explicit positive layout size is preferred; MATCH_PARENT and
                        // WRAP_CONTENT are negative and 0 is not positive, so those cases use the
                        // ancestor's last measured size.
                        if (params.width > 0)
                            val = params.width;
                        else
                            val = view.getMeasuredWidth();

                        val *= widthRatio;
                        val -= horizontalPadding;
                        // The target only ever shrinks the bound, and a non-positive result is
                        // ignored. Example: a target 1000 wide with widthRatio 0.5 and padding 20
                        // gives 480, which replaces an offered 600.
                        if (val > 0 && maxWidth > val)
                            maxWidth = val;

                        if (params.height > 0)
                            val = params.height;
                        else
                            val = view.getMeasuredHeight();

                        val *= heightRatio;
                        val -= verticalPadding;
                        if (val > 0 && maxHeight > val)
                            maxHeight = val;
                    }

                    // The search stops at the first ancestor with the id, even when that ancestor
                    // has null layout params.
                    break;
                }

                view = (View) view.getParent();
            }
        }

        // Get image size
        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                // Determine scale
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so such drawables fall back to
                // default measuring.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    double scaleX = Math.abs(maxWidth / drawableWidth);
                    double scaleY = Math.abs(maxHeight / drawableHeight);

                    // The smaller scale keeps the whole image inside both bounds. Example: a
                    // 200x100 drawable in a 400x400 area gives scaleX 2 and scaleY 4, so scale is
                    // 2 and the content size is 400x200 before padding.
                    double scale = Math.min(scaleX, scaleY);

                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    width = (int) (drawableWidth * scale + 0.5) + horizontalPadding;
                    height = (int) (drawableHeight * scale + 0.5) + verticalPadding;
                    // Both modes become EXACTLY so the final measure keeps the computed size; only
                    // this branch falls through to the last call.
                    widthMode = heightMode = MeasureSpec.EXACTLY;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (adjustWidth) {
                // Height follows the available width
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0) {
                    // Example: a 300x150 drawable with maxWidth 600 gives a height of 300 plus
                    // vertical padding, and the original width spec is passed on unchanged.
                    height = (int) (0.5 + ((drawableHeight * maxWidth) / drawableWidth)) + verticalPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (adjustHeight) {
                // Width follows the available height
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    // Example: a 100x200 drawable with maxHeight 400 gives a width of 200 plus
                    // horizontal padding, and the original height spec is kept.
                    width = (int) (0.5 + ((drawableWidth * maxHeight) / drawableHeight)) + horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Create new measure specs and call parent implementation
        // to set the measured dimensions
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    }
}
