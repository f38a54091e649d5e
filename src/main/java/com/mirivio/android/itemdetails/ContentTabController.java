/*
 * Builds and runs the details tab of an item page. It inflates the tab layout and binds its views
 * with ButterKnife. Once onContentLoaded hands it a content holder, it fills the header,
 * description, ratings, reviews, related reads, previous magazine issues, reading stats and the
 * preview entry. Slow lookups run in background tasks or RxJava chains whose results are applied
 * on the UI thread, and the two static loaders hold the controller only through weak references. A
 * broadcast receiver, a download status listener and a library sync subscription refresh parts of
 * the tab as state changes, and onDestroyActivity removes all three. After the first layout pass,
 * AnimationController and ScrollTouchListener turn drags and taps on the scroll view into a cover
 * header that resizes and fades between a collapsed and an expanded height.
 */
package com.mirivio.android.itemdetails;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.DownloadListenerManager;
import com.garridex.readerlibrary.util.DownloadStatusListener;
import com.garridex.readerlibrary.util.ImageViewFiller;
import com.garridex.readerlibrary.view.SimpleRatingBar;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.ContentOrigin;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.ContentViewClickListener;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.RelatedReading;
import com.mirivio.android.content.Review;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.download.DownloadType;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.itemdetails.bannerscontroller.BannersController;
import com.mirivio.android.itemdetails.buttonscontroller.ButtonBarController;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.MagazineBackIssueProvider;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.RatingProvider;
import com.mirivio.android.providers.RelatedReadingProvider;
import com.mirivio.android.providers.ReviewsProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.enums.ReviewSort;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.providers.api.onestore.sync.components.updates.SubscriptionHoldingEvent;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.reading.BookInfoFormatHelper;
import com.mirivio.android.reading.epub3.ImageViewer;
import com.mirivio.android.readinglife.statsengine.StatsProvider;
import com.mirivio.android.relatedreading.RelatedReadsActivity;
import com.mirivio.android.reviews.ReviewHelper;
import com.mirivio.android.reviews.ReviewsList;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.HorizontalContentListController;
import com.mirivio.android.ui.RatingBarWithFeedback;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.ReaderDateUtil;
import com.mirivio.android.util.RxHelper;
import com.mirivio.android.util.StringUtil;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;

/**
 * mContent stays null until onContentLoaded runs. Every setup method, the receiver and the
 * listeners read it, so that call must come before anything that depends on content.
 */
class ContentTabController {

    /**
     * Read once at construction. handleOrientation uses it to decide whether two review cards sit
     * side by side.
     */
    private final boolean isTabletDevice;

    /**
     * Inflated only before Lollipop, in the constructor.
     */
    @Bind(R.id.tab_strip_shadow)
    ViewStub mTabStripShadow;
    /**
     * The large cover whose height and alpha AnimationController changes in step with
     * mHeaderContainer. A click on it opens the full-screen viewer only while the header is
     * expanded.
     */
    @Bind(R.id.content_background_cover_focused)
    ImageView mCoverFocused;
    @Bind(R.id.content_background_cover)
    ImageView mBackgroundCover;
    @Bind(R.id.preview_now_container)
    ViewGroup mPreviewNowContainer;
    /**
     * Shows progress and time remaining for downloaded books. For magazines it holds the issue
     * number and the magazine text in the same two text views.
     */
    @Bind(R.id.reading_stats_container)
    ViewGroup mReadingStatsContainer;
    /**
     * Collapsed-header copy of the magazine metadata. It fades in as the focused cover fades out.
     */
    @Bind(R.id.magazine_metadata_container_collapsed)
    View mMagazineMetadataContainerCollapsed;
    @Bind(R.id.item_details_my_rating_bar)
    RatingBarWithFeedback mMyRatingBar;
    @Bind(R.id.item_details_my_rating_container)
    View mMyRatingContainer;
    @Bind(R.id.item_details_my_rating_rated_indicator)
    View mMyRatingRatedIndicator;
    @Bind(R.id.item_details_my_rating_title)
    View mMyRatingBarTitle;
    @Bind(R.id.item_details_header_title_text)
    TextView mTitleTextView;
    @Bind(R.id.item_details_header_author_text)
    TextView mAuthorTextView;
    @Bind(R.id.item_details_header_series_text)
    TextView mSeriesTextView;
    @Bind(R.id.item_details_header_background)
    View mHeaderBackground;
    @Bind(R.id.item_details_header_container)
    View mHeaderContainer;
    @Bind(R.id.item_details_header_rating_bar)
    SimpleRatingBar mHeaderRatingBar;
    @Bind(R.id.item_details_header_num_ratings)
    TextView mNumRatings;
    @Bind(R.id.item_details_description_text)
    TextView mDescriptionTextView;
    @Bind(R.id.item_details_related_reads_loading_spinner)
    View mRelatedReadsLoadingSpinner;
    @Bind(R.id.item_details_related_reads_empty_state)
    View mRelatedReadsEmptyState;
    @Bind(R.id.item_details_related_reads)
    ViewGroup mRelatedReadsContainer;
    @Bind(R.id.item_details_related_reads_button)
    TextView mRelatedReadsMoreButton;
    @Bind(R.id.item_details_related_reads_section)
    View mRelatedReadsSection;
    /**
     * Inflated at most once, in handleSectionsVisibility, into mPrevIssuesSectionHolder.
     */
    @Bind(R.id.item_details_previous_mag_issues_section)
    ViewStub mPrevMagIssuesStub;
    @Bind(R.id.item_details_read_all_reviews_button)
    TextView mReadAllReviewsButton;
    /**
     * The scroll view whose touches ScrollTouchListener intercepts. Its scrollY decides whether a
     * drag resizes the header or scrolls the content.
     */
    @Bind(R.id.item_details_info_tab_nested_scroll)
    ScrollView mScrollView;
    @Bind(R.id.item_details_read_more_button)
    View mReadMoreButton;
    @Bind(R.id.item_details_write_review_button)
    TextView mWriteReviewButton;
    @Bind(R.id.item_details_write_review_button2)
    TextView mWriteReviewButton2;
    @Bind(R.id.item_details_reviews_heading_section)
    View mReviewsHeadingSection;
    @Bind(R.id.item_details_reviews_title)
    TextView mReviewsTitle;
    @Bind(R.id.reviews_container)
    LinearLayout mReviewsContainer;
    @Bind(R.id.item_details_common_divider_holder)
    View mCommonDividerHolder;
    @Bind(R.id.reviews_list_empty_state)
    TextView mReviewsListEmptyState;
    @Bind(R.id.item_details_content_container)
    View mContentContainer;

    /**
     * Set when the user changes their rating by hand, and carried across recreation by the
     * instance state methods. When an existing rating loads, this flag decides whether the bar
     * becomes editable again.
     */
    private boolean userRatedContentThisSession;
    /**
     * Kept so a repeat subscribe and onDestroyActivity can end the previous chain.
     */
    private Subscription mSubscriptionStatusSubscription;
    /**
     * Replaced on each setupReadingStats call after the old chain is unsubscribed, so an older
     * result cannot overwrite a newer one.
     */
    private Subscription mReadingStatsSubscription;
    private ItemDetailReviewView mReviewView1;
    private ItemDetailReviewView mReviewView2;
    /**
     * Null until the first global layout after onContentLoaded, because its bounds depend on
     * measured heights. Code outside that layout callback checks for null before using it.
     */
    private AnimationController mAnimationController;
    /**
     * Read inside the layout callback of prepareAnimation. setShouldPlayAnimationOnOpen therefore
     * only matters if it is called before that first layout pass.
     */
    private boolean mShouldPlayAnimationOnOpen = true;
    /**
     * Registered in setupDownloadListener and removed in unsubscribeFromDownloadStatusChanges.
     * Setup removes the old listener first, so one is registered at a time.
     */
    private DownloadStatusListener mDownloadListener;

    /**
     * Static, with a weak reference, so a pending review sync does not keep the controller and its
     * views reachable. volumeId is captured up front so the background step never touches the
     * controller.
     */
    private static class ReviewsLoader extends AsyncResultTask<ReviewsList> {

