/*
 * Connects ContentTabController's view fields to views in a layout source through ButterKnife's
 * Finder, and clears them again. bind looks up each view by resource id. Where the field has a
 * narrower type, such as TextView or ViewStub, it casts the view, then assigns it to the target.
 * unbind sets every field that bind assigned back to null. The related-reads button also gets a
 * click listener that calls onSeeMoreClicked on the target, so that method must exist on
 * ContentTabController.
 */
package com.mirivio.android.itemdetails;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.garridex.readerlibrary.view.SimpleRatingBar;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.RatingBarWithFeedback;

/**
 * Declared for T extending ContentTabController, so a subclass can be bound with the same field
 * set.
 */
public class ContentTabController$$ViewBinder<T extends ContentTabController> implements ButterKnife.ViewBinder<T> {
    /**
     * target is final because the click listener created near the end of this method captures it.
     * The lookups run in order, and the first one that fails throws. Fields assigned before that
     * stay set and later fields stay untouched, so a missing view leaves the controller partly
     * bound.
     */
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        // findRequiredView fails when the id is not in source, and the quoted text names the field
        // in the error. castView then fails if the found view is not the field's type, here
        // ViewStub.
        View view = (View) finder.findRequiredView(source, R.id.tab_strip_shadow, "field 'mTabStripShadow'");
        target.mTabStripShadow = (ViewStub) finder.castView(view, R.id.tab_strip_shadow, "field 'mTabStripShadow'");
        // Fields declared as plain View need no castView step; the found view is stored directly.
        view = (View) finder.findRequiredView(source, R.id.item_details_header_background, "field 'mHeaderBackground'");
        target.mHeaderBackground = view;
        // The cast only checks that the view is a ScrollView. The field is then used as a
        // ScrollView, so changing the layout to another scrolling container needs this type
        // changed too.
        view = (View) finder.findRequiredView(source, R.id.item_details_info_tab_nested_scroll, "field 'mScrollView'");
        target.mScrollView = (ScrollView) finder.castView(view, R.id.item_details_info_tab_nested_scroll, "field 'mScrollView'");
        view = (View) finder.findRequiredView(source, R.id.item_details_content_container, "field 'mContentContainer'");
        target.mContentContainer = view;
        view = (View) finder.findRequiredView(source, R.id.item_details_header_container, "field 'mHeaderContainer'");
        target.mHeaderContainer = view;
        view = (View) finder.findRequiredView(source, R.id.content_background_cover, "field 'mBackgroundCover'");
        target.mBackgroundCover = (ImageView) finder.castView(view, R.id.content_background_cover, "field 'mBackgroundCover'");
        view = (View) finder.findRequiredView(source, R.id.content_background_cover_focused, "field 'mCoverFocused'");
        target.mCoverFocused = (ImageView) finder.castView(view, R.id.content_background_cover_focused, "field 'mCoverFocused'");
        // Container fields are typed ViewGroup, so the layout may use any ViewGroup subclass for
        // these ids.
        view = (View) finder.findRequiredView(source, R.id.reading_stats_container, "field 'mReadingStatsContainer'");
        target.mReadingStatsContainer = (ViewGroup) finder.castView(view, R.id.reading_stats_container, "field 'mReadingStatsContainer'");
        view = (View) finder.findRequiredView(source, R.id.preview_now_container, "field 'mPreviewNowContainer'");
        target.mPreviewNowContainer = (ViewGroup) finder.castView(view, R.id.preview_now_container, "field 'mPreviewNowContainer'");
        view = (View) finder.findRequiredView(source, R.id.item_details_header_title_text, "field 'mTitleTextView'");
        target.mTitleTextView = (TextView) finder.castView(view, R.id.item_details_header_title_text, "field 'mTitleTextView'");
        view = (View) finder.findRequiredView(source, R.id.item_details_header_author_text, "field 'mAuthorTextView'");
        target.mAuthorTextView = (TextView) finder.castView(view, R.id.item_details_header_author_text, "field 'mAuthorTextView'");
        view = (View) finder.findRequiredView(source, R.id.item_details_header_series_text, "field 'mSeriesTextView'");
        target.mSeriesTextView = (TextView) finder.castView(view, R.id.item_details_header_series_text, "field 'mSeriesTextView'");
        // The header rating bar comes from an external library type while the personal rating bar
        // further down uses the app's RatingBarWithFeedback. Each cast has to match the widget
        // class used in the layout.
        view = (View) finder.findRequiredView(source, R.id.item_details_header_rating_bar, "field 'mHeaderRatingBar'");
        target.mHeaderRatingBar = (SimpleRatingBar) finder.castView(view, R.id.item_details_header_rating_bar, "field 'mHeaderRatingBar'");
        view = (View) finder.findRequiredView(source, R.id.item_details_header_num_ratings, "field 'mNumRatings'");
        target.mNumRatings = (TextView) finder.castView(view, R.id.item_details_header_num_ratings, "field 'mNumRatings'");
        view = (View) finder.findRequiredView(source, R.id.item_details_description_text, "field 'mDescriptionTextView'");
        target.mDescriptionTextView = (TextView) finder.castView(view, R.id.item_details_description_text, "field 'mDescriptionTextView'");
        view = (View) finder.findRequiredView(source, R.id.item_details_read_more_button, "field 'mReadMoreButton'");
        target.mReadMoreButton = view;
        view = (View) finder.findRequiredView(source, R.id.item_details_reviews_title, "field 'mReviewsTitle'");
        target.mReviewsTitle = (TextView) finder.castView(view, R.id.item_details_reviews_title, "field 'mReviewsTitle'");
        view = (View) finder.findRequiredView(source, R.id.item_details_read_all_reviews_button, "field 'mReadAllReviewsButton'");
        target.mReadAllReviewsButton = (TextView) finder.castView(view, R.id.item_details_read_all_reviews_button, "field 'mReadAllReviewsButton'");
        view = (View) finder.findRequiredView(source, R.id.item_details_write_review_button, "field 'mWriteReviewButton'");
        target.mWriteReviewButton = (TextView) finder.castView(view, R.id.item_details_write_review_button, "field 'mWriteReviewButton'");
        // Two write-review buttons are bound separately, each from its own id, and both must be
        // present.
        view = (View) finder.findRequiredView(source, R.id.item_details_write_review_button2, "field 'mWriteReviewButton2'");
        target.mWriteReviewButton2 = (TextView) finder.castView(view, R.id.item_details_write_review_button2, "field 'mWriteReviewButton2'");
        view = (View) finder.findRequiredView(source, R.id.item_details_reviews_heading_section, "field 'mReviewsHeadingSection'");
        target.mReviewsHeadingSection = view;
        view = (View) finder.findRequiredView(source, R.id.reviews_container, "field 'mReviewsContainer'");
        target.mReviewsContainer = (LinearLayout) finder.castView(view, R.id.reviews_container, "field 'mReviewsContainer'");
        view = (View) finder.findRequiredView(source, R.id.reviews_list_empty_state, "field 'mReviewsListEmptyState'");
        target.mReviewsListEmptyState = (TextView) finder.castView(view, R.id.reviews_list_empty_state, "field 'mReviewsListEmptyState'");
        view = (View) finder.findRequiredView(source, R.id.item_details_my_rating_container, "field 'mMyRatingContainer'");
        target.mMyRatingContainer = view;
        view = (View) finder.findRequiredView(source, R.id.item_details_my_rating_title, "field 'mMyRatingBarTitle'");
        target.mMyRatingBarTitle = view;
        // This is the only optional lookup: if the id is absent, the field is set to null rather
        // than throwing. Code that uses mMyRatingRatedIndicator has to allow for null.
        view = (View) finder.findOptionalView(source, R.id.item_details_my_rating_rated_indicator, null);
        target.mMyRatingRatedIndicator = view;
        view = (View) finder.findRequiredView(source, R.id.item_details_my_rating_bar, "field 'mMyRatingBar'");
        target.mMyRatingBar = (RatingBarWithFeedback) finder.castView(view, R.id.item_details_my_rating_bar, "field 'mMyRatingBar'");
        view = (View) finder.findRequiredView(source, R.id.item_details_common_divider_holder, "field 'mCommonDividerHolder'");
        target.mCommonDividerHolder = view;
        view = (View) finder.findRequiredView(source, R.id.item_details_related_reads, "field 'mRelatedReadsContainer'");
        target.mRelatedReadsContainer = (ViewGroup) finder.castView(view, R.id.item_details_related_reads, "field 'mRelatedReadsContainer'");
        view = (View) finder.findRequiredView(source, R.id.item_details_related_reads_empty_state, "field 'mRelatedReadsEmptyState'");
        target.mRelatedReadsEmptyState = view;
        view = (View) finder.findRequiredView(source, R.id.item_details_related_reads_loading_spinner, "field 'mRelatedReadsLoadingSpinner'");
        target.mRelatedReadsLoadingSpinner = view;
        view = (View) finder.findRequiredView(source, R.id.item_details_related_reads_section, "field 'mRelatedReadsSection'");
        target.mRelatedReadsSection = view;
        // Bound as a ViewStub, so the field holds the stub itself and not any layout that may
        // later replace it.
        view = (View) finder.findRequiredView(source, R.id.item_details_previous_mag_issues_section, "field 'mPrevMagIssuesStub'");
        target.mPrevMagIssuesStub = (ViewStub) finder.castView(view, R.id.item_details_previous_mag_issues_section, "field 'mPrevMagIssuesStub'");
        // The description names both the field and the method because this one view feeds the
        // field and the onSeeMoreClicked binding.
        view = (View) finder.findRequiredView(source, R.id.item_details_related_reads_button, "field 'mRelatedReadsMoreButton' and method 'onSeeMoreClicked'");
        target.mRelatedReadsMoreButton = (TextView) finder.castView(view, R.id.item_details_related_reads_button, "field 'mRelatedReadsMoreButton'");
        // The listener goes on whatever view holds at this point, which is the related-reads
        // button just found. Moving the lookup below would attach it to a different view.
        // DebouncingOnClickListener ignores a click that arrives while an earlier one is still
        // being handled, so a quick double tap calls onSeeMoreClicked only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                // The click arrives through the listener's doClick and the clicked view is
                // dropped, since onSeeMoreClicked takes no argument.
                target.onSeeMoreClicked();
            }
        });
        // This is the last lookup, so every view before it must exist in source for binding to get
        // this far.
        view = (View) finder.findRequiredView(source, R.id.magazine_metadata_container_collapsed, "field 'mMagazineMetadataContainerCollapsed'");
        target.mMagazineMetadataContainerCollapsed = view;
    }

    /**
     * Clears the fields one by one in the same order as bind. A field added to bind has to be
     * nulled here as well, or the controller keeps a reference to that view after unbinding.
     */
    public void unbind(T target) {
        target.mTabStripShadow = null;
        target.mHeaderBackground = null;
        target.mScrollView = null;
        target.mContentContainer = null;
        target.mHeaderContainer = null;
        target.mBackgroundCover = null;
        target.mCoverFocused = null;
        target.mReadingStatsContainer = null;
        target.mPreviewNowContainer = null;
        target.mTitleTextView = null;
        target.mAuthorTextView = null;
        target.mSeriesTextView = null;
        target.mHeaderRatingBar = null;
        target.mNumRatings = null;
        target.mDescriptionTextView = null;
        target.mReadMoreButton = null;
        target.mReviewsTitle = null;
        target.mReadAllReviewsButton = null;
        target.mWriteReviewButton = null;
        target.mWriteReviewButton2 = null;
        target.mReviewsHeadingSection = null;
        target.mReviewsContainer = null;
        target.mReviewsListEmptyState = null;
        target.mMyRatingContainer = null;
        target.mMyRatingBarTitle = null;
        // Setting this to null is harmless even when the optional lookup in bind already left it
        // null.
        target.mMyRatingRatedIndicator = null;
        target.mMyRatingBar = null;
        target.mCommonDividerHolder = null;
        target.mRelatedReadsContainer = null;
        target.mRelatedReadsEmptyState = null;
        target.mRelatedReadsLoadingSpinner = null;
        target.mRelatedReadsSection = null;
        target.mPrevMagIssuesStub = null;
        target.mRelatedReadsMoreButton = null;
        target.mMagazineMetadataContainerCollapsed = null;
    }
}
