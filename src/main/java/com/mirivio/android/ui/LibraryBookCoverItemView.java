/*
 * Binds one library content item into a reusable cover view, either as a list row or as a grid
 * tile, and keeps download and reading state on it. populateListView and populateGridView each set
 * the content and the view type, fetch a holder through getViewHolder, and then share
 * populateView. populateView applies the CoverItemType flags to the title, download progress,
 * badges, rating, price and read progress. Holders are cached on the view's ViewTagObject, so a
 * recycled view reuses them. setViewType must run before getViewHolder, because the holder kind is
 * chosen from viewType.
 */
package com.mirivio.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.util.DownloadListenerManager;
import com.garridex.readerlibrary.view.ProgressButton;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.Price;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.screens.TabViewType;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.images.ImageType;
import com.mirivio.android.views.DownloadableCoverItemView;
import com.mirivio.android.views.ProgressIndicatorBar;
import com.mirivio.android.views.ViewTagObject;

public class LibraryBookCoverItemView extends DownloadableCoverItemView {

    /**
     * Selects which parts of the cover populateView shows or hides; it is also copied into the
     * view tag on every getViewHolder call.
     */
    private CoverItemType coverType;
    protected TabViewType viewType;
    /**
     * Original text colours of the price view, captured once so later binds can undo the grey
     * subscription colour.
     */
    private ColorStateList defaultPriceColors;

    public LibraryBookCoverItemView(Context context, int type, CoverItemType coverType) {
        super(context, type, false);
        setCoverItemType(coverType);
    }