        private final String volumeId;
        private final WeakReference<ContentTabController> controllerRef;

        private ReviewsLoader(String volumeId, ContentTabController controller) {
            this.volumeId = volumeId;
            this.controllerRef = new WeakReference<>(controller);
        }

        @Override
        protected ReviewsList createResult() {
            // Refreshes the user's own review for this volume first, then asks for up to 100 of
            // the most recent reviews. If the sync returns null, the locally saved copy with the
            // same sort and limit is used instead.
            ReviewsProvider.getInstance().updateUserReviewForVolume(volumeId);
            ReviewsList reviewsList = ReviewsProvider.getInstance().syncReviewsForVolume(volumeId, 100, ReviewSort.MOST_RECENT);
            if (reviewsList == null) {
                reviewsList =  ReviewsProvider.getInstance().getSavedReviewsForVolume(volumeId, ReviewSort.MOST_RECENT, 100);
            }
            return reviewsList;
        }

        @Override
        protected void onPostExecute(ReviewsList reviewsList) {
            List<Review> reviews = reviewsList.getReviews();
            final ContentTabController contentTabController = this.controllerRef.get();
            if (contentTabController != null) {
                // Header rating, review count title, review cards and rating count are refreshed
                // together. The rating comes from the content and the count comes from this
                // result.
                contentTabController.mHeaderRatingBar.setRating(contentTabController.mContent.getContent().getRating());
                contentTabController.setupReviewsTitle(reviews);
                contentTabController.setupReviews(reviews);
                contentTabController.setupNumRatings(reviewsList.getNumRatings());
            }
        }
    }

    /**
     * Static and weakly referenced, like ReviewsLoader. shouldShowMoreButton is written in
     * createResult and read in onPostExecute.
     */
    private static class RelatedReadsLoader extends AsyncResultTask<List<Content>> {

        private boolean shouldShowMoreButton;
        private final WeakReference<ContentTabController> controllerRef;

        private RelatedReadsLoader(ContentTabController controller) {
            this.controllerRef = new WeakReference<>(controller);
        }

        @Override
        protected List<Content> createResult() {
            final ContentTabController controller = this.controllerRef.get();
            // If the controller is already gone, nothing is fetched, and onPostExecute returns on
            // its own null check.
            if (controller == null) {
                return null;
            }

            int maxRelatedReadsToShow = controller.mLayout.getResources().getInteger(R.integer.item_details_num_related_reads);
            // One item more than the display limit is requested only to learn whether more exist.
            // The provider call uses the seven-day expiry type.
            List<RelatedReading> relatedReads = RelatedReadingProvider.getInstance()
                .getRelatedReadingItems(controller.mContent.getId(), maxRelatedReadsToShow + 1,
                        RelatedReadingProvider.ExpiryType.TYPE_7_DAYS, true);
            int numRelatedReads = relatedReads.size();
            List<Content> contents = new ArrayList<>(numRelatedReads);
            // Example: with a limit of 6 and 7 results, the loop copies the first 6 and the flag
            // below becomes true, so the more button shows. With 4 results, all 4 are copied and
            // the button stays hidden.
            for (int i = 0; i < numRelatedReads && i < maxRelatedReadsToShow; i++) {
                RelatedReading relatedRead = relatedReads.get(i);
                contents.add(relatedRead.getContent());
            }

            shouldShowMoreButton = numRelatedReads > maxRelatedReadsToShow;
            return contents;
        }

        @Override
        protected void onPostExecute(List<Content> contents) {
            final ContentTabController controller = this.controllerRef.get();
            if (controller == null) {
                return;
            }

            // The spinner is hidden in every case. A null or empty list shows the empty state and
            // leaves the carousel untouched.
            controller.mRelatedReadsLoadingSpinner.setVisibility(View.GONE);
            if (contents == null || contents.isEmpty()) {
                controller.mRelatedReadsEmptyState.setVisibility(View.VISIBLE);
            } else {
                if (shouldShowMoreButton) {
                    controller.mRelatedReadsMoreButton.setVisibility(View.VISIBLE);
                }
                // The more button is only ever made visible here, never hidden again, so its
                // layout default decides the hidden state.
                controller.mRelatedReadsListController.setContents(contents);
                controller.mRelatedReadsEmptyState.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the broadcasts added in registerReceiver and refreshes only what each one affects.
     * Review actions arrive only when reviews are allowed, because only then are they added to the
     * filter.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mirivio.android.tw.ReviewDeletedAction".equals(action) || "com.mirivio.android.tw.ReviewPostedAction".equals(action)) {
                // After a review is posted or deleted, the list is reloaded and the button labels
                // are updated from the stored user review.
                loadReviews();

                final Review userReview = ReviewsProvider.getInstance().getUserReviewForVolume(mContent.getId());
                updateWriteReviewButtons(userReview);
            } else if (UserProvider.LOADED_USER_PROFILE.equals(action) && intent.getBooleanExtra("LOYALTY_TYPE_CHANGED_INTENT_PARAM", false)) {
                // A profile load refreshes banners and buttons only when the intent flags a
                // loyalty type change. Other profile loads are ignored.
                mBannersController.update(mContent.getContent());
                mButtonBarController.updateContent(mContent.getContent());
            } else if (SaxLiveContentProvider.VOLUME_REMOVED_FROM_LIBRARY_ACTION.equals(action)
                    || SaxLiveContentProvider.VOLUME_ARCHIVED_ACTION.equals(action)) {
                // Removing or archiving another volume is ignored. For this volume, stats and
                // preview visibility and the buttons are recomputed.
                if (mContent.getId().equals(intent.getStringExtra("ContentID"))) {
                    updateReadingStatsAndPreviewNowVisibility();
                    mButtonBarController.updateContent(mContent.getContent());
                }
            } else if ("com.mirivio.android.tw.BookAddedToLibrary".equals(action) && (mContent.getId().equals(intent.getStringExtra("ContentID")) || mContent.getId().equals(intent.getStringExtra("ContentID")))) {
                // Adding this volume to the library can make progress eligible, so visibility is
                // recomputed before the stats are loaded.
                updateReadingStatsAndPreviewNowVisibility();
                setupReadingStats();
            } else if ("KOBO_SUBSCRIPTION_STATUS_CHANGED".equals(action)) {
                // A subscription status broadcast gets the same banner and button refresh as a
                // loyalty change.
                mBannersController.update(mContent.getContent());
                mButtonBarController.updateContent(mContent.getContent());
            }
        }
    };
    /**
     * Used as the context for navigation, review writing, the full-screen cover and the rating and
     * carousel click paths.
     */
    private final ItemDetailsActivity mActivity;
    /**
     * Stays null unless handleSectionsVisibility inflates the previous-issues stub.
     * setupPreviousIssues does nothing while it is null.
     */
    private PrevIssuesSectionHolder mPrevIssuesSectionHolder;
    /**
     * Root of the inflated tab. It is returned by getView and watched for the first global layout.
     */
    private final ViewGroup mLayout;
    private final ButtonBarController mButtonBarController;
    private final BannersController mBannersController;


    /**
     * Inner class, so it can read the bound views. Its bounds are computed in field initialisers,
     * so it must be built after layout, once mHeaderContainer has a measured height.
     * imageMinHeight is the larger of the minimum dimension and that measured height, and range is
     * how far the cover travels between collapsed and expanded.
     */
    class AnimationController {
        private final Resources resources = mContentContainer.getContext().getResources();
        private final int imageMaxHeight = resources.getDimensionPixelOffset(
                R.dimen.item_details_header_focused_cover_max_height);
        private final int imageMinHeight = Math.max(
                resources.getDimensionPixelOffset(R.dimen.item_details_header_min_height),
                mHeaderContainer.getHeight());
        private final int range = imageMaxHeight - imageMinHeight;

        private AnimationController() {
        }

