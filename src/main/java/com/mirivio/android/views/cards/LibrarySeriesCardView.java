/*
 * Library card for a book series that shows the series name and fills its cover container with a
 * tinted crop of the pile's cover. loadCoverBackground tags the container with the image cache key
 * and uses a processed bitmap from the cover cache when one exists. Otherwise it shows a grey
 * placeholder and asks the shared image loader for the cover. FillBackgroundCallback crops and
 * tints the loaded bitmap on a background task and applies it only if the container's tag still
 * matches. It caches the result under a key ending in -background, so later binds skip the work.
 */
package com.mirivio.android.views.cards;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.CachingImageLoader;
import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentPile;
import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.Cache;
import com.mirivio.android.screens.home.DefaultCachingImageLoader;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

public class LibrarySeriesCardView extends BaseContentCardView<LibrarySeriesCardViewHolder, ContentPile<Content>> {
    /**
     * One shared loader instance per card; its callbacks compare keys against the container's tag,
     * not against this card.
     */
    private final CachingImageLoader mImageLoader = DefaultCachingImageLoader.getDefaultInstance();

    public LibrarySeriesCardView(Context context) {
        super(context);
    }

    public LibrarySeriesCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibrarySeriesCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void populateCard(LibrarySeriesCardViewHolder viewHolder, ContentPile contentPile, ImageDownloadPriority imageDownloadPriority, Activity activity) {
        super.populateCard(viewHolder, contentPile, imageDownloadPriority, activity);

        if (viewHolder.mCoverContainer != null) {
            loadCoverBackground(viewHolder.mCoverContainer, contentPile);
        }

        if (viewHolder.mSeriesTextView != null) {
            // The cast requires the pile's top content to be a Volume.
            viewHolder.mSeriesTextView.setText(((Volume) contentPile.getTopContent().getContent()).getSeriesName());
        }
    }

    private void loadCoverBackground(View coverContainer, ContentPile contentPile) {
        // The key is derived from the pile's content image id and the cover image type, and it
        // also serves as the container's tag.
        ImageConfig imageConfig = new ImageConfig(contentPile.getContent().getImageId(), getImageType());
        String imageKey = Cache.getImageConfigCacheKey(imageConfig);

        Object tag = coverContainer.getTag();
        // A matching String tag means this container already shows or is loading this image, so
        // rebinding the same pile returns at once; a null or non-String tag falls through to a
        // load.
        if (tag instanceof String) {
            String currentKey = (String) tag;
            if (TextUtils.equals(currentKey, imageKey)) {
                return;
            }
        }

        // The tag is set before any async work, so callbacks still pending for an earlier key on a
        // reused view see a mismatch and are ignored.
        coverContainer.setTag(imageKey);
        // The suffix keeps the processed background separate in the cover cache from any entry
        // stored under the plain image key.
        String backgroundImageKey = imageKey + "-background";
        Bitmap backgroundImage = Cache.getCoverCache().get(backgroundImageKey);
        if (backgroundImage != null) {
            coverContainer.setBackground(new BitmapDrawable(getResources(), backgroundImage));
        } else {
            // The grey placeholder stays until the callback applies the crop; if the load fails,
            // it remains and the tag is cleared.
            coverContainer.setBackgroundColor(getResources().getColor(R.color.grey_E1));
            mImageLoader.getImage(imageKey, new FillBackgroundCallback(coverContainer, backgroundImageKey), ImageDownloadPriority.MEDIUM);
        }
    }

    @Override
    public ImageType getImageType() {
        return ImageType.Cover;
    }

    @Override
    public LibrarySeriesCardViewHolder createViewHolder() {
        return new LibrarySeriesCardViewHolder(this);
    }

    @Override
    protected AnalyticsConstants.Origin getOrigin() {
        return AnalyticsConstants.Origin.NotApplicable;
    }

    @Override
    public String getTrackingScreen() {
        return AnalyticsConstants.AnalyticPageView.ALL_ITEMS_SERIES_TAB.getUrl();
    }

    @Override
    public String getBundleName() {
        return ((Volume) mContentListItem.getContent()).getSeriesName();
    }

    /**
     * A static nested class holds only the view and the target cache key, so it has no implicit
     * reference to the enclosing card.
     */
    private static class FillBackgroundCallback implements CachingImageLoader.Callback {
        private final View mView;
        private final String mBackgroundImageKey;

        FillBackgroundCallback(View view, String backgroundImageKey) {
            mView = view;
            mBackgroundImageKey = backgroundImageKey;
        }

        @Override
        public void onBitmapLoaded(final String key, final Bitmap bitmap) {
            // Skipped when the view has since been tagged with another key, so neither a crop nor
            // a cache entry is made.
            if (key.equals(mView.getTag())) {
                new AsyncResultTask<Bitmap>() {
                    @Override
                    protected Bitmap createResult() {
                        // The crop keeps the bitmap's full width and takes the height that matches
                        // the card's aspect ratio. For a card 300 px wide and 200 px high and a
                        // 600 px wide bitmap, scaleFactor is 0.5 and the height is min(bitmap
                        // height, 400).
                        int seriesViewWidth = mView.getResources().getDimensionPixelSize(R.dimen.library_series_card_view_width);
                        int seriesViewHeight = mView.getResources().getDimensionPixelSize(R.dimen.library_series_card_view_height);
                        int rescaledImageWidth = bitmap.getWidth();
                        float scaleFactor = (float) (seriesViewWidth * 1. / rescaledImageWidth);
                        int rescaledImageHeight = Math.min(bitmap.getHeight(), (int) (seriesViewHeight / scaleFactor));
                        // Cropping starts from a copy of the loaded bitmap, so drawing on the
                        // result leaves the loader's bitmap untouched.
                        Bitmap croppedImage = Bitmap.createBitmap(bitmap.copy(bitmap.getConfig(), true), 0, 0, rescaledImageWidth, rescaledImageHeight);
                        Canvas canvas = new Canvas(croppedImage);
                        // Paints the seventy_percent_alpha colour over the whole crop, tinting the
                        // cover behind the card's content.
                        canvas.drawColor(mView.getResources().getColor(R.color.seventy_percent_alpha));
                        return croppedImage;
                    }

                    @Override
                    protected void onPostExecute(Bitmap croppedImage) {
                        // Checked again on completion because the view may have been rebound while
                        // the crop ran; the crop is cached either way.
                        if (key.equals(mView.getTag())) {
                            mView.setBackground(new BitmapDrawable(mView.getResources(), croppedImage));
                        }
                        Cache.getCoverCache().put(mBackgroundImageKey, croppedImage);
                    }
                }.submit();
            }
        }

        @Override
        public void onLoadFailure(String key) {
            // Clearing the tag keeps the early-return check from matching, so the next
            // populateCard for the same pile retries the load.
            if (key.equals(mView.getTag())) {
                mView.setTag(null);
            }
        }
    }
}
