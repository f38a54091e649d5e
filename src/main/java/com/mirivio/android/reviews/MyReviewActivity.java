/*
 * Shows the signed-in user's own review of a volume, with hooks from AbstractReviewActivity
 * filling it in two stages. onCreate sets the action bar title, records a page view and fills the
 * review view from the inherited review. The header text, blurred background and cover are filled
 * later, in onVolumeLoaded, once the inherited volume is available. Both images load from the
 * volume's image id at TabOrTOC quality and use the loading bitmap to draw a greyscale prism
 * gradient behind the content.
 */
package com.mirivio.android.reviews;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;

import com.garridex.readerlibrary.util.ImageViewFiller;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.itemdetails.ItemDetailReviewView;
import com.mirivio.android.reading.BookInfoFormatHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.EllipsisTextView;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

public class MyReviewActivity extends AbstractReviewActivity {

    @Bind(R.id.review_title_text)
    TextView title;
    @Bind(R.id.review_series_text)
    EllipsisTextView series;
    @Bind(R.id.review_author_text)
    TextView author;
    @Bind(R.id.review_background_cover)
    ImageView backgroundPrismImage;
    @Bind(R.id.review_focused_cover)
    ImageView bookCover;
    @Bind(R.id.review_container)
    ItemDetailReviewView reviewView;

    @Override
    protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.my_review_title);
        // A page view is recorded only when savedInstanceState is null, so recreating the activity
        // does not count the visit twice.
        trackPageView(savedInstanceState);
        fillReviewView();
    }


    private void fillReviewView() {
        // The review is shown in FB_SHARE mode with no divider and green stars, set before init so
        // that init renders with these settings.
        reviewView.setShowDivider(false);
        reviewView.setFilledStar(R.drawable.small_star_green);
        reviewView.setViewMode(ItemDetailReviewView.ViewMode.FB_SHARE);
        reviewView.init(review);
    }

    private void fillHeader(){
        BookInfoFormatHelper.INSTANCE.fillTitleText(volume, title);
        BookInfoFormatHelper.INSTANCE.fillSeriesText(volume, series, this);
        BookInfoFormatHelper.INSTANCE.fillAuthorText(volume, author, this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.review_my_review;
    }

    @Override
    protected boolean enableFacebookFunctionality() {
        return true;
    }

    @Override
    protected void onVolumeLoaded() {
        fillHeader();
        fillBackground();
        // Header and background always run, but the cover step checks for a view, so a layout
        // without the focused cover still gets its background.
        fillBookCoverIfNeeded();
    }

    private void fillBackground(){
        ImageConfig backgroundConfig = new ImageConfig(volume.getImageId(), ImageType.TabOrTOC);
        // The greyscale prism drawable is passed as the fallback, and while the real image loads
        // the callback draws the loading bitmap as a prism gradient on the background view.
        ImageHelper.INSTANCE.fillOrFallBackToLowerQuality(backgroundPrismImage, backgroundConfig, new ImageViewFiller.LoadingBitmapCallback() {
            @Override
            public boolean onBitmapAvailable(ImageView imageView, Bitmap loadingBitmap) {
                ImageHelper.INSTANCE.fillWithPrismGradient(backgroundPrismImage, loadingBitmap, R.drawable.prism_greyscale_large, false);
                return false;
            }
        }, R.drawable.prism_greyscale_large);
    }

    private void fillBookCoverIfNeeded() {
        // Returns early when bookCover was not bound.
        if(bookCover == null) {
            return;
        }

        // Same image id and quality as the background, but no fallback drawable is passed here.
        ImageHelper.INSTANCE.fillOrFallBackToLowerQuality(bookCover, new ImageConfig(volume.getImageId(), ImageType.TabOrTOC), new ImageViewFiller.LoadingBitmapCallback() {
            @Override
            public boolean onBitmapAvailable(ImageView imageView, Bitmap loadingBitmap) {
                ImageHelper.INSTANCE.fillWithPrismGradient(backgroundPrismImage, loadingBitmap, R.drawable.prism_greyscale_large, false);
                return true;
            }
        } );
    }

    private void trackPageView(Bundle bundle) {
        // A null bundle means a first launch rather than a restore from saved state.
        if(bundle == null) {
            Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.RATE_REVIEW_MY_REVIEW);
        }
    }
}