        /**
         * changeDelta is in pixels and positive when the finger moves down. Example with
         * illustrative bounds min 200, max 600 (range 400) and a cover at 300: a delta of 100
         * gives height 400 and cover alpha 0.5, so header text alpha is also 0.5. The author and
         * series links stay disabled, because they enable only when alpha drops below 0.1, which
         * is under 240 pixels here.
         */
        private void handleChange(final int changeDelta) {
            final int newCoverHeight = getNewHeight(changeDelta);
            final float newCoverAlpha = (float) (newCoverHeight - imageMinHeight) / range;

            // Cover and header container always get the same height, so the header area grows and
            // shrinks with the cover.
            setHeight(mCoverFocused, newCoverHeight);
            setHeight(mHeaderContainer, newCoverHeight);

            mCoverFocused.setAlpha(newCoverAlpha);
            mReadingStatsContainer.setAlpha(newCoverAlpha);
            // Header text fades opposite to the cover, so the two alphas always add up to 1.
            setHeaderComponentsAlpha(1 - newCoverAlpha);
            mAuthorTextView.setEnabled(newCoverAlpha < 0.1f);
            mSeriesTextView.setEnabled(newCoverAlpha < 0.1f);
        }

        /**
         * Applies one alpha to the six collapsed-header parts. getHeaderComponentsAlphaAnimator
         * animates the same six.
         */
        private void setHeaderComponentsAlpha(float headerAlpha) {
            mTitleTextView.setAlpha(headerAlpha);
            mAuthorTextView.setAlpha(headerAlpha);
            mSeriesTextView.setAlpha(headerAlpha);
            mHeaderRatingBar.setAlpha(headerAlpha);
            mNumRatings.setAlpha(headerAlpha);
            mMagazineMetadataContainerCollapsed.setAlpha(headerAlpha);
        }

        /**
         * Returns false in the two cases where the scroll view should take the drag: moving up
         * while already collapsed, or moving down while the content is scrolled away from the top.
         * Every other drag resizes the header.
         */
        private boolean needsAnimation(int changeDelta) {
            final boolean isScrollDownWhenCollapsed = changeDelta < 0 && mCoverFocused.getHeight() == imageMinHeight;
            final boolean isScrollUpWhenNotInTopmostState = changeDelta > 0 && mScrollView.getScrollY() != 0;
            return !(isScrollDownWhenCollapsed || isScrollUpWhenNotInTopmostState);

        }

        private int getNewHeight(int changeDelta) {
            // Clamped so a drag never pushes the cover outside the bounds. Example: 580 + 50 with
            // max 600 gives 600, and 210 - 30 with min 200 gives 200.
            return clamp(mCoverFocused.getHeight() + changeDelta, imageMinHeight, imageMaxHeight);
        }

        private int clamp(int value, int minValue, int maxValue) {
            return Math.max(minValue, Math.min(value, maxValue));
        }

        private void setHeight(View view, int newHeight) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = newHeight;
            view.setLayoutParams(layoutParams);
        }


        /**
         * True only strictly between the bounds. Heights exactly at min or max count as settled,
         * so a release there does not animate.
         */
        private boolean isMiddleState() {
            return imageMinHeight < mCoverFocused.getHeight() && mCoverFocused.getHeight() < imageMaxHeight;
        }

        /**
         * Uses at-or-above, because the overshoot in animateExpand can briefly pass the maximum.
         */
        private boolean isExpanded() {
            return mCoverFocused.getHeight() >= imageMaxHeight;
        }

        /**
         * Chooses where to settle after a drag stops mid-way, from progress (0 collapsed, 1
         * expanded) and the direction of the last move. Zero counts as upward. Examples: progress
         * 0.5 with delta 20 expands; 0.5 with delta -20 collapses; 0.9 with delta 0 falls through
         * to the last branch and expands; 0.1 with delta 0 collapses at the second branch.
         */
        private void animateFully(int changeDelta) {
            final float currentProgress = (float) (mCoverFocused.getHeight() - imageMinHeight) / range;
            final boolean swipingDown = changeDelta > 0;
            final boolean swipingUp = !swipingDown;
            if (currentProgress > 0.2f && swipingDown) {
                animateExpand(300);
            } else if (currentProgress < 0.8f && swipingUp) {
                animateCollapse(300);
            } else if (currentProgress <= 0.2f) {
                animateCollapse(300);
            } else if (currentProgress >= 0.8f) {
                animateExpand(300);
            }

        }

        /**
         * Animates both heights to the maximum with an overshoot. Over the same duration it fades
         * the cover and stats in and the header text out, all in one set. The author and series
         * links are disabled at the start, not when the animation ends.
         */
        private void animateExpand(int duration) {

            AnimatorSet animatorSet = new AnimatorSet();

            ValueAnimator focusedHeightAnim = getHeightAnimator(mCoverFocused, imageMaxHeight);
            ValueAnimator headerHeightAnim = getHeightAnimator(mHeaderContainer, imageMaxHeight);

            ObjectAnimator focusedAlphaAnim = ObjectAnimator.ofFloat(mCoverFocused, "alpha", 1.0f);
            ObjectAnimator progressInfoAlpaAnim = ObjectAnimator.ofFloat(mReadingStatsContainer, "alpha", 1.0f);
            Animator headerComponentsAlphaAnim = getHeaderComponentsAlphaAnimator(0.0f);

            focusedHeightAnim.setDuration(duration);
            headerHeightAnim.setDuration(duration);
            focusedAlphaAnim.setDuration(duration);
            progressInfoAlpaAnim.setDuration(duration);
            headerComponentsAlphaAnim.setDuration(duration);

            focusedHeightAnim.setInterpolator(new OvershootInterpolator(3));
            headerHeightAnim.setInterpolator(new OvershootInterpolator(3));

            animatorSet.playTogether(focusedHeightAnim, headerHeightAnim, focusedAlphaAnim, headerComponentsAlphaAnim, progressInfoAlpaAnim);
            animatorSet.start();
            mAuthorTextView.setEnabled(false);
            mSeriesTextView.setEnabled(false);
        }


        /**
         * Mirror of animateExpand toward the minimum. Heights ease without overshoot, and the
         * author and series links are re-enabled immediately.
         */
        private void animateCollapse(int duration) {
            AnimatorSet animatorSet = new AnimatorSet();

            ValueAnimator focusedHeightAnim = getHeightAnimator(mCoverFocused, imageMinHeight);
            ValueAnimator headerHeightAnim = getHeightAnimator(mHeaderContainer, imageMinHeight);

            ObjectAnimator focusedAlphaAnim = ObjectAnimator.ofFloat(mCoverFocused, "alpha", 0.0f);
            ObjectAnimator progressInfoAlpaAnim = ObjectAnimator.ofFloat(mReadingStatsContainer, "alpha", 0.0f);
            Animator headerComponentsAlphaAnim = getHeaderComponentsAlphaAnimator(1.0f);

            focusedHeightAnim.setDuration(duration);
            headerHeightAnim.setDuration(duration);
            focusedAlphaAnim.setDuration(duration);
            progressInfoAlpaAnim.setDuration(duration);
            headerComponentsAlphaAnim.setDuration(duration);

            focusedHeightAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            headerHeightAnim.setInterpolator(new AccelerateDecelerateInterpolator());

            animatorSet.playTogether(focusedHeightAnim, headerHeightAnim, focusedAlphaAnim, headerComponentsAlphaAnim, progressInfoAlpaAnim);
            animatorSet.start();
            mAuthorTextView.setEnabled(true);
            mSeriesTextView.setEnabled(true);

        }


        /**
         * Runs from the view's current height to the target and writes each frame into the layout
         * params through setHeight, because View has no height property an ObjectAnimator could
         * set.
         */
        private ValueAnimator getHeightAnimator(final View targetView, int targetHeight) {
            ValueAnimator animator = ValueAnimator.ofInt(targetView.getHeight(), targetHeight);
            animator.addUpdateListener(animation -> {
                int currentValue = (Integer) animation.getAnimatedValue();
                setHeight(targetView, currentValue);
            });
            return animator;

        }

