/*
 * Shows a cover image in a child ImageView, using a cached image when one is available and a
 * shared default cover otherwise. getCoverImage is the central step: setImageLoader, setImage and
 * onAttachedToWindow all call it, and it asks the ImageViewFiller to fill coverView from the cache
 * key built from imageId and imageType. When nothing is cached, or a required piece is missing,
 * useDefaultImage shows the default and notifies the listener with true; CoverLoadedCallback later
 * shows the loaded bitmap and notifies with false. coverView must be found before images can show,
 * and with deleteOnDetach the cached image is removed when the view leaves the window.
 */
package com.mirivio.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garridex.readerlibrary.util.CachingImageLoader;
import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.garridex.readerlibrary.util.ImageViewFiller;
import com.mirivio.android.content.Content;
import com.mirivio.android.providers.Cache;
import com.mirivio.android.screens.home.DefaultCachingImageLoader;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

import java.lang.ref.WeakReference;

public class CoverItemView extends RelativeLayout {

    private ImageView coverView;
    private ImageViewFiller imageFiller;
    private String volumeId;
    private String imageId;
    private ImageType imageType;
    private String volumeTitle;
    private Content content;
    private OnCoverImageChangedListener onCoverImageChangedListener;
    private boolean isDefaultImage;
    private boolean deleteOnDetach = false;

