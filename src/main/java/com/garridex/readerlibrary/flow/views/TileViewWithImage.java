/*
 * Extends the tile view with one image: setData lets the base class bind the tile first, then,
 * unless a subclass turns images off, loads the tile's image key through an ImageViewFiller, or
 * clears and hides the image when the key is empty. The image view is found in onFinishInflate and
 * the filler is built in setImageLoader, so both must happen before setData. Subclasses adjust
 * behaviour by overriding shouldShowImage, onImageFilled, onImageKeyEmpty and getDefaultDrawable.
 */
package com.garridex.readerlibrary.flow.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.garridex.readerlibrary.R;
import com.garridex.readerlibrary.flow.model.BaseFlowTile;
import com.garridex.readerlibrary.util.CachingImageLoader;
import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.garridex.readerlibrary.util.ImageViewFiller;

/**
 *
 * Tile view that also displays an image.
 *
 */
public class TileViewWithImage extends TileView {

    /**
     * Looked up by R.id.image after inflation; null until onFinishInflate runs.
     */
    protected ImageView mImage;
    protected ImageViewFiller mImageFiller;
    private Drawable mDefaultDrawable;

    public TileViewWithImage(Context context) {
        this(context, null);
    }

    public TileViewWithImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mImage = (ImageView) findViewById(R.id.image);
    }

    @Override
    public void setImageLoader(CachingImageLoader loader) {
        // Each call replaces the filler, which requests images at the highest download priority.
        mImageFiller = new ImageViewFiller(loader, ImageDownloadPriority.HIGHEST);
    }

    @Override
    public void setData(BaseFlowTile tile) {
        super.setData(tile);

        // Some tiles may not be configured to show images.
        if (shouldShowImage()) {
            // Set visible before the key check, so an image hidden by an earlier empty key
            // reappears when the view is rebound.
            mImage.setVisibility(View.VISIBLE);
            final String imageKey = tile.getImageKey();

            // Without an image key, the image left over from previous data is removed.
            if (!TextUtils.isEmpty(imageKey)) {
                mImageFiller.fillImageView(mImage, imageKey, new ImageViewFiller.LoadingBitmapCallback() {
                    @Override
                    public boolean onBitmapAvailable(ImageView view, Bitmap bitmap) {
                        view.setImageBitmap(bitmap);
                        // Runs only after the bitmap is on the view, so overrides see the new
                        // image.
                        onImageFilled();
                        return false;
                    }
                }, getDefaultDrawable());
            } else {
                onImageKeyEmpty();
            }

        }
    }

    protected boolean shouldShowImage() {
        return true;
    }

    protected void onImageFilled() {

    }

    protected void onImageKeyEmpty() {
        // The new tile data contains no image key, so clear and hide the image.
        mImage.setImageResource(0);
        mImage.setVisibility(GONE);
    }

    protected Drawable getDefaultDrawable() {
        // Null unless setDefaultDrawable was called; subclasses may override this to supply
        // another drawable.
        return mDefaultDrawable;
    }

    public void setDefaultDrawable(Drawable drawable) {
        mDefaultDrawable = drawable;
    }

}