    /**
     * Views inflated from XML start as DEFAULT, which is the type that strips the cover background
     * and padding in populateView.
     */
    public LibraryBookCoverItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCoverItemType(CoverItemType.DEFAULT);
    }

    public void setViewType(TabViewType viewType) {
        this.viewType = viewType;
    }

    public TabViewType getViewType() {
        return viewType;
    }

    /**
     * Only an Activity that implements OnLongClickListener gets long clicks; for any other
     * activity the call does nothing.
     */
    public void registerForContextMenu(Activity activity) {
        if (activity instanceof OnLongClickListener) {
            setOnLongClickListener((OnLongClickListener) activity);
        }
    }

    /**
     * Left empty; the cover view is assigned during each populate call through setCoverView
     * instead.
     */
    @Override
    protected void findCoverView() {
    }

    /**
     * Left empty; download views are supplied in populateView through setDownloadViews, and only
     * when the cover type shows download status.
     */
    @Override
    protected void findDownloadViews() {
    }

    public void populateListView(ContentHolderInterface<Content> contentHolder) {
        setContent(contentHolder.getContent(), null);
        // The view type has to be set before getViewHolder, otherwise the cast below could get a
        // grid holder.
        setViewType(TabViewType.ListView);
        ViewTagObject.BookViewHolder viewHolder = (ViewTagObject.BookViewHolder) getViewHolder();
        setCoverView(viewHolder.contentCover);
        setImage(contentHolder.getId(), getContent().getImageId(), ImageType.TabOrTOC);
        // The cast assumes the cover's parent is a RelativeLayout; the cover is pinned to the
        // parent's top in list rows.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.contentCover.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        viewHolder.contentCover.setLayoutParams(params);
        populateView(contentHolder, viewHolder, getContent().getTitle(), getContent().getRating());
        String author = getContent().getAuthor();

        // The author line is hidden for VOLUME_PILE covers and for a null or empty author;
        // otherwise it reads as the localized prefix, a space, and then the author.
        if (getCoverItemType() != CoverItemType.VOLUME_PILE && !TextUtils.isEmpty(author)) {
            String authorWithPrefix = getResources().getString(R.string.written_by) + " " + author;
            viewHolder.author.setText(authorWithPrefix);
            viewHolder.author.setVisibility(VISIBLE);
        } else {
            viewHolder.author.setVisibility(GONE);
        }

        if (viewHolder.numberOfIssues != null) {
            viewHolder.numberOfIssues.setVisibility(GONE);
        }

        // The series line is hidden when the text is empty, which includes every content type
        // except Magazine and Volume.
        String seriesText = getSeriesText(getContent());
        if (!TextUtils.isEmpty(seriesText)) {
            viewHolder.series.setVisibility(VISIBLE);
            viewHolder.series.setText(seriesText);
        } else if (viewHolder.series != null) {
            viewHolder.series.setVisibility(GONE);
        }
    }

    /**
     * Returns "" for any other content type. A Volume's display series may be null; callers check
     * with TextUtils.isEmpty, so null is treated like empty.
     */
    private String getSeriesText(Content content) {
        String seriesText = "";
        switch (content.getType()) {
            case Magazine:
                seriesText = content.getTitle();
                break;
            case Volume:
                seriesText = ((Volume) content).getDisplaySeries();
                break;
        }
        return seriesText;
    }

    public void populateGridView(ContentHolderInterface<Content> contentHolder) {
        setContent(contentHolder.getContent(), null);
        setViewType(TabViewType.GridView);

        ViewTagObject.GridViewHolder viewHolder = (ViewTagObject.GridViewHolder) getViewHolder();

        String title = getContent().getTitle();
        // The title is written into the default-cover text even while it is hidden, so it is ready
        // if the cover image falls back to the default.
        if (getCoverItemType().shouldShowDefaultCoverText()) {
            viewHolder.defaultCoverTitleText.setText(title);
        }

        setCoverView(viewHolder.contentCover);

        // Installed before setImage so it is already in place when this image load reports whether
        // the default image is shown.
        setOnCoverImageChangedListener((view, isShowingDefaultImage) -> showBookTitleAndAuthorIfNoCover(isShowingDefaultImage));
        setImage(contentHolder.getId(), getContent().getImageId(), ImageType.TabOrTOC);

        populateView(contentHolder, viewHolder, title, getContent().getRating());

        // The issue line appears only for Magazine content under a cover type that shows issue
        // dates, and it repeats the content title.
        if (coverType.shouldShowIssueDate() && getContent() instanceof Magazine) {
            viewHolder.issueTitle.setVisibility(VISIBLE);
            viewHolder.issueTitle.setText(getContent().getTitle());
        } else {
            Helper.setViewVisibility(viewHolder.issueTitle, GONE);
        }
    }

    /**
     * Shared second half of both populate methods. It sets the title text, then applies each
     * CoverItemType flag in turn. For flags that are off, the download progress, read progress and
     * remove-recommendation views are hidden. The rating, count and custom action views are only
     * ever made visible here.
     */
    private void populateView(ContentHolderInterface<Content> contentHolder, ViewTagObject.ViewHolder viewHolder, String title, int contentRating) {
        Content content = contentHolder.getContent();
        setTitle(title);

        if (viewHolder.title != null) {
            viewHolder.title.setVisibility(VISIBLE);
            viewHolder.title.setText(title);
        }

        // Only DEFAULT covers are reset; other types keep their layout background and padding.
        if (coverType == CoverItemType.DEFAULT) {
            // Default covers have no background or padding.
            getCoverView().setBackgroundResource(0);
            getCoverView().setPadding(0, 0, 0, 0);
        }

        if (coverType.shouldShowDownloadStatus()) {
            setDownloadViews(viewHolder.downloadProgress, viewHolder.overlay);
        } else if (viewHolder.downloadProgress != null) {
            viewHolder.downloadProgress.setVisibility(View.GONE);
        }

        setBadgeVisibleForView(viewHolder, content);

        if (coverType.shouldShowContentRating()) {
            Helper.setViewVisibility(viewHolder.contentRatingContainer, View.VISIBLE);
            viewHolder.contentRating.setVisibility(View.VISIBLE);
            viewHolder.contentRating.setImageLevel(contentRating);
        }

        if (coverType.shouldShowNumRatings()) {
            Helper.setViewVisibility(viewHolder.numRatings, View.VISIBLE);
        }

        setPriceOrSubsHeading(viewHolder, content);

        if (coverType.shouldShowCustomAction()) {
            viewHolder.customShelfAction.setVisibility(VISIBLE);
        }

        // The listener is keyed by the volume ID, and unregisterListener removes it with the same
        // key.
        if (coverType.shouldShowDownloadStatus()) {
            registerForDownloadChanges(getVolumeID());
        }

        // Read progress needs a LibraryItem holder and the current download status for the volume;
        // any other holder hides the bar when it exists.
        if (coverType.shouldShowProgressBar() && contentHolder instanceof LibraryItem) {
            DownloadStatus downloadStatus = DownloadManager.getInstance().getDownloadStatusForVolume(getVolumeID());
            setReadStatus((LibraryItem) contentHolder, viewHolder, downloadStatus, getContent());
        } else if (viewHolder.readProgress != null) {
            viewHolder.readProgress.setVisibility(View.GONE);
        }

        if (viewHolder.removeRecommendation != null) {
            viewHolder.removeRecommendation.setVisibility(coverType.shouldShowRemoveRecommendation() ? VISIBLE : GONE);
        }
    }

    /**
     * Resets the price views first, so a recycled view never keeps an old strikethrough or grey
     * colour. It then picks one case: a subscription label, a special price with the default price
     * struck through, or the default price alone. Nothing is shown beyond the reset when the type
     * hides prices, the user is a child, or content is null.
     */
    private void setPriceOrSubsHeading(ViewTagObject.ViewHolder viewHolder, Content content) {
        Helper.setViewVisibility(viewHolder.strikethroughPrice, View.GONE);
        Helper.setViewVisibility(viewHolder.price, View.VISIBLE);
        if (viewHolder.price != null) {
            // Captured on the first bind, before any setTextColor call, so it holds the layout's
            // own colours.
            if (defaultPriceColors == null) {
                defaultPriceColors = viewHolder.price.getTextColors();
            }
            viewHolder.price.setTextColor(defaultPriceColors);
        }

        if (!coverType.shouldShowPrice() || UserProvider.getInstance().isUserChild() || content == null) {
            return;
        }

        Price price = PriceProvider.getInstance().getPriceByContentId(content.getId());
        // Subscription access wins over any price, even when no Price is known for the content.
        if (SubscriptionProvider.getInstance().canUserObtainViaSubscription(content)) {
            viewHolder.price.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_a5));
            viewHolder.price.setText(getContext().getString(R.string.kobo_plus));
        } else if (price != null && viewHolder.price != null && viewHolder.strikethroughPrice != null) {
            if (DeviceFactory.INSTANCE.allowKoboLovePrice(price)) {
            	viewHolder.price.setText(price.getLoveDisplayString());
            	viewHolder.strikethroughPrice.setText(price.getDefaultDisplayString());
            	viewHolder.strikethroughPrice.setVisibility(VISIBLE);
            	// The flag is ORed into the existing paint flags, so other text flags on this view
            	// are kept.
            	viewHolder.strikethroughPrice.setPaintFlags(viewHolder.strikethroughPrice.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
            	viewHolder.price.setText(price.getDefaultDisplayString());
            }
        }
    }

    /**
     * Reuses the holder cached on the ViewTagObject for the current viewType, creating it on first
     * use, but looks up every view reference again on each call. Any viewType other than GridView,
     * including null, yields a BookViewHolder.
     */
    public ViewTagObject.ViewHolder getViewHolder() {
        ViewTagObject viewTag = getViewTag();
        viewTag.coverItemType = coverType;
        ViewTagObject.ViewHolder baseHolder;

        if (viewType == TabViewType.GridView) {
            ViewTagObject.GridViewHolder gridViewHolder = viewTag.gridViewHolder;
            if (gridViewHolder == null) {
                gridViewHolder = new ViewTagObject.GridViewHolder();
                viewTag.gridViewHolder = gridViewHolder;
            }

            baseHolder = gridViewHolder;
            setupViewHolder(gridViewHolder);

            gridViewHolder.defaultCoverTitleText = (TextView) findViewById(R.id.default_cover_book_title);
            gridViewHolder.issueTitle = (TextView) findViewById(R.id.magazine_date);
        } else {
            ViewTagObject.BookViewHolder bookViewHolder = viewTag.bookViewHolder;
            if (bookViewHolder == null) {
                bookViewHolder = new ViewTagObject.BookViewHolder();
                viewTag.bookViewHolder = bookViewHolder;
            }

            baseHolder = bookViewHolder;
            setupViewHolder(bookViewHolder);

            bookViewHolder.series = (TextView) findViewById(R.id.content_series);
            bookViewHolder.numberOfIssues = (TextView) findViewById(R.id.magazine_issue_number);
        }

        return baseHolder;
    }

    public CoverItemType getCoverItemType() {
        return coverType;
    }

    /** Does not clear the view contents. */
    public void setCoverItemType(CoverItemType type) {
        coverType = type;
    }

    /**
     * Looks up the views both layouts share. findViewById returns null for an ID the inflated
     * layout lacks, which is why other methods check these fields for null.
     */
    private void setupViewHolder(ViewTagObject.ViewHolder viewHolder) {
        viewHolder.downloadProgress = (ProgressButton) findViewById(R.id.download_progress);
        viewHolder.freePreviewBadgeIcon = (ImageView) findViewById(R.id.free_preview_badge_icon);
        viewHolder.epubBadgeIcon = (ImageView) findViewById(R.id.epub_badge_icon);
        viewHolder.contentRatingContainer = findViewById(R.id.content_rating_container);
        viewHolder.contentRating = (ImageView) findViewById(R.id.content_rating);
        viewHolder.numRatings = (TextView) findViewById(R.id.content_num_ratings);
        viewHolder.overlay = findViewById(R.id.content_cover_download_overlay);
        viewHolder.customShelfAction = findViewById(R.id.custom_shelf_action);
        viewHolder.price = (TextView) findViewById(R.id.content_price);
        viewHolder.strikethroughPrice= (TextView) findViewById(R.id.strikethrough_price);
        viewHolder.readProgress = (ProgressIndicatorBar) findViewById(R.id.reading_progress_bar);
        viewHolder.contentCover = (ImageView) findViewById(R.id.content_cover);
        viewHolder.title = (TextView) findViewById(R.id.content_title);
        viewHolder.author = (TextView) findViewById(R.id.content_author);
        viewHolder.removeRecommendation = findViewById(R.id.remove_recommendation);
    }

    /**
     * Only the default-cover title is toggled. INVISIBLE rather than GONE keeps its space in the
     * layout when a real cover loads.
     */
    private void showBookTitleAndAuthorIfNoCover(boolean isShowingDefaultImage) {
        ViewTagObject viewTagObject = getViewTag();
        if (viewTagObject.gridViewHolder != null && viewTagObject.gridViewHolder.defaultCoverTitleText != null) {
            if (isShowingDefaultImage) {
                viewTagObject.gridViewHolder.defaultCoverTitleText.setVisibility(View.VISIBLE);
            } else {
                viewTagObject.gridViewHolder.defaultCoverTitleText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Badges show only for a COMPLETE download, and then exactly one of them: the epub badge when
     * the content origin needs it, the free-preview badge otherwise. When the download is not
     * complete, or the type hides badges, both are gone.
     */
    protected void setBadgeVisibleForView(ViewTagObject.ViewHolder viewHolder, Content content) {
        if (getCoverItemType().shouldShowCoverBadges()) {
            DownloadStatus downloadStatus = DownloadManager.getInstance().getDownloadStatusForVolume(getVolumeID());
            boolean showEpubBadge = downloadStatus == DownloadStatus.COMPLETE &&
                    content.getContentOrigin().needsEpubLibraryBadge();
            boolean showFreeBadge = downloadStatus == DownloadStatus.COMPLETE &&
                    !content.getContentOrigin().needsEpubLibraryBadge();
            Helper.setViewVisibility(viewHolder.freePreviewBadgeIcon, showFreeBadge ? View.VISIBLE : View.GONE);
            Helper.setViewVisibility(viewHolder.epubBadgeIcon, showEpubBadge ? View.VISIBLE : View.GONE);
        } else {
            Helper.setViewVisibility(viewHolder.freePreviewBadgeIcon, View.GONE);
            Helper.setViewVisibility(viewHolder.epubBadgeIcon, View.GONE);
        }
    }

    /**
     * A null libraryItem, or a download that is not COMPLETE, always leads to progress 0.
     * Otherwise the item shows its own progress if it is being read and is bookmarked past the
     * first page. If it is ready to read, the bar is marked complete. Every other case shows 0.
     */
    protected void setReadStatus(LibraryItem<Content> libraryItem, ViewTagObject.ViewHolder viewHolder, DownloadStatus currentDownloadStatus, Content content) {
        viewHolder.readProgress.setVisibility(View.VISIBLE);
        if (libraryItem != null && currentDownloadStatus == DownloadStatus.COMPLETE && libraryItem.getReadingStatus().isReading() && libraryItem.isBookmarkedNotAtFirstPage()) {
            viewHolder.readProgress.setProgress((float) libraryItem.getProgress());
        } else if (libraryItem != null && libraryItem.getReadingStatus().isReadyToRead() && currentDownloadStatus == DownloadStatus.COMPLETE) {
            viewHolder.readProgress.setComplete();
        } else {
            viewHolder.readProgress.setProgress(0);
        }
    }

    public void unregisterListener() {
        // Skipped when there is no content or no volume ID, since the listener was registered
        // under that ID.
        if (getContent() != null && !TextUtils.isEmpty(getVolumeID())) {
            DownloadListenerManager.getInstance().removeDownloadStatusListener(mDownloadStatusListener, getVolumeID());
        }
    }

    public void setNumRatings(int numRatings) {
        // getViewHolder refreshes the holder's view references before the count is written into
        // the localized ratings string.
        ViewTagObject.ViewHolder viewHolder = getViewHolder();
        if (coverType.shouldShowNumRatings() && viewHolder.numRatings != null) {
            viewHolder.numRatings.setText(getContext().getString(R.string.num_ratings, numRatings));
        }
    }
}