    public CoverItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // When inflated from XML, coverView is still null at this point, because onFinishInflate
        // has not run yet. These calls therefore only create imageFiller and set imageType to
        // TabOrTOC; no image is shown until the view is attached.
        setImageLoader(DefaultCachingImageLoader.getDefaultInstance(), ImageDownloadPriority.LOWEST);
        setImage(null, null, null);
    }

    public CoverItemView(Context context, int layout, boolean deleteOnDetach) {
        this(context, layout, null, null, null, deleteOnDetach);
    }

    public CoverItemView(Context context, int layout, String volumeId, String imageId, ImageType imageType) {
        this(context, layout, volumeId, imageId, imageType, true);
    }

    public CoverItemView(Context context, int layout, String volumeId, String imageId, ImageType imageType, boolean deleteOnDetach) {
        super(context);
        // With layout 0 nothing is inflated, so findCoverView finds no cover and coverView stays
        // null until setCoverView supplies one.
        if (layout != 0) {
            inflate(context, layout, this);
        }
        this.deleteOnDetach = deleteOnDetach;
        findCoverView();
        // The loader is set before setImage so that getCoverImage already has an imageFiller when
        // the ids arrive.
        setImageLoader(DefaultCachingImageLoader.getDefaultInstance(), ImageDownloadPriority.LOWEST);
        setImage(volumeId, imageId, imageType);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findCoverView();
    }

    protected void findCoverView() {
        coverView = (ImageView) findViewById(R.id.cover);
    }

    public void setCoverView(ImageView coverView) {
        this.coverView = coverView;
    }

    public void setImageLoader(CachingImageLoader imageLoader, ImageDownloadPriority imageDownloadPriority) {
        imageFiller = new ImageViewFiller(imageLoader, imageDownloadPriority);
        getCoverImage();
    }

    public void setImage(String volumeId, String imageId, ImageType imageType) {
        this.imageId = imageId;
        this.volumeId = volumeId;
        // The type falls back from the argument, to the previous type, then to TabOrTOC. For
        // example, calling setImage(v, i, null) after a call with type X keeps X, so imageType is
        // never null after the first call.
        imageType = imageType != null ? imageType:
                    this.imageType != null ? this.imageType:
                    ImageType.TabOrTOC;
        this.imageType = imageType;
        getCoverImage();
    }

    public void setOnCoverImageChangedListener(OnCoverImageChangedListener onCoverImageChangedListener) {
        this.onCoverImageChangedListener = onCoverImageChangedListener;
        // Reports the current default-or-loaded state at once, so a newly set listener starts in
        // sync with what is shown.
        if (onCoverImageChangedListener != null) {
            onCoverImageChangedListener.onCoverImageChanged(this, isDefaultImage);
        }
    }

    public String getVolumeID() {
        return volumeId;
    }

    public Content getContent() {
        return content;
    }

    public String getTitle() {
        return volumeTitle;
    }

    public void setContent(Content content, ImageType imageType) {
        // Reloads only when the volume or image id differs; TextUtils.equals treats two nulls as
        // equal. When the ids match, the imageType argument is ignored. content must be non-null,
        // because getId is called on it.
        if (!TextUtils.equals(volumeId, content.getId()) ||  !TextUtils.equals(imageId, content.getImageId())) {
            setImage( content.getId(), content.getImageId(), imageType);
        }
        this.content= content;

    }

    public void setTitle(String volumeTitle) {
        this.volumeTitle = volumeTitle;
    }

    public View getCoverView() {
        return coverView;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Uses the private overload below, which recurses through every descendant rather than
        // only the direct children.
        for (int i= 0; i < getChildCount(); i++) {
            setEnabled(getChildAt(i), enabled);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reattaching reloads the image, which matters after onDetachedFromWindow has reset it to
        // the default.
        getCoverImage();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (deleteOnDetach) {
            deleteImage();
        }
    }

    private void deleteImage() {
        if (coverView != null) {
            coverView.setTag(null);
        }
        // Switches the cover to the default image before the cached copy is removed.
        useDefaultImage();
        if (imageId != null && imageType != null) {
            ImageConfig imageConfig = new ImageConfig(imageId, imageType);
            // The cache entry is keyed the same way as in getCoverImage, so a later reattach looks
            // it up again without this entry.
            Cache.deleteImage(imageConfig);
        }
    }

    private void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setEnabled(viewGroup.getChildAt(i), enabled);
            }
        }
    }

    private void getCoverImage() {
        // Any missing piece, whether the filler, the view, the id or the type, shows the default
        // cover instead of attempting a load.
        if (imageFiller == null || coverView == null || imageId == null || imageType == null) {
            useDefaultImage();
        } else {
            ImageConfig imageConfig = new ImageConfig(imageId, imageType);
            // When the result is false, the default cover is shown meanwhile and
            // CoverLoadedCallback replaces it once a bitmap becomes available.
            boolean cached = imageFiller.fillImageView(coverView, Cache.getImageConfigCacheKey(imageConfig), new CoverLoadedCallback(this));
            if (!cached) {
                useDefaultImage();
            }
        }
    }

    private void useDefaultImage() {
        if (coverView != null) {
            // The flag changes only when there is a cover view, so with a null coverView both the
            // flag and the listener stay untouched.
            isDefaultImage = true;
            coverView.setImageBitmap(Cache.getDefaultCoverImage(getContext()));
            if (onCoverImageChangedListener != null) {
                onCoverImageChangedListener.onCoverImageChanged(this, true);
            }
        }
    }

    public static interface OnCoverImageChangedListener {
        public void onCoverImageChanged(CoverItemView coverItemView, boolean isDefaultImage);
    }

    private static class CoverLoadedCallback extends ImageViewFiller.LoadingBitmapCallback {
        /**
         * Held weakly so that a pending load does not keep the item view alive. If the view is
         * collected, the bitmap is still set on the ImageView, but no listener is notified.
         */
        private WeakReference<CoverItemView> itemViewRef;

        private CoverLoadedCallback(CoverItemView itemView) {
            this.itemViewRef = new WeakReference<CoverItemView>(itemView);
        }

        @Override
        public boolean onBitmapAvailable(ImageView imageView, Bitmap bitmap) {
            imageView.setImageBitmap(bitmap);
            CoverItemView itemView = itemViewRef.get();
            if (itemView != null) {
                itemView.isDefaultImage = false;
                if (itemView.onCoverImageChangedListener != null) {
                    itemView.onCoverImageChangedListener.onCoverImageChanged(itemView, false);
                }
            }
            return false;
        }
    }
}
