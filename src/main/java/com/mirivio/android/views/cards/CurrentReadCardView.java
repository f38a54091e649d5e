/*
 * Fills a home-screen card for a book being read and manages its decayed state. populateCard runs
 * the shared card fill first, then adds the time-left text and sets the card's dimming and decay
 * buttons from the isDecayed flag. setupDecayButtons wires the two buttons. Each click logs
 * analytics and writes the user's choice on an io thread. The "still reading" click also updates
 * the in-memory item and the card at once, without waiting for the write.
 */
package com.mirivio.android.views.cards;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.readingstate.ReadingStateDbProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.RxHelper;
import com.mirivio.android.util.images.ImageType;

import rx.Completable;
import rx.schedulers.Schedulers;

/**
 * A book the user is reading, on the home screen: the shared card with the reading time left. A
 * read not opened for a while ("decayed") is dimmed and asks whether it was finished
 * (mark_as_finished) or is still being read (return_to_im_reading).
 */
public class CurrentReadCardView extends BaseContentCardView<CurrentReadCardViewHolder, ContentHolderInterface<Content>> {

    private static final String TAG = CurrentReadCardView.class.getSimpleName();
    /**
     * Alpha of a decayed card; other cards are fully opaque at 1.
     */
    private static final float DECAYED_ALPHA = 0.6f;

    public CurrentReadCardView(Context context) {
        super(context);
    }

    public CurrentReadCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CurrentReadCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param timeRemaining hours and minutes of reading left, or null when not known
     */
    public void populateCard(CurrentReadCardViewHolder viewHolder, ContentHolderInterface<Content> contentHolder,
                             Pair<Integer, Integer> timeRemaining, boolean isDecayed,
                             ImageDownloadPriority imageDownloadPriority, Activity activity) {
        populateCard(viewHolder, contentHolder, imageDownloadPriority, activity);
        // The time text is set and shown only when it is known and the card is not decayed;
        // otherwise the view keeps whatever the shared fill gave it.
        if (viewHolder.mProgressTextView != null && timeRemaining != null && !isDecayed) {
            viewHolder.mProgressTextView.setText(getContext().getString(R.string.current_read_time_remaining,
                    timeRemaining.first, timeRemaining.second));
            viewHolder.mProgressTextView.setVisibility(VISIBLE);
        }
        // Alpha and button visibility are reset on every fill, so a recycled card that was decayed
        // before comes back opaque with its buttons hidden.
        setAlpha(isDecayed ? DECAYED_ALPHA : 1f);
        setDecayButtonsVisibility(isDecayed ? VISIBLE : GONE);
    }

    public void setupDecayButtons(CurrentReadCardViewHolder viewHolder, final LibraryItem<Content> libraryItem) {
        // The buttons are shown here whatever the card's decayed state; a later populateCard with
        // isDecayed false hides them again.
        setDecayButtonsVisibility(VISIBLE);
        // Progress as a whole percentage for analytics: a progress of 0.456 becomes round(45.6) =
        // 46.
        final long progress = Math.round(libraryItem.getProgress() * 100.0);
        View finished = findViewById(R.id.mark_as_finished);
        if (finished != null) {
            finished.setOnClickListener(v -> {
                Analytics.trackHomeCurrentReadsDecayedItemClick(true, libraryItem.getId(), progress);
                // Marking as finished runs on an io thread, and errors are only logged through
                // RxHelper. The card itself is not changed by this click.
                Completable.fromAction(() -> BookHelper.markAsFinished(SaxLiveContentProvider.getInstance(), libraryItem, true))
                        .subscribeOn(Schedulers.io())
                        .subscribe(() -> { }, RxHelper.errorAction(TAG, "Error marking a read as finished"));
            });
        }
        View stillReading = findViewById(R.id.return_to_im_reading);
        if (stillReading != null) {
            stillReading.setOnClickListener(v -> {
                Analytics.trackHomeCurrentReadsDecayedItemClick(false, libraryItem.getId(), progress);
                // Reading it again makes it a recent read, no longer decayed.
                final long now = DateUtil.getStandardDate();
                // The same timestamp goes to the in-memory item and to the reading-state store, so
                // the two agree.
                libraryItem.setPriorityTimestamp(now);
                // The write is keyed by entitlement id. If it fails, the failure is only logged,
                // and the item and card keep the new state.
                Completable.fromAction(() -> ReadingStateDbProvider.getInstance().updatePriorityTimestamp(libraryItem.getEntitlementId(), now))
                        .subscribeOn(Schedulers.io())
                        .subscribe(() -> { }, RxHelper.errorAction(TAG, "Error keeping a read current"));
                // The card is restored as soon as the click happens, ahead of the background
                // write.
                setAlpha(1f);
                setDecayButtonsVisibility(GONE);
            });
        }
    }

    private void setDecayButtonsVisibility(int visibility) {
        Helper.setViewVisibility(findViewById(R.id.mark_as_finished), visibility);
        Helper.setViewVisibility(findViewById(R.id.return_to_im_reading), visibility);
    }

    @Override
    public CurrentReadCardViewHolder createViewHolder() {
        return new CurrentReadCardViewHolder(this);
    }

    @Override
    public ImageType getImageType() {
        return ImageType.Cover;
    }

    @Override
    public String getBundleName() {
        return null;
    }

    @Override
    protected AnalyticsConstants.Origin getOrigin() {
        return AnalyticsConstants.Origin.CurrentReads;
    }

    @Override
    public String getTrackingScreen() {
        return AnalyticsConstants.AnalyticPageView.NEW_HOME.getUrl();
    }
}
