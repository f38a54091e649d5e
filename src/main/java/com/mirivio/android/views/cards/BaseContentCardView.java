/*
 * Base card view that fills a CardViewHolder from one content holder. populateCard stores the
 * holder and activity, then fills each bound child view only if the layout has it: cover image,
 * title, author or magazine issue, pile count and reading progress. The stored mContentListItem is
 * read later by getProgressText and by the listeners installed in setButtonClickListener, so
 * populateCard must run before either is used. Subclasses supply the analytics origin, tracking
 * screen and bundle name, and may override getImageType and setAuthor.
 */
package com.mirivio.android.views.cards;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.ContentPile;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.screens.home.DefaultCachingImageLoader;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.images.ImageType;
import com.mirivio.android.views.DownloadableCardCoverItemView;

public abstract class BaseContentCardView<T extends CardViewHolder,
            V extends ContentHolderInterface<Content>> extends CardView {

    Activity mActivity;
    /**
     * Set on each populateCard call, so a recycled card always reports the item it currently
     * shows.
     */
    V mContentListItem;

    public BaseContentCardView(Context context) {
        super(context);
        init();
    }

    public BaseContentCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseContentCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Every constructor ends here, so all cards get the grey selector as a foreground press
        // highlight.
        if (useForegroundHitState()) {
            setForeground(getResources().getDrawable(R.drawable.grey_background_selector));
        }
    }

    public void populateCard(T viewHolder, V contentHolder, ImageDownloadPriority imageDownloadPriority, Activity activity) {
        mContentListItem = contentHolder;
        mActivity = activity;
        Content content = contentHolder.getContent();
        // Holder fields can be null when the subclass layout lacks that view, so each block checks
        // before use.
        if (viewHolder.mCoverItemView != null) {
            viewHolder.mCoverItemView.setImageLoader(DefaultCachingImageLoader.getDefaultInstance(), imageDownloadPriority);
            viewHolder.mCoverItemView.setContent(content, getImageType());
            // Only downloadable covers need the activity for dialogs and a subscription to
            // download changes for this content id.
            if (viewHolder.mCoverItemView instanceof DownloadableCardCoverItemView) {
                DownloadableCardCoverItemView downloadableCardCoverItemView =
                        (DownloadableCardCoverItemView) viewHolder.mCoverItemView;
                downloadableCardCoverItemView.setActivityForDialogs(activity);
                downloadableCardCoverItemView.registerForDownloadChanges(content.getId());
            }
        }
        if (viewHolder.mTitleTextView !=null) {
            // The Japan build shows the display title; other builds show the plain title.
            viewHolder.mTitleTextView.setText(Application.IS_JAPAN_APP ? content.getDisplayTitle() : content.getTitle());
        }

        if (viewHolder.mAuthorTextView !=null) {
            // Magazines always show the issue number in the author slot; other content goes
            // through setAuthor, which may hide it.
            if (content instanceof Magazine) {
                viewHolder.mAuthorTextView.setVisibility(VISIBLE);
                viewHolder.mAuthorTextView.setText(getResources().getString(R.string.issue_number_x,
                        ((Magazine) content).getIssueNumber()));
            } else {
                setAuthor(viewHolder, content.getAuthor());
            }
        }

        // A pile's count uses the issues plural when its content is a Magazine and the books
        // plural otherwise; with 3 items the count is passed as both the quantity and the format
        // argument.
        if (viewHolder.mItemCount != null && contentHolder instanceof ContentPile) {
            ContentPile<Content> contentPile = (ContentPile<Content>) contentHolder;
            int itemCount = contentPile.getNumContents();
            ContentType type = content.getType();
            String itemCountText = getResources().getQuantityString(
                    (type == ContentType.Magazine) ? R.plurals.issues_upper : R.plurals.books_upper,
                    itemCount, itemCount);

            viewHolder.mItemCount.setText(itemCountText);
        }

        if (viewHolder.mProgressTextView != null) {
            boolean shouldShowProgressText = shouldShowProgressText(contentHolder);
            // Text is set only when shown, but visibility is reset on every call so a recycled
            // card does not keep stale progress.
            if (shouldShowProgressText && contentHolder instanceof LibraryItem) {
                viewHolder.mProgressTextView.setText(getProgressText());
            }
            Helper.setViewVisibility(viewHolder.mProgressTextView, shouldShowProgressText ? View.VISIBLE : View.GONE);
        }
    }

    String getProgressText() {
        // Progress is scaled by 100 and truncated, so 0.457 shows as 45 rather than 46.
        int progressPercentage = (int) (((LibraryItem) mContentListItem).getProgress() * 100);
        return getContext().getString(R.string.progress_read_caps, progressPercentage);
    }

    /**
     * An empty or null author hides the author view instead of showing the "by" template with a
     * blank name.
     */
    protected void setAuthor(T viewHolder, String author) {
        if (!TextUtils.isEmpty(author)) {
            String displayByInformationPageOverview = getResources().getString(R.string.information_page_overview_by, author);
            viewHolder.mAuthorTextView.setVisibility(VISIBLE);
            viewHolder.mAuthorTextView.setText(displayByInformationPageOverview);
        } else {
            viewHolder.mAuthorTextView.setVisibility(GONE);
        }
    }

    public CardViewHolder createViewHolder() {
        return new CardViewHolder(this);
    }

    /**
     * Null by default; subclasses return the image type their cover should load.
     */
    public ImageType getImageType() {
        return null;
    }

    public void setButtonClickListener(CardViewHolder viewHolder, final View.OnClickListener onClickListener) {
        if (viewHolder.mOptionMenuButton != null) {
            // Each menu tap is logged with the current item id before the caller's listener runs.
            viewHolder.mOptionMenuButton.setOnClickListener((View view) -> {
                Analytics.trackMenuClicked(AnalyticsConstants.AnalyticEvent.ITEM_OVERFLOW_MENU,
                        getOrigin(), getTrackingScreen(), mContentListItem.getId());
                onClickListener.onClick(view);
            });

            // A long press on the whole card opens the same menu, passing the button rather than
            // the card to the listener, and returns true to consume the press.
            setOnLongClickListener((View v) -> {
                Analytics.trackMenuClicked(AnalyticsConstants.AnalyticEvent.ITEM_LONG_PRESS_MENU,
                        getOrigin(), getTrackingScreen(), mContentListItem.getId());
                onClickListener.onClick(viewHolder.mOptionMenuButton);
                return true;
            });
        }
    }

    public abstract String getBundleName();

    protected abstract AnalyticsConstants.Origin getOrigin();

    public abstract String getTrackingScreen();

    /**
     * Progress is shown only for a LibraryItem whose content is a Volume, that is not a preview,
     * has progress above zero and whose reading status is reading; the cast is safe because the
     * instanceof test short-circuits first.
     */
    boolean shouldShowProgressText(V listItem) {
        return (listItem instanceof LibraryItem) &&
                (listItem.getContent().getType() == ContentType.Volume) &&
                !((LibraryItem<? extends Content>) listItem).isPreview() &&
                ((LibraryItem<? extends Content>) listItem).getProgress() > 0 &&
                ((LibraryItem<? extends Content>) listItem).getReadingStatus().isReading();
    }

    private boolean useForegroundHitState() {
        return true;
    }
}
