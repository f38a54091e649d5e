package com.mirivio.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import com.mirivio.android.R;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.views.ColorHitStateImageView;

/**
 * This ImageView sizes itself to the image's aspect ratio within the available space,
 * optionally bounded by its max width/height attributes.
 */
public class RatioedImageView extends ColorHitStateImageView {

    /**
     * -1 means no maximum was set. This is the default read in init.
     */
    private int maxWidth;

    private int maxHeight;

    /**
     * Valid only for the current image and padding, since both feed the result. Each setter that
     * changes them clears it.
     */
    private RatioedSizeResult sizeCache;

    public RatioedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public RatioedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    void init(Context context, AttributeSet attrs) {
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.RatioedImageView);
        maxWidth = attrArray.getDimensionPixelSize(R.styleable.RatioedImageView_riv_maxWidth, -1);
        maxHeight = attrArray.getDimensionPixelSize(R.styleable.RatioedImageView_riv_maxHeight, -1);
        attrArray.recycle();
    }

    @Override
    protected boolean shouldUseHitStateByDefault() {
        return false;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        clearSizeCache();
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageResource(int resId) {
        clearSizeCache();
        super.setImageResource(resId);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        clearSizeCache();
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageURI(Uri uri) {
        clearSizeCache();
        super.setImageURI(uri);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        clearSizeCache();
        super.setPadding(left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Falls back to normal measuring when no ratio measure applies.
        if (!ratioedMeasure(widthMeasureSpec, heightMeasureSpec)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Util method to do a ratioed measure.
     * @return true to indicate a ratio measure was performed
     *         false to indicate that the current drawable didn't call for a ratio measure.
     */
    protected boolean ratioedMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable image = getDrawable();
        if (image == null) { return false; }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Both sizes are fixed by the parent, so the aspect ratio cannot change anything.
        if ((widthMode == MeasureSpec.EXACTLY) && (heightMode == MeasureSpec.EXACTLY)) { return false; }

        // Compute the ratioed width/height for the given space parameters
        int availableWidth;
        int availableHeight;
        int pb = getPaddingBottom();
        int pt = getPaddingTop();
        int pl = getPaddingLeft();
        int pr = getPaddingRight();
        // An unconstrained dimension is passed on as 0.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            availableWidth = 0;
        }
        else if (widthMode == MeasureSpec.AT_MOST && maxWidth != -1) {
            availableWidth = Math.min(maxWidth, MeasureSpec.getSize(widthMeasureSpec) - pl - pr);
        }
        else {
            // Example: a 300 px spec with 10 px left and right padding leaves 280 px.
            availableWidth = MeasureSpec.getSize(widthMeasureSpec) - pl - pr;
        }
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            availableHeight = 0;
        }
        else if (heightMode == MeasureSpec.AT_MOST && maxHeight != -1) {
            availableHeight = Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec) - pt - pb);
        }
        else {
            availableHeight = MeasureSpec.getSize(heightMeasureSpec) - pt - pb;
        }

        // If we have no meaningful space params, then an accurate ratio measurement is not possible
        if ((availableWidth <= 0) && (availableHeight <= 0)) { return false; }

        // Check the size cache before measuring.
        RatioedSizeResult cache = loadSizeCache();
        // The cache is keyed only by available size. Image and padding changes are handled by
        // clearing it.
        if (cache != null && cache.matchesInput(availableWidth, availableHeight)) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(cache.outWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(cache.outHeight, MeasureSpec.EXACTLY));
            return true;
        }
        else {
            // Do costly scale size computation if size cache not available.
            int idealWidth = image.getIntrinsicWidth();
            int idealHeight = image.getIntrinsicHeight();
            int[] dims = ImageHelper.INSTANCE.getScaledDimensions(availableWidth, availableHeight, idealWidth, idealHeight);
            // Padding is added back. Example: scaled 280x140 with 10 px on every side gives
            // 300x160.
            int newWidth = dims[0] + pl + pr;
            int newHeight = dims[1] + pt + pb;
            saveSizeCache(availableWidth, availableHeight, newWidth, newHeight);
            // Exact specs make the base measure take the computed size.
            super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
            return true;
        }
    }

    /**
     * Retrieves the cached previous calculation's results
     * May be overridden by subclasses to modify cache behaviour.
     */
    protected RatioedSizeResult loadSizeCache() {
        return sizeCache;
    }

    /**
     * Clears the size cache for this view.
     */
    protected void clearSizeCache() {
        sizeCache = null;
    }

    /**
     * Saves the calculated size result as a cache. Future measures with the same available size
     * (until the next clearSizeCache()) reuse the calculated size result.
     */
    protected void saveSizeCache(int inWidth, int inHeight, int outWidth, int outHeight) {
        sizeCache = new RatioedSizeResult(inWidth, inHeight, outWidth, outHeight);
    }

    /**
     * Simple structure to contain the results from a previous calculation.
     */
    protected static class RatioedSizeResult {
        protected final int inWidth;
        protected final int inHeight;
        protected final int outWidth;
        protected final int outHeight;
        public RatioedSizeResult(int inWidth, int inHeight, int outWidth, int outHeight) {
            this.inWidth = inWidth;
            this.inHeight = inHeight;
            this.outWidth = outWidth;
            this.outHeight = outHeight;
        }
        /**
         * True only when both available sizes equal those the cached result was computed for.
         */
        public boolean matchesInput(int w, int h) {
            return (w == inWidth) && (h == inHeight);
        }
    }
}
