/*
 * Shows the first n of three child image views, where n is the key count last passed to
 * loadImages, capped at three, and lays out again as each bitmap arrives. onMeasure sizes the
 * children only under an exact width, giving each a share of it and taking the tallest child as
 * the height. onLayout places the shown images in a row with a gutter between them, centres the
 * row and aligns every bottom at the bottom padding edge.
 */
package com.garridex.readerlibrary.flow.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garridex.readerlibrary.R;
import com.garridex.readerlibrary.util.ImageViewFiller;
import com.garridex.readerlibrary.view.EnlargingImageView;

/**
 *
 * A View that lays out up to 3 images side by side, centered horizontally
 * and aligned at the bottom.
 *
 */
public class TripleImageView extends ViewGroup {

    private static final int MAX_IMAGES = 3;
    private static final int DEFAULT_GUTTER = 0;

    private ImageView[] mImageViews;
    /**
     * Gap in pixels between neighbouring images, read from the arl__cover_gap attribute; 0 when
     * unset.
     */
    private int mGutter;
    /**
     * Count of visible images set by loadImages; onMeasure and onLayout only touch this many
     * children.
     */
    private int mNumImages;

    public TripleImageView(Context context) {
        this(context, null);
    }

    public TripleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray myAttrs = context.obtainStyledAttributes(attrs, R.styleable.TripleImageView);
        mGutter = myAttrs.getDimensionPixelOffset(R.styleable.TripleImageView_arl__cover_gap, DEFAULT_GUTTER);
        myAttrs.recycle();

        mImageViews = new ImageView[MAX_IMAGES];
        // Filling from the last index down adds mImageViews[0] as the last child, so where images
        // overlap it is drawn on top.
        for (int i = MAX_IMAGES - 1; i >= 0; i -= 1) {
            EnlargingImageView imageView = new EnlargingImageView(context);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(imageView);
            mImageViews[i] = imageView;
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }

    public void loadImages(ImageViewFiller imageFiller, String...imageKeys) {
        // Keys past the third are ignored; a count of zero hides all three views.
        mNumImages = Math.min(imageKeys.length, MAX_IMAGES);

        for (int i = 0; i < MAX_IMAGES; i += 1) {
            mImageViews[i].setVisibility(i < mNumImages ? View.VISIBLE : View.GONE);

            if (i < mNumImages) {

                // This class only displays basic Bitmaps on its image views, and
                // requests a re-layout when the Bitmap is (re)loaded.
                imageFiller.fillImageView(mImageViews[i], imageKeys[i],
                        new ImageViewFiller.LoadingBitmapCallback() {
                    @Override
                    public boolean onBitmapAvailable(ImageView view, Bitmap bitmap) {
                        view.setImageBitmap(bitmap);
                        // A new bitmap can change a child's measured size, so the group is
                        // measured and laid out again.
                        TripleImageView.this.requestLayout();
                        return false;
                    }
                });
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        boolean widthDetermined = widthSpecMode == MeasureSpec.EXACTLY;
        if (!widthDetermined) {
            // We need to know our width exactly.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Example at width 300 with gutter 10: two images give 300 - 10 = 290, minus two more
            // gutters because there are fewer than three, 270, halved to an AT_MOST limit of 135
            // each; three images give 280 halved to 140; one image gives 280 undivided.
            final int availableWidth = widthSpecSize - mGutter * (mNumImages - 1);
            final int widthTaken = mNumImages < MAX_IMAGES ? availableWidth - mGutter * 2 : availableWidth;
            final int divisions = mNumImages > 1 ? 2 : 1;

            int childWidthSpec = MeasureSpec.makeMeasureSpec(widthTaken / divisions, MeasureSpec.AT_MOST);
            int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

            // Measure all children for their height.
            int desiredHeight = 0;
            for (int i = 0; i < mNumImages; i += 1) {
                ImageView imageView = mImageViews[i];
                imageView.measure(childWidthSpec, childHeightSpec);
                desiredHeight = Math.max(desiredHeight, imageView.getMeasuredHeight());
            }

            // AT_MOST caps the desired height at the parent's limit, UNSPECIFIED takes it as is,
            // and EXACTLY keeps the given size.
            if (heightSpecMode == MeasureSpec.AT_MOST) {
                heightSpecSize = Math.min(heightSpecSize, desiredHeight);
            } else if (heightSpecMode == MeasureSpec.UNSPECIFIED) {
                heightSpecSize = desiredHeight;
            }

            // Total height
            setMeasuredDimension(widthSpecSize, heightSpecSize);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // With nothing shown there is no middle image to centre on, so layout stops here.
        if (mNumImages == 0) {
            return;
        }

        // Children are placed in this view's own coordinates, so the shared bottom edge is the
        // height minus the bottom padding.
        final int heightTaken = bottom - top - getPaddingBottom();
        final int[] imageLefts = new int[mNumImages];

        int leftBound = 0;

        for (int i = 0; i < mNumImages; i += 1) {
            imageLefts[i] = leftBound + (i > 0 ? mGutter : 0);
            leftBound = imageLefts[i] + mImageViews[i].getMeasuredWidth();
        }

        // An even count centres the gutter before image n/2, an odd count centres image n/2
        // itself. At width 300 with gutter 10, two 100-wide images start at 0 and 110, centre 105,
        // offset 45; three 80-wide images start at 0, 90 and 180, centre 130, offset 20.
        final int middleImage = mNumImages / 2;
        final int width = right - left;

        // Shift the images so that they are centered horizontally.
        final int offset = (width / 2) -
                (mNumImages % 2 == 0 ?
                    imageLefts[middleImage] - (mGutter / 2) :
                    imageLefts[middleImage] + mImageViews[middleImage].getMeasuredWidth() / 2);

        for (int i = 0; i < mNumImages; i += 1) {
            final ImageView imageView = mImageViews[i];
            final int newLeft= offset + imageLefts[i];
            final int newRight = newLeft + imageView.getMeasuredWidth();
            final int newBottom = heightTaken;
            final int newTop = newBottom - imageView.getMeasuredHeight();
            imageView.layout(newLeft, newTop, newRight, newBottom);
        }
    }
}
