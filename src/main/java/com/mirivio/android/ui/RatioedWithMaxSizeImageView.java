package com.mirivio.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.mirivio.android.R;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.PixelValue;
import com.mirivio.android.util.ResourcePixelValue;
import com.mirivio.android.views.ColorHitStateImageView;

/**
 * An ImageView that preserves aspect ratio when both the width and height MeasureSpecs fall short of the image's size,
 * or when the width or height MeasureSpec modes are UNSPECIFIED.
 * <p/>
 * This view also optionally provides a default max width and height.
 *
 */
public class RatioedWithMaxSizeImageView extends com.mirivio.android.views.ColorHitStateImageView {

    /**
     * When there is no drawable, the view is sized to the default max width and height, but only
     * if both are nonzero.
     */
    protected boolean useMaxSizeIfNoImage;
    protected PixelValue maxWidthValue;
    protected PixelValue maxHeightValue;

    public RatioedWithMaxSizeImageView(Context context) {
        super(context);
        init(context, null);
    }

    public RatioedWithMaxSizeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RatioedWithMaxSizeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Styleable indexes 0, 1 and 2 are the max width id, the max height id and the no-image flag.
     * A null context skips attributes and sets both maxima to ZERO, so the measure code never sees
     * a null PixelValue.
     */
    protected void init(Context context, AttributeSet attrs) {
        if (context != null) {
            TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.RatioedWithMaxSizeImageView);
            int maxWidthId = attrArray.getResourceId(R.styleable.RatioedWithMaxSizeImageView_rms_maxWidth, 0);
            int maxHeightId = attrArray.getResourceId(R.styleable.RatioedWithMaxSizeImageView_rms_maxHeight, 0);
            useMaxSizeIfNoImage = attrArray.getBoolean(R.styleable.RatioedWithMaxSizeImageView_rms_useMaxSizeIfNoImage, false);
            attrArray.recycle();
            setMaxWidthID(maxWidthId);
            setMaxHeightID(maxHeightId);
        } else {
            setMaxWidthValue(null);
            setMaxHeightValue(null);
        }
    }

    /**
     * Sets the maximum width of this ImageView as a Resources id
     *
     * @param maxWidthID The id
     */
    public void setMaxWidthID(int maxWidthID) {
        setMaxWidthValue(new ResourcePixelValue(getContext(), maxWidthID));
    }

    /**
     * Sets the maximum height of this ImageView via a Resources id
     *
     * @param maxHeightID The id
     */
    public void setMaxHeightID(int maxHeightID) {
        setMaxHeightValue(new ResourcePixelValue(getContext(), maxHeightID));
    }

    /**
     * Sets the maximum height of this ImageView via a PixelValue
     *
     * @param value PixelValue for the desired maximum height
     */
    public void setMaxHeightValue(PixelValue value) {
        // Null is stored as PixelValue.ZERO. The measure code reads a value of 0 as "no default
        // max".
        if (value == null) {
            maxHeightValue = PixelValue.ZERO;
        } else {
            this.maxHeightValue = value;
        }
    }

    /**
     * Sets the maximum width of this ImageView via a PixelValue
     *
     * @param value PixelValue for the desired Maximum width
     */
    public void setMaxWidthValue(PixelValue value) {
        if (value == null) {
            maxWidthValue = PixelValue.ZERO;
        } else {
            this.maxWidthValue = value;
        }
    }

    @Override
    protected boolean shouldUseHitStateByDefault() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When ratioedMeasure declines by returning false, plain ImageView measuring applies.
        if (!ratioedMeasure(widthMeasureSpec, heightMeasureSpec)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Calls the normal
     * {@link #ratioedMeasure(int, int, int, int)}
     * function if there is an image set, and there's a MeasureSpecs that demands it.
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     * @return true if onMeasure(w,h) had been called
     */
    protected boolean ratioedMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean result = false;
        Drawable image = getDrawable();
        if (image == null) {
            // The max size is also passed as the ideal size, so the box's own aspect ratio drives
            // scaling.
            if (useMaxSizeIfNoImage && maxWidthValue.get() != 0 && maxHeightValue.get() != 0) {
                int maxWidth = getMax(widthMeasureSpec, maxWidthValue);
                int maxHeight = getMax(heightMeasureSpec, maxHeightValue);
                result = ratioedMeasure(maxWidth, maxHeight, maxWidth, maxHeight);
            }
        } else if (maxWidthValue.get() != 0 || maxHeightValue.get() != 0
            || (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)) {
            // if image, and there's a size that demands resizing
            int maxWidth = getMax(widthMeasureSpec, maxWidthValue);
            int maxHeight = getMax(heightMeasureSpec, maxHeightValue);
            int idealWidth = image.getIntrinsicWidth();
            int idealHeight = image.getIntrinsicHeight();

            // With no spec size and no default, the intrinsic size is used instead. A drawable
            // without one reports -1, which leaves the available size non-positive, so the
            // four-argument overload returns false.
            if ((maxWidth <= 0) && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
                maxWidth = idealWidth;
            if ((maxHeight <= 0) && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
                maxHeight = idealHeight;

            result = ratioedMeasure(maxWidth, maxHeight, idealWidth, idealHeight);
        }
        return result;
    }

    /**
     * Sets the measured dimensions of this view based on the size of the drawable, position, and the MeasureSpecs
     *
     * @param maxWidth    the maximum width we would like this view to be (but not necessarily the width it WILL be)
     * @param maxHeight   the maximum height we would like this view to be (but not necessarily the height it WILL be)
     * @param idealWidth  the width of the drawable
     * @param idealHeight the height of the drawable
     * @return true if onMeasure(w,h) had been called
     */
    @SuppressLint("WrongCall")
    protected boolean ratioedMeasure(int maxWidth, int maxHeight, int idealWidth, int idealHeight) {
        int paddingBottom = getPaddingBottom();
        int paddingTop = getPaddingTop();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int availableWidth = maxWidth - paddingLeft - paddingRight;
        int availableHeight = maxHeight - paddingTop - paddingBottom;
        boolean result;
        if (availableWidth > 0 && availableHeight > 0) {
            int[] scaledDimensions = ImageHelper.INSTANCE.getScaledDimensions(availableWidth, availableHeight, idealWidth, idealHeight);
            int totalWidth = scaledDimensions[0] + paddingLeft + paddingRight;
            int totalHeight = scaledDimensions[1] + paddingTop + paddingBottom;
            if (totalWidth > 0 && totalHeight > 0) {
                // EXACTLY specs force ImageView to take exactly this size rather than size itself.
                // super.onMeasure is called outside onMeasure here, which is why WrongCall is
                // suppressed.
                super.onMeasure(View.MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY));
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Helper for calculating the dimension about the two options for max size (MeasureSpec and default max size)
     *
     * @param spec        the MeasureSpec from onMeasure(w,h)
     * @param defaultSize the default max version for the width or the height (which ever applies)
     * @return the dimension to use, to the best of our knowledge.
     */
    protected int getMax(int spec, PixelValue defaultSize) {
        int defValue = 0;
        int specValue = MeasureSpec.getSize(spec);
        boolean hasDefault = defaultSize.get() != 0;
        if (hasDefault) {
            defValue = defaultSize.get();
        }
        switch (MeasureSpec.getMode(spec)) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                // if we have both use the smaller one
                defValue = hasDefault ? Math.min(defValue, specValue) : specValue;
                break;
            default:
            case MeasureSpec.UNSPECIFIED:
                // no usable spec: keep the default, or 0 if no PixelValue is defined
                break;
        }
        return defValue;
    }
}