        /**
         * Groups the six header-part alpha animators into one set, so the caller can give all of
         * them one duration.
         */
        private Animator getHeaderComponentsAlphaAnimator(float targetAlpha) {
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator titleAlphaAnim = ObjectAnimator.ofFloat(mTitleTextView, "alpha", targetAlpha);
            ObjectAnimator authorAlphaAnim = ObjectAnimator.ofFloat(mAuthorTextView, "alpha", targetAlpha);
            ObjectAnimator seriesAlphaAnim = ObjectAnimator.ofFloat(mSeriesTextView, "alpha", targetAlpha);
            ObjectAnimator ratingBarAlphaAnim = ObjectAnimator.ofFloat(mHeaderRatingBar, "alpha", targetAlpha);
            ObjectAnimator numRatingsBarAlphaAnim = ObjectAnimator.ofFloat(mNumRatings, "alpha", targetAlpha);
            ObjectAnimator magazineMetadataContainerCollapsedAlphaAnim = ObjectAnimator.ofFloat(mMagazineMetadataContainerCollapsed, "alpha", targetAlpha);

            animatorSet.playTogether(titleAlphaAnim, authorAlphaAnim, seriesAlphaAnim, ratingBarAlphaAnim, numRatingsBarAlphaAnim, magazineMetadataContainerCollapsedAlphaAnim);

            return animatorSet;
        }


        /**
         * Jumps without animation. A delta of 5000 pixels clamps to the lower bound for any range
         * below that, and handleChange sets height and alpha at once.
         */
        private void switchToCollapsedState() {
            handleChange(-5000);
        }

