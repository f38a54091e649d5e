/*
 * Library book card holder that adds a finished date, a preview text and a mark-as-finished
 * control to the purchasable card. Tapping that control sets the item's reading status to Finished
 * in memory, redraws the card and logs an analytics event. It then saves the change on an IO
 * thread. When the content can be rated, reviews are allowed and the user has no review yet, it
 * goes on to open the review writer.
 */
package com.mirivio.android.views.cards;

import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.providers.ReviewsProvider;
import com.mirivio.android.providers.api.onestore.responses.metadata.ReadingStatus;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reviews.ReviewHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.RxHelper;

import rx.Completable;
import rx.Observable;
import rx.schedulers.Schedulers;

public class LibraryBookCardViewHolder extends PurchasableCardViewHolder<LibraryBookCardView> {
    @Bind(R.id.date_finished) TextView mDateFinished;
    @Bind(R.id.mark_as_finished) TextView mMarkAsFinished;
    @Bind(R.id.preview_text) TextView mPreviewTextView;

    public LibraryBookCardViewHolder(LibraryBookCardView view) {
        super(view);
    }

    @OnClick(R.id.mark_as_finished)
    void onFinishedClicked() {
        // The raw cast requires the card's current item to be a LibraryItem; any other item type
        // throws ClassCastException here.
        LibraryItem<Content> content = (LibraryItem) getView().mContentListItem;

        content.setReadingStatus(ReadingStatus.Finished);

        // The status is set before repopulating so the redrawn card already shows Finished,
        // without waiting for the background save below.
        getView().populateCard(this, content, ImageDownloadPriority.HIGHEST, getView().mActivity);

        // Progress is scaled by 100 and rounded to a whole number, for example a progress of 0.374
        // is sent as 37.
        Analytics.trackMarkAsFinished(AnalyticsConstants.Origin.NotApplicable, AnalyticsConstants.AnalyticPageView.LIBRARY_ALL.getUrl(), content.getId(), Math.round(content.getProgress() * 100.0));

        // The provider write runs on the io scheduler, and the review step is subscribed only
        // after it completes. Errors from either step go to the empty safe subscriber with this
        // message instead of propagating.
        Completable.fromAction(() -> BookHelper.markAsFinished(SaxLiveContentProvider.getInstance(), content, true))
                .subscribeOn(Schedulers.io())
                .andThen(rateContentIfNeeded(content))
                .subscribe(RxHelper.<Void>emptySafeSubscriber(LibraryBookCardViewHolder.class.getSimpleName(), "Error while marking content as finished"));
    }

    /**
     * Builds the review step without running it. The step is empty unless the content can be rated
     * and review actions are allowed. Otherwise the lookup emits only when the user has no review
     * for this volume, and that emission launches the write-review screen.
     */
    private Observable<Void> rateContentIfNeeded(LibraryItem<Content> content) {
        if (content.getContent().canBeRated() && ReviewHelper.INSTANCE.allowReviewAction()) {
            return Observable.fromCallable(() -> ReviewsProvider.getInstance().getUserReviewForVolume(content.getId()) == null)
                    .filter(result -> result)
                    .map(ignored -> {
                        ReviewHelper.INSTANCE.startWriteReview(getView().mActivity, content.getId(), true);
                        // The stream type is Void, so null is the only value to return; nothing
                        // downstream reads it.
                        return null;
                    });
        }

        return Observable.empty();
    }
}