        /**
         * Same jump toward the maximum. prepareAnimation uses it to show the expanded state before
         * the delayed collapse.
         */
        private void switchToExpandedState() {
            handleChange(5000);
        }

    }

    /**
     * Installed on the scroll view in prepareAnimation. Returning true consumes the event, so the
     * scroll view does not scroll while the header is resizing.
     */
    private class ScrollTouchListener implements View.OnTouchListener {

        /**
         * -1 means no gesture is being tracked. A move that arrives without a recorded down starts
         * from its own position.
         */
        private int startTouchY = -1;
        /**
         * Distance since the last applied move, not since the down event, because startTouchY
         * advances after each handled move. On release it gives the direction of the final move.
         */
        private int changeDelta;
        /**
         * Whether the previous move resized the header. Used to damp the first resizing move after
         * a stretch of scrolling.
         */
        private boolean previousNeedsAnimation;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean needsAnimation = false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startTouchY = (int) event.getY();
                    changeDelta = 0;
                    break;
                case MotionEvent.ACTION_UP:
                    startTouchY = -1;
                    // A release mid-way always settles fully. A release with no movement since the
                    // down is treated as a tap.
                    if (mAnimationController.isMiddleState()) {
                        mAnimationController.animateFully(changeDelta);
                        needsAnimation = true;
                    } else if (changeDelta == 0) {
                        // a tap on the cover area collapses or expands it
                        float touchY = event.getY() + mScrollView.getScrollY();
                        // touchY is in content coordinates. Example: y 150 with scrollY 100 gives
                        // 250. An expanded header collapses if the tap is above its max height,
                        // and a collapsed one expands if the tap is above its min height; both
                        // take 700 ms.
                        if (mAnimationController.isExpanded()) {
                            if (touchY < mAnimationController.imageMaxHeight) {
                                mAnimationController.animateCollapse(700);
                                needsAnimation = true;
                            }
                        } else if (touchY < mAnimationController.imageMinHeight) {
                            mAnimationController.animateExpand(700);
                            needsAnimation = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    startTouchY = -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int currentTouchY = (int) event.getY();
                    if (startTouchY < 0) {
                        startTouchY = currentTouchY;
                    }
                    // Change is measured from the last rebased start, so each handled move applies
                    // only its own step.
                    changeDelta = currentTouchY - startTouchY;
                    needsAnimation = mAnimationController.needsAnimation(changeDelta);
                    if (needsAnimation) {
                        // On the first resizing move after a non-resizing one, the delta is forced
                        // to 1. This stops the header from jumping by the distance the finger
                        // travelled while the scroll view had the gesture.
                        if (!previousNeedsAnimation) {
                            changeDelta = 1;
                        }
                        mAnimationController.handleChange(changeDelta);
                        // Rebase so the next move's delta is incremental.
                        startTouchY = currentTouchY;
                    } else if (mScrollView.getScrollY() == 0) {
                        // When the drag goes to the scroll view at the top, its gesture is
                        // restarted at startTouchY. startTouchY is not advanced on this path.
                        resetScroll(event);
                    }
                    previousNeedsAnimation = needsAnimation;
                    break;
            }

            return needsAnimation;
        }

        /**
         * Hands the scroll view a copy of the event, turned into a down at x 0 and the stored
         * start y, so the scroll view's own drag tracking begins at that point and not at an older
         * position.
         */
        private void resetScroll(MotionEvent event) {
            MotionEvent eventWithZeroScroll = MotionEvent.obtain(event);
            eventWithZeroScroll.setAction(MotionEvent.ACTION_DOWN);
            eventWithZeroScroll.setLocation(0, startTouchY);
            mScrollView.onTouchEvent(eventWithZeroScroll);
        }

    }

    /**
     * Sends the user's saved ratings through RatingProvider on a background task. sendRating
     * submits it.
     */
    private static class RatingSender extends StatelessAsyncTask {
        @Override
        protected void doTask() {
            RatingProvider.getInstance().sendRatingsForUser();
        }
    }

    /**
     * Created only by setupRelatedReads and setupPreviousIssues. Both stay null when those
     * sections are skipped.
     */
    private HorizontalContentListController mRelatedReadsListController;
    private HorizontalContentListController mPrevIssuesListController;

    @OnClick(R.id.item_details_related_reads_button)
    void onSeeMoreClicked() {
        Intent intent = new Intent(mRelatedReadsMoreButton.getContext(), RelatedReadsActivity.class);
        intent.putExtra("ContentID", mContent.getId());
        intent.putExtra("Title", mRelatedReadsContainer.getContext().getResources().getString(R.string.related_reads));
        mRelatedReadsMoreButton.getContext().startActivity(intent);
    }

    /**
     * Assigned in onContentLoaded and read by almost every method and callback.
     */
    private ContentHolderInterface<? extends Content> mContent;

    /**
     * Inflates with attachToRoot false, so getView returns a tree the caller must place itself.
     * ButterKnife.bind must run before the button bar and banner controllers are made and before
     * any bound field is read.
     */
    ContentTabController(ItemDetailsActivity activity, String itemId, ViewGroup parent) {
        mActivity = activity;
        final Context context = parent.getContext();
        isTabletDevice = DeviceUtil.isTabletDevice();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayout = (ViewGroup) inflater.inflate(R.layout.item_details_info_tab, parent, false);
        ButterKnife.bind(this, mLayout);

        mButtonBarController = new ButtonBarController(activity, itemId, mLayout);
        mBannersController = new BannersController(activity, mLayout);

        // On wide landscape screens, a window wider than the fixed dimension narrows the content
        // column to that width and leaves the layout background as it is. Every other case paints
        // the whole layout white.
        if (DeviceFactory.INSTANCE.isSmallestWidth600dp(context) && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int windowWidth = DeviceFactory.INSTANCE.getWindowWidth();
            final int fixedLayoutWidth = context.getResources().getDimensionPixelSize(R.dimen.item_details_details_tab_content_width);

            if (windowWidth > fixedLayoutWidth) {
                mContentContainer.getLayoutParams().width = fixedLayoutWidth;
            } else {
                mLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        } else {
            mLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        // The shadow stub is inflated and shown only on platforms before Lollipop.
        if (!DeviceFactory.INSTANCE.isLollipopOrLater()) {
            View shadow = mTabStripShadow.inflate();
            shadow.setVisibility(View.VISIBLE);
        }
    }

    public View getView() {
        return mLayout;
    }


    /**
     * Order matters here. prepareAnimation registers its layout callback before views change size.
     * handleSectionsVisibility inflates the previous-issues stub before setupPreviousIssues checks
     * for it. The receiver and the listeners are registered only after mContent is set, since they
     * read it.
     */
    void onContentLoaded(ContentHolderInterface<Content> contentHolder) {
        mContent = contentHolder;
        prepareAnimation();

        handleSectionsVisibility();
        loadReviews();
        fillBackground();
        fillBookCover();
        setTitleText();
        mHeaderRatingBar.setRating(contentHolder.getContent().getRating());
        setupNumRatings(contentHolder.getContent().getNumRatings());
        setAuthorText();
        setSeriesText();
        setupDescription();
        setupWriteReviewButtons();
        setupMyRatingBar();
        registerReceiver();
        mButtonBarController.updateContent(contentHolder);
        mBannersController.update(contentHolder);
        setupRelatedReads();
        setupPreviousIssues();
        setupReadingStats();
        setupMagazineMetadata();
        setupPreviewNow();
        setupDownloadListener();
    }

    /**
     * Any listener from an earlier call is removed first. A completed download of this volume
     * re-runs section visibility and stats, because progress needs a complete download.
     */
    private void setupDownloadListener() {
        unsubscribeFromDownloadStatusChanges();
        mDownloadListener = new DownloadStatusListener() {
            @Override
            public void onStatusChanged(String volumeID, DownloadStatus status, DownloadProgress progress) {
                if (volumeID.equals(mContent.getId()) && status == DownloadStatus.COMPLETE) {
                    handleSectionsVisibility();
                    setupReadingStats();
                }
            }

            @Override
            public void onOpenableChanged(String volumeID, boolean isOpenable) {
                // no-op
            }
        };
        DownloadListenerManager.getInstance().addDownloadStatusListener(mDownloadListener);
    }

    private void setupPreviewNow() {
        // The click reads mContent at click time, so it follows the latest loaded content.
        mPreviewNowContainer.setOnClickListener(view -> BookHelper.loadInstantPreview(mActivity, mContent.getId()));
    }

    /**
     * Runs only while shouldShowProgressText holds. Progress comes from LibraryItem, or is 0 for
     * other holders; it and the remaining time are computed off the UI thread and applied on it.
     * Example: progress 0.457 becomes 45 after multiplying and casting. A null time text hides the
     * time view and its divider.
     */
    private void setupReadingStats() {
        if (shouldShowProgressText()) {
            final TextView progressView = ButterKnife.findById(mReadingStatsContainer, R.id.progress_text);
            final TextView timeRemainingTextView = ButterKnife.findById(mReadingStatsContainer, R.id.time_remaining_text);
            final View divider = ButterKnife.findById(mReadingStatsContainer, R.id.divider);

            RxHelper.unsubscribe(mReadingStatsSubscription);
            mReadingStatsSubscription = Observable.fromCallable(() ->
                mContent instanceof LibraryItem ? ((LibraryItem) mContent).getProgress() : 0d
            ).map(progress -> {
                    String contentId = mContent.getId();
                    ContentType contentType = mContent.getContent().getType();
                    int hoursToGo = StatsProvider.instance().getReadingTimeRemainingInHours(contentId, contentType, progress);
                    int daysToGo = StatsProvider.instance().getReadingTimeRemainingInDays(contentId, contentType, progress);
                    String timeRemainingText = ReaderDateUtil.INSTANCE.getTimeRemainingText(hoursToGo, daysToGo, true);
                    return Pair.create(progress, timeRemainingText);
            }).compose(RxHelper.getAsyncToUiTransformer())
                .subscribe(pair -> {
                    if (pair.second == null) {
                        timeRemainingTextView.setVisibility(View.GONE);
                        divider.setVisibility(View.GONE);
                    } else {
                        timeRemainingTextView.setText(pair.second);
                    }
                    progressView.setText(progressView.getResources().getString(R.string.progress_read_caps, (int)(pair.first * 100)));
            }, RxHelper.errorAction(ContentTabController.class.getSimpleName(), "Error calculating content progress"));
        }

    }

    /**
     * For magazines only. Reuses the stats container's progress and time text views, plus their
     * collapsed copies, to show the issue number and the value of magazine.getTitle(). When that
     * text is empty, only the dividers are hidden.
     */
    private void setupMagazineMetadata() {
        if (mContent.getContent().getType() == ContentType.Magazine) {
            final Magazine magazine = (Magazine) mContent.getContent();

            final TextView issueNumTextView = ButterKnife.findById(mReadingStatsContainer, R.id.progress_text);
            final View divider = ButterKnife.findById(mReadingStatsContainer, R.id.divider);
            setIssueNumber(issueNumTextView, magazine.getIssueNumber(), divider);

            final TextView collapsedIssueNumTextView = ButterKnife.findById(mMagazineMetadataContainerCollapsed, R.id.magazine_issue_number_collapsed);
            final View magazineDivider = ButterKnife.findById(mMagazineMetadataContainerCollapsed, R.id.magazine_divider_collapsed);
            setIssueNumber(collapsedIssueNumTextView,  magazine.getIssueNumber(), magazineDivider);

            final String publicationDate = magazine.getTitle();
            if (!TextUtils.isEmpty(publicationDate)) {
                final TextView publicationDateTextView = ButterKnife.findById(mReadingStatsContainer, R.id.time_remaining_text);
                publicationDateTextView.setText(publicationDate);
                final TextView collapsedPublicationDateTextView = ButterKnife.findById(mMagazineMetadataContainerCollapsed,R.id.magazine_publication_date_collapsed);
                collapsedPublicationDateTextView.setText(publicationDate);
            } else {
                divider.setVisibility(View.GONE);
                magazineDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Issue numbers 0 and up are formatted. A negative number hides the text view and its divider.
     */
    private void setIssueNumber(TextView issueNumTextView, int issueNumber, View divider) {
        if (issueNumber >= 0) {
            issueNumTextView.setText(issueNumTextView.getResources().getString(R.string.issue_number_x, issueNumber));
        } else {
            issueNumTextView.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    /**
     * Shared factory for both carousels. A click opens the new-user information page for anonymous
     * users and the store information page otherwise, both tagged with the library detail page URL
     * and the given origin. Width is the window width minus side padding on both sides; for
     * example 1080 - 2 × 48 = 984.
     */
    private HorizontalContentListController setupCarousel(final ViewGroup container, final AnalyticsConstants.Origin origin) {
        HorizontalContentListController controller = new HorizontalContentListController(container) {
            @Override
            protected ContentViewClickListener createContentClickListener(Content content) {
                return new ContentViewClickListener(content) {
                    @Override
                    public void onContentViewClicked(Content content, View view) {
                        if (UserProvider.getInstance().isAnonymousUser()) {
                            NavigationHelper.INSTANCE.goToInformationPageForNewFTE(mActivity, content.getId(), content.getType(),
                                         AnalyticsConstants.AnalyticPageView.LIBRARY_DETAIL.getUrl(), origin);
                        } else {
                            NavigationHelper.INSTANCE.goToStoreInformationPage(mActivity, content, content.getId(), -1,
                                    AnalyticsConstants.AnalyticPageView.LIBRARY_DETAIL.getUrl(), origin);
                        }
                    }
                };
            }

            @Override
            protected int getContainerWidth() {
                return DeviceFactory.INSTANCE.getWindowWidth() - container.getResources().getDimensionPixelSize(R.dimen.item_details_side_padding) * 2;
            }
        };
        controller.setMaxCoverWidth(container.getResources().getDimensionPixelSize(R.dimen.item_details_related_reads_max_cover_width));
        return controller;
    }

    private void setupRelatedReads() {
        // Only non-child users with content of this origin get related reads. Otherwise the list
        // controller stays null and no loader starts.
        if (!UserProvider.getInstance().isUserChild()
                && mContent.getContent().getContentOrigin() == ContentOrigin.KOBO) {
            mRelatedReadsListController = setupCarousel(mRelatedReadsContainer, AnalyticsConstants.Origin.RelatedReads);
            new RelatedReadsLoader(this).submit();
        }
    }

    private void setupPreviousIssues() {
        // Runs only when the holder was created. Back issues are fetched by publication id, up to
        // the same integer used for related reads, with the same spinner and empty-state handling.
        if (mPrevIssuesSectionHolder != null) {
            mPrevIssuesListController = setupCarousel(mPrevIssuesSectionHolder.mPrevMagIssuesCarousel,
                    AnalyticsConstants.Origin.PreviousIssues);
            new AsyncResultTask<List<Content>>() {
                @Override
                protected List<Content> createResult() {
                    int numPrevIssues = mLayout.getResources().getInteger(R.integer.item_details_num_related_reads);
                    return MagazineBackIssueProvider.getInstance().getBackIssues(
                            ((Magazine) mContent.getContent()).getPublicationID(), numPrevIssues);
                }

                @Override
                protected void onPostExecute(List<Content> contents) {
                    mPrevIssuesSectionHolder.mPrevMagIssuesLoadingSpinner.setVisibility(View.GONE);
                    if (contents == null || contents.isEmpty()) {
                        mPrevIssuesSectionHolder.mPrevMagIssuesEmptyState.setVisibility(View.VISIBLE);
                    } else {
                        mPrevIssuesListController.setContents(contents);
                        mPrevIssuesSectionHolder.mPrevMagIssuesEmptyState.setVisibility(View.GONE);
                    }
                }
            }.submit();
        }
    }

    /**
     * Registered on the background cover's context, which onDestroyActivity uses again to
     * unregister. Review actions are added only when review actions are allowed. This also starts
     * the subscription watch.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UserProvider.LOADED_USER_PROFILE);
        intentFilter.addAction("com.mirivio.android.tw.BookAddedToLibrary");
        intentFilter.addAction(SaxLiveContentProvider.VOLUME_REMOVED_FROM_LIBRARY_ACTION);
        intentFilter.addAction(SaxLiveContentProvider.VOLUME_ARCHIVED_ACTION);
        intentFilter.addAction("KOBO_SUBSCRIPTION_STATUS_CHANGED");

        if (ReviewHelper.INSTANCE.allowReviewAction()) {
            intentFilter.addAction("com.mirivio.android.tw.ReviewPostedAction");
            intentFilter.addAction("com.mirivio.android.tw.ReviewDeletedAction");
        }

        mBackgroundCover.getContext().registerReceiver(mReceiver, intentFilter);
        subscribeToSubscriptionStatusChanges();
    }

    private void subscribeToSubscriptionStatusChanges() {
        // The old subscription is ended first. Only SubscriptionHoldingEvent items from the
        // library sync stream refresh buttons and banners.
        RxHelper.unsubscribe(mSubscriptionStatusSubscription);

        mSubscriptionStatusSubscription = LibrarySyncManager.INSTANCE.doLibrarySyncIfNeeded().filter(
            event -> event instanceof SubscriptionHoldingEvent
        ).subscribe(event -> {
                mButtonBarController.updateContent(mContent.getContent());
                mBannersController.update(mContent.getContent());
        }, RxHelper.errorAction(ContentTabController.class.getSimpleName(), "Error while updating content"));
    }

    /**
     * Hides sections by origin, rateability and child account; this method never re-shows them.
     * The previous-issues stub is inflated once, guarded by the null check. The magazine step
     * comes after the update call because magazines use the stats container for metadata
     * regardless of progress rules.
     */
    private void handleSectionsVisibility() {
        if (mContent.getContent().getContentOrigin() == ContentOrigin.INTERNET_ARCHIVE) {
            mMyRatingContainer.setVisibility(View.GONE);
            mRelatedReadsSection.setVisibility(View.GONE);
        }

        if (mContent.getContent().getContentOrigin() == ContentOrigin.SIDE_LOADED) {
            mRelatedReadsSection.setVisibility(View.GONE);
        }

        if (!mContent.getContent().canBeRated()) {
            mMyRatingContainer.setVisibility(View.GONE);
            mReviewsContainer.setVisibility(View.GONE);
            mReviewsHeadingSection.setVisibility(View.GONE);
            mHeaderRatingBar.setVisibility(View.GONE);
            mNumRatings.setVisibility(View.GONE);
        }

        if (UserProvider.getInstance().isUserChild()) {
            mReviewsContainer.setVisibility(View.GONE);
            mReviewsHeadingSection.setVisibility(View.GONE);
            mRelatedReadsSection.setVisibility(View.GONE);
        }
        if (mContent.getContent().getType() == ContentType.Magazine
                && !UserProvider.getInstance().isUserChild()
                && mContent.getContent().getContentOrigin() == ContentOrigin.KOBO
                && mPrevIssuesSectionHolder == null) {
            mPrevIssuesSectionHolder = new PrevIssuesSectionHolder(mPrevMagIssuesStub.inflate());
        }

        updateReadingStatsAndPreviewNowVisibility();

        if (mContent.getContent().getType() == ContentType.Magazine) {
            mReadingStatsContainer.setVisibility(View.VISIBLE);
            mMagazineMetadataContainerCollapsed.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Progress takes priority over preview, and at most one of the two containers is visible.
     */
    private void updateReadingStatsAndPreviewNowVisibility() {
        if (shouldShowProgressText()) {
            mReadingStatsContainer.setVisibility(View.VISIBLE);
            mPreviewNowContainer.setVisibility(View.GONE);
        } else if (shouldShowPreviewNow()) {
            mPreviewNowContainer.setVisibility(View.VISIBLE);
            mReadingStatsContainer.setVisibility(View.GONE);
        } else {
            mPreviewNowContainer.setVisibility(View.GONE);
            mReadingStatsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * All five conditions must hold. Holders that are not a LibraryItem fail both library checks,
     * so they never show progress.
     */
    private boolean shouldShowProgressText() {
        final boolean isVolume = mContent.getContent().getType() == ContentType.Volume;
        final boolean isNotPreview = mContent instanceof LibraryItem && !((LibraryItem) mContent).isPreview();
        final boolean isNotFinished = mContent instanceof LibraryItem && !((LibraryItem) mContent).getReadingStatus().isFinished();
        final boolean isDownloadComplete = DownloadManager.getInstance().getDownloadStatusForVolume(mContent.getId()) == DownloadStatus.COMPLETE;
        final boolean isNotAnonymousUser = !UserProvider.getInstance().isAnonymousUser();
        return isVolume && isNotPreview && isNotFinished && isDownloadComplete && isNotAnonymousUser;
    }

    /**
     * Preview needs a non-magazine, a signed-in user, a price that is not free, no library or full
     * entitlement, and content the reader can preview instantly.
     */
    private boolean shouldShowPreviewNow() {
        return mContent.getContent().getType() != ContentType.Magazine && !UserProvider.getInstance().isAnonymousUser() &&
                !PriceProvider.getInstance().isFree(mContent.getId()) &&
                !inLibraryOrFull() && EPubUtil.getInstance().supportsInstantPreview(mContent.getContent());
    }

    /**
     * With no entitlement stored, this returns false, which leaves preview possible.
     */
    private boolean inLibraryOrFull() {
        final ReadableEntitlement entitlement = EntitlementsDbProvider.getInstance()
                .getEntitlementByContentId(mContent.getId());
        return entitlement != null && (entitlement.isInLibrary() || entitlement.isFullOrEquivalent());

    }

    private boolean shouldShowWriteReviewButton () {
        return ReviewHelper.INSTANCE.allowReviewAction() && mContent.getContent().canBeRated();
    }

    /**
     * Requires rateable content held in the library as a full LibraryItem, not a preview.
     */
    private boolean shouldShowMyRatingBar () {
        return mContent.getContent().canBeRated()
               && EntitlementsDbProvider.getInstance().isInLibrary(mContent.getId())
               && mContent instanceof LibraryItem && !((LibraryItem)mContent).isPreview();
    }

    /**
     * Phones use a separate rated indicator view and the bar's saved indicator is off; other
     * devices style the indicator inside the bar. The stored rating is loaded in the background
     * while the bar is disabled.
     */
    private void setupMyRatingBar() {
        if (!shouldShowMyRatingBar()) {
            mMyRatingContainer.setVisibility(View.GONE);
            return;
        }

        if (DeviceUtil.isPhoneDevice()) {
            mMyRatingBar.setShowSavedIndicator(false);
            mMyRatingBar.setNewRatedIndicator(mMyRatingRatedIndicator);
        } else {
            mMyRatingBar.setRatedIndicatorTextAppearance(R.style.ItemDetailsMyRatingBarRatedIndicator);
            mMyRatingBar.setDistanceBetweenStarsAndRatedIndicator(mMyRatingBar.getResources()
                    .getDimensionPixelSize(R.dimen.item_details_my_rating_bar_rated_indicator_left_padding));
        }
        mMyRatingBar.setShowRateSuggestion(false);

        new AsyncResultTask<Integer>() {

            @Override
            protected void onPreExecute() {
                mMyRatingBar.setEnabled(false);
            }

            @Override
            protected Integer createResult() {
                return ReviewHelper.INSTANCE.getUserRatingForContent(mContent.getId());
            }

            @Override
            protected void onPostExecute(Integer userRating) {
                // An existing rating above 0 is shown. The bar re-enables only if the user rated
                // during this session; with no rating it is always re-enabled.
                if (userRating > 0) {
                    if (userRatedContentThisSession) {
                        mMyRatingBar.setEnabled(true);
                    }
                    if (DeviceUtil.isPhoneDevice()) {
                        mMyRatingRatedIndicator.setVisibility(View.VISIBLE);
                        mMyRatingBarTitle.setVisibility(View.GONE);
                    }
                    mMyRatingBar.setRating(0, userRating);
                } else {
                    mMyRatingBar.setEnabled(true);
                }
            }
        }.submit();

        // Every rating is accepted. Only changes made by the user set the session flag and save
        // the rating; sending it happens later, in sendRating.
        mMyRatingBar.setListener(new RatingBarWithFeedback.RatingChangeListener() {
            @Override
            public boolean allowRatingChange(int rating) {
                return true;
            }

            @Override
            public void onRatingChanged(int rating, boolean changedByUser) {
                if (changedByUser) {
                    if (DeviceUtil.isPhoneDevice()) {
                        mMyRatingRatedIndicator.setVisibility(View.VISIBLE);
                        mMyRatingBarTitle.setVisibility(View.GONE);
                    }
                    userRatedContentThisSession = true;
                    ReviewHelper.INSTANCE.saveRating(null, rating, mContent.getId(), false);
                }
            }
        });
    }

    /**
     * userReview is looked up once here and captured by the click listener, so both buttons open
     * the editor with that review.
     */
    private void setupWriteReviewButtons() {
        if (shouldShowWriteReviewButton()) {
            final Review userReview = ReviewsProvider.getInstance().getUserReviewForVolume(mContent.getId());
            updateWriteReviewButtons(userReview);

            View.OnClickListener listener = v -> ReviewHelper.INSTANCE.startWriteReview(mActivity, mContent.getId(), userReview, false);
            mWriteReviewButton.setOnClickListener(listener);
            mWriteReviewButton2.setOnClickListener(listener);
        } else {
            mWriteReviewButton.setVisibility(View.GONE);
            mWriteReviewButton2.setVisibility(View.GONE);
        }
    }

    /**
     * A null review leaves the labels as they are.
     */
    private void updateWriteReviewButtons(Review userReview) {
        if (userReview != null) {
            mWriteReviewButton.setText(R.string.my_review_button_text);
            mWriteReviewButton2.setText(R.string.my_review_button_text);
        }
    }

    /**
     * Child users never load reviews, which matches the review sections handleSectionsVisibility
     * hides for them.
     */
    private void loadReviews() {
        if (!UserProvider.getInstance().isUserChild()) {
            String volumeId = mContent.getId();
            new ReviewsLoader(volumeId, this).submit();
        }
    }

    /**
     * Hidden when the content cannot be rated or the count is 0 or less. Example: 12 is formatted
     * into the num_ratings string and shown.
     */
    private void setupNumRatings(int numRatings) {
        if (!mContent.getContent().canBeRated() || numRatings <= 0) {
            mNumRatings.setVisibility(View.GONE);
        } else {
            mNumRatings.setText(mNumRatings.getResources().getString(R.string.num_ratings, numRatings));
            mNumRatings.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows at most two review cards. Two or more cards go through handleOrientation, one card is
     * added directly, and none shows an empty text that depends on whether writing a review is
     * allowed.
     */
    private void setupReviews(List<Review> reviews) {
        mReviewsListEmptyState.setVisibility(View.GONE);
        mReadAllReviewsButton.setVisibility(View.GONE);
        if (reviews.size() > 1) {
            mReviewsContainer.removeAllViews();
            mReviewView1 = new ItemDetailReviewView(mReviewsContainer.getContext());
            mReviewView2 = new ItemDetailReviewView(mReviewsContainer.getContext());
            mReviewView1.init(reviews.get(0));
            mReviewView2.init(reviews.get(1));
            handleOrientation();
            mReviewView1.setTopMargin(R.dimen.item_details_review_star_margin_top);
            mReviewView2.setTopMargin(R.dimen.item_details_review_star_margin_top);
        } else if (reviews.size() == 1) {
            mReviewsContainer.removeAllViews();
            mReviewView1 = new ItemDetailReviewView(mReviewsContainer.getContext());
            mReviewView1.init(reviews.get(0));
            mReviewsContainer.addView(mReviewView1, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mReviewView1.setTopMargin(R.dimen.item_details_review_star_margin_top);
        } else {
            mReviewsContainer.removeAllViews();
            if (!shouldShowWriteReviewButton()) {
                mReviewsListEmptyState.setText(R.string.reviews_list_empty_state_anonymous_text);
            } else {
                mReviewsListEmptyState.setText(R.string.reviews_list_empty_state_text);
            }
            mReviewsListEmptyState.setVisibility(View.VISIBLE);
        }

        // More than two reviews add the read-all button with the full count. For example, 5
        // reviews show two cards and pass 5 to the list page.
        if (reviews.size() > 2) {
            View.OnClickListener allReviewsClickListener = v -> showReviewsPage(mContent.getContent(), reviews.size());
            mReadAllReviewsButton.setVisibility(View.VISIBLE);
            mReadAllReviewsButton.setOnClickListener(allReviewsClickListener);
        }
    }

    /**
     * On tablets in landscape, the two cards sit side by side with equal weight and a padding view
     * between them. They drop their own dividers and the shared divider is shown instead.
     * Otherwise the cards stack vertically.
     */
    private void handleOrientation() {
        if (isTabletDevice && DeviceUtil.isLandscape()) {
            mReviewsContainer.setOrientation(LinearLayout.HORIZONTAL);
            mReviewView1.setShowDivider(false);
            mReviewView2.setShowDivider(false);
            mCommonDividerHolder.setVisibility(View.VISIBLE);
            final LayoutInflater inflater = LayoutInflater.from(mReviewsContainer.getContext());
            View innerPadding = inflater.inflate(R.layout.reviews_container_inner_padding, mReviewsContainer, false);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            mReviewsContainer.addView(mReviewView1, layoutParams);
            mReviewsContainer.addView(innerPadding);
            mReviewsContainer.addView(mReviewView2, layoutParams);
        }  else {
            mReviewsContainer.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mReviewsContainer.addView(mReviewView1, layoutParams);
            mReviewsContainer.addView(mReviewView2, layoutParams);
        }
    }

    /**
     * The count is the size of the loaded list, so it is capped at the 100 the loader requests.
     */
    private void setupReviewsTitle(List<Review> reviews) {
        mReviewsTitle.setText(mReviewsTitle.getContext().getString(
                R.string.reviews_title, reviews.size()));
    }

    /**
     * The intent is built once, and its extras are refilled on each click from the current
     * content.
     */
    private void setupReadMoreButton() {
        final Intent readMoreIntent = new Intent(mReadMoreButton.getContext(), ReadMoreActivity.class);
        mReadMoreButton.setOnClickListener(v -> {
            readMoreIntent.putExtra("Description", mContent.getContent().getDescription());
            readMoreIntent.putExtra("Title", mContent.getContent().getTitle());
            readMoreIntent.putExtra("ContentID", mContent.getId());
            mReadMoreButton.getContext().startActivity(readMoreIntent);
        });
    }

    private void setTitleText() {
        BookInfoFormatHelper.INSTANCE.fillTitleText(mContent.getContent(), mTitleTextView);
    }

    /**
     * A null or whitespace-only description shows a centered placeholder and hides read more.
     * Otherwise the HTML is rendered.
     */
    private void setupDescription() {
        if (mContent.getContent().getDescription() == null
                || TextUtils.isEmpty(mContent.getContent().getDescription().trim())) {
            mReadMoreButton.setVisibility(View.GONE);
            mDescriptionTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            mDescriptionTextView.setText(R.string.no_description);
        } else {
            mDescriptionTextView.setText(StringUtil.INSTANCE.fromHtml(mContent.getContent().getDescription()));
            setupReadMoreButton();
        }
    }

    private void setAuthorText() {
        BookInfoFormatHelper.INSTANCE.fillAuthorText(mContent.getContent(), mAuthorTextView, mActivity);
    }

    private void setSeriesText() {
        BookInfoFormatHelper.INSTANCE.fillSeriesText(mContent.getContent(), mSeriesTextView, mActivity);
    }

    /**
     * Loads the tab-size image, falling back to lower quality. An available bitmap is drawn with
     * the prism gradient, and a failure shows the plain prism drawable.
     */
    private void fillBackground() {
        final ImageConfig imageConfig = new ImageConfig(mContent.getContent().getImageId(), ImageType.TabOrTOC);
        ImageHelper.INSTANCE.fillOrFallBackToLowerQuality(mBackgroundCover, imageConfig, new ImageViewFiller.LoadingBitmapCallback() {
            @Override
            public boolean onBitmapAvailable(ImageView imageView, Bitmap bitmap) {
                ImageHelper.INSTANCE.fillWithPrismGradient(mBackgroundCover, bitmap, R.drawable.prism_greyscale_large, false);
                return false;
            }

            @Override
            public void onLoadFailure() {
                mBackgroundCover.setImageResource(R.drawable.prism_greyscale_large);
            }
        }, R.drawable.prism_greyscale_large);
    }

    /**
     * The click listener is attached only once a cover bitmap arrives. It opens the viewer only
     * when the header is expanded, with a shared-element transition on the cover.
     */
    private void fillBookCover() {
        final ImageConfig imageConfig = new ImageConfig(mContent.getContent().getImageId(), ImageType.Cover);
        ImageHelper.INSTANCE.fillOrFallBackToLowerQuality(mCoverFocused, imageConfig, new ImageViewFiller.LoadingBitmapCallback() {
            @Override
            public boolean onBitmapAvailable(ImageView imageView, Bitmap bitmap) {
                imageView.setOnClickListener(view -> {
                    if (mAnimationController != null && mAnimationController.isExpanded()) {
                        Intent intent = new Intent(mActivity, ImageViewer.class);
                        // Screens of at least 350dp smallest width get the larger image type,
                        // unless the content is sideloaded.
                        final ImageType imageType = DeviceFactory.INSTANCE.isSmallestWidth350dp(mActivity) && !mContent
                                .getContent().isSideloaded() ? ImageType.iPadBookCover : ImageType.Cover;
                        intent.putExtra("INTENT_PARAM_IMAGE_ID", mContent.getContent().getImageId());
                        intent.putExtra("INTENT_PARAM_IMAGE_TYPE", imageType);
                        intent.putExtra("INTENT_PARAM_SCALE_TO_FIT", true);

                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                mActivity, imageView, mActivity.getString(R.string.transition_name_cover_image));
                        // The larger image may need a download, so a dialog check runs first and
                        // the viewer starts in its callback, with the regular cover as
                        // placeholder.
                        if (imageType == ImageType.iPadBookCover) {
                            intent.putExtra("INTENT_PARAM_PLACEHOLDER_IMAGE_TYPE", ImageType.Cover);
                            UIHelper.INSTANCE.show3GDownloadDialogIfNeeded(mActivity, () -> {
                                ActivityCompat.startActivity(mActivity, intent, options.toBundle());
                                Analytics.trackFullScreenCoverOpened(mContent.getId(), imageType);
                                mActivity.disableReloadContentOnStart();
                            }, null, DownloadType.IMAGE);
                        } else {
                            ActivityCompat.startActivity(mActivity, intent, options.toBundle());
                            Analytics.trackFullScreenCoverOpened(mContent.getId(), imageType);
                            mActivity.disableReloadContentOnStart();
                        }
                    }
                });
                return true;
            }
        });
    }

    /**
     * Waits for the first global layout so header heights are measured. The listener removes
     * itself, so the body runs once per call.
     */
    private void prepareAnimation() {
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mAnimationController = new AnimationController();
                mScrollView.setOnTouchListener(new ScrollTouchListener());

                final boolean isMagazine = mContent.getContent().getType() == ContentType.Magazine;
                // Magazines start expanded even without the open animation. With the flag set, the
                // header expands at once and then collapses over 700 ms after a 600 ms delay.
                if (mShouldPlayAnimationOnOpen || isMagazine) {
                    mAnimationController.switchToExpandedState();
                    if (mShouldPlayAnimationOnOpen) {
                        final Runnable collapseAnimationRunnable = () -> mAnimationController.animateCollapse(700);
                        mScrollView.postDelayed(collapseAnimationRunnable, 600);
                    }
                }
                // A click on the header background toggles between collapsed and expanded over 700
                // ms.
                mHeaderBackground.setOnClickListener(view -> {
                    if (mAnimationController.isExpanded()) {
                        mAnimationController.animateCollapse(700);
                    } else {
                        mAnimationController.animateExpand(700);
                    }
                });
            }
        });
    }

    private void showReviewsPage(Content content, int totalResults) {
        Review userReview = ReviewsProvider.getInstance().getUserReviewForVolume(content.getId());

        // Passes a page size of 100, the same as ReviewsLoader, along with the total count and the
        // anonymous flag.
        NavigationHelper.INSTANCE.launchReviewListActivity(mActivity, content.getId(), userReview, totalResults, content.getRating(), 100, UserProvider.getInstance().isAnonymousUser());
    }

    /**
     * Unregisters the receiver and the download listener. Ratings are sent only when the activity
     * is really finishing, not on a configuration change. Both Rx subscriptions are then ended.
     */
    void onDestroyActivity(final boolean isChangingConfigurations) {
        Helper.unregisterBroadcastReceivers(mBackgroundCover.getContext(), mReceiver);
        unsubscribeFromDownloadStatusChanges();

        if (!isChangingConfigurations) {
            sendRating();
        }

        RxHelper.unsubscribe(mSubscriptionStatusSubscription);
        RxHelper.unsubscribe(mReadingStatsSubscription);
    }

    /**
     * Does nothing before setupDownloadListener has run. The field is not cleared, so a later call
     * removes the same listener again.
     */
    private void unsubscribeFromDownloadStatusChanges() {
        if (mDownloadListener != null) {
            DownloadListenerManager.getInstance().removeDownloadStatusListener(mDownloadListener);
        }
    }

    /**
     * Snaps the header to collapsed without animation once the animation controller exists.
     */
    void onStopActivity() {
        mButtonBarController.onStopActivity();
        if (mAnimationController != null) {
            mAnimationController.switchToCollapsedState();
        }
    }

    /**
     * Anonymous users have no ratings to send, so no task is started.
     */
    private void sendRating() {
        if (!UserProvider.getInstance().isAnonymousUser()) {
            new RatingSender().submit();
        }
    }

    /**
     * Saved so the editable state of the rating bar survives recreation.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("USER_RATED_CONTENT_THIS_SESSION_KEY", userRatedContentThisSession);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Defaults to false when the key is absent.
        userRatedContentThisSession = savedInstanceState.getBoolean("USER_RATED_CONTENT_THIS_SESSION_KEY", false);
    }

    /**
     * Only matters before the first layout after onContentLoaded, when prepareAnimation reads it.
     */
    public void setShouldPlayAnimationOnOpen(boolean shouldPlayAnimationOnOpen) {
        mShouldPlayAnimationOnOpen = shouldPlayAnimationOnOpen;
    }

    /**
     * Binds the previous-issues views found inside the inflated stub.
     */
    static class PrevIssuesSectionHolder {

        @Bind(R.id.item_details_previous_mag_issues) ViewGroup mPrevMagIssuesCarousel;
        @Bind(R.id.item_details_previous_mag_issues_loading_spinner) View mPrevMagIssuesLoadingSpinner;
        @Bind(R.id.item_details_previous_mag_issues_empty_state) View mPrevMagIssuesEmptyState;

        PrevIssuesSectionHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
