/*
 * Builds the phone library widget, whose item stack is bound to LibraryWidgetService through a
 * remote adapter. Taps reach each item through a single pending intent template, which each item's
 * fill-in intent completes. Each stack item shows a cover, a badge, and reading stats worked out
 * from StatsProvider: time read, percent completed, and either time remaining or times finished.
 * The empty state shows up to three top-50 store covers with links to their detail pages. The
 * protected hooks let subclasses swap string ids, view ids, the clickable id and extra layout
 * steps without changing this flow.
 */
package com.mirivio.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.VolumeCoverInfo;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.storecategories.Category;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.reading.BookInfoFormatHelper;
import com.mirivio.android.readinglife.statsengine.CalculatedStatsAggregate;
import com.mirivio.android.readinglife.statsengine.Stat;
import com.mirivio.android.readinglife.statsengine.StatType;
import com.mirivio.android.readinglife.statsengine.StatsProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

import java.util.ArrayList;
import java.util.List;

class LibraryWidgetStackViewBuilder extends AbstractDatasetWidgetBuilder<LibraryAndRelatedItem> {

    public static final LibraryWidgetStackViewBuilder INSTANCE = new LibraryWidgetStackViewBuilder();

    /**
     * Also used by LibraryWidgetService when it prefetches covers, so both request the same image
     * variant.
     */
    static final ImageType LIBRARY_BOOK_COVER_IMAGE_TYPE = ImageType.TabOrTOC;

    @Override
    public WidgetType getType() {
        return WidgetType.LIBRARY;
    }

    @Override
    public Class<? extends AppWidgetProvider> getProviderClass() {
        return CurrentlyReading4x1WidgetProvider.class;
    }

    @Override
    public int getLayoutId() {
        return R.layout.widget_library;
    }

    @Override
    public int doUpdate(Context context, int wid, RemoteViews widget) {
        return -1;
    }

    @Override
    public int doUpdate(Context context, RemoteViews widget) {
        Intent intent = new Intent(context, LibraryWidgetService.class);
        // Intent comparison looks at data but not extras, so putting the intent's own URI form
        // into its data makes that form part of how adapter intents are told apart.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        widget.setRemoteAdapter(R.id.library_widget_item_stack, intent);
        widget.setDisplayedChild(R.id.library_widget_item_stack, 0);
        widget.setEmptyView(R.id.library_widget_item_stack, R.id.library_widget_empty_layout);
        addPendingIntent(context, widget);
        buildEmptyLayout(context, widget);
        // Returns 0 when the child overlay was added; otherwise it returns the stack view id whose
        // data set should be notified as changed.
        return addChildOverlay(widget, R.id.widget) ? 0 : getNotifyDataSetChangedViewId();
    }

    protected void addPendingIntent(Context context, RemoteViews widget) {
        final Intent libraryItemIntent = NavigationHelper.INSTANCE.wrapIntentForPostSetup(context, null);
        // Request code 101 with FLAG_UPDATE_CURRENT; the fill-in intent set on each item in
        // buildStackItemLayout is merged into this template when an item is tapped.
        final PendingIntent libraryItemPendingIntent = PendingIntent.getActivity(context, 101, libraryItemIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        widget.setPendingIntentTemplate(R.id.library_widget_item_stack, libraryItemPendingIntent);
    }

    @Override
    public RemoteViews buildRemoteItemViews(Context context, int position, LibraryAndRelatedItem item) {
        return buildStackItemLayout(context, item.content);
    }

    RemoteViews buildStackItemLayout(Context context, LibraryItem<Content> item) {
        Content book = item.getContent();
        RemoteViews books = new RemoteViews(context.getPackageName(), R.layout.widget_library_item);
        Intent launchIntent = WidgetHelper.INSTANCE.createBookLaunchIntent(context, book, getType());
        // set fill-in intent
        Intent fillInIntent = new Intent();
        NavigationHelper.INSTANCE.fillIntentForPostSetup(fillInIntent, launchIntent);
        // The fill-in target must be a view inside the item layout; subclasses with a different
        // item layout override getFillInClickableId.
        books.setOnClickFillInIntent(getFillInClickableId(), fillInIntent);
        buildViewForVolume(context, books, item);
        return books;
    }

    protected int getFillInClickableId() {
        return R.id.widget_with_active_book;
    }

    private void buildViewForVolume(Context context, RemoteViews books, LibraryItem<Content> item) {
        Content book = item.getContent();
        int wres = R.dimen.widget_book_cover_library_main_width;
        int hres = R.dimen.widget_book_cover_library_main_height;
        setCoverImage(context, books, R.id.book_cover, book.getImageId(), LIBRARY_BOOK_COVER_IMAGE_TYPE, wres, hres);
        setBadgeVisibleForView(books, item);
        setBookTitleAndAuthorVisibleForView(books, book);
        CalculatedStatsAggregate aggregate = StatsProvider.instance().getCalculatedStatsAggregate(book);
        Stat bookTimesFinished = StatsProvider.instance().getStat(StatType.STAT_TYPE_BOOK_COMPLETED, book.getType(), book.getId());
        final double progress = item.getProgress();
        // A positive completed count wins over every other case: the label switches to times
        // finished and the time-remaining field shows that count.
        boolean bookFinished = bookTimesFinished != null && bookTimesFinished.getTotalCount() > 0;
        // Example: progress 0.42 with 25 minutes read gives "started", a formatted reading time
        // and a computed time remaining, since 25 > 10. With only 8 minutes read, time remaining
        // stays "--:--". With progress 0 and 0 minutes the book is not started. With progress 0
        // and 5 minutes read it counts as started, showing 0% and no time remaining.
        boolean showReadingTimeRemaining = aggregate.getMinutesCurrentVolume() > 10;
        boolean isNotStarted = progress == 0.0 && aggregate.getMinutesCurrentVolume() == 0;
        boolean canShowTimeRemaining = progress != 0.0 && aggregate.getMinutesCurrentVolume() != 0;

        //Defaults
        int timeRemainingLabelValStringId = getTimeRemainingStringId();
        String readingTime = "--:--";
        String percentCompleted;
        String timeRemaining = readingTime;

        if( bookFinished ) {
            timeRemainingLabelValStringId = getTimesFinishedStringId();
        }

        if(!isNotStarted) {
            readingTime = BookInfoFormatHelper.INSTANCE.formatTime(aggregate.getMinutesCurrentVolume());
        }

        if(isNotStarted) {
            percentCompleted = context.getString(R.string.not_started);
        }
        else {
            // The cast truncates rather than rounds, so progress 0.999 shows as 99.
            percentCompleted = context.getString(getPercentCompletedStringId(), (int) (progress*100));
        }

        if( bookFinished ) {
            timeRemaining = String.valueOf(bookTimesFinished.getTotalCount());
        }
        else if( !isNotStarted && canShowTimeRemaining && showReadingTimeRemaining) {
            timeRemaining = BookInfoFormatHelper.INSTANCE.formatTime((int) StatsProvider.instance().getReadingTimeRemaining(book.getId(), book.getType(), item.getProgress()));
        }

        books.setTextViewText(R.id.library_widget_book_time_remaining_label, context.getString(timeRemainingLabelValStringId));
        books.setTextViewText(R.id.library_widget_book_reading_time, readingTime);
        books.setTextViewText(R.id.library_widget_book_time_remaining, timeRemaining);
        books.setTextViewText(R.id.library_widget_percent_completed, percentCompleted);
        doAdditionalBuildStackItemLayoutTasks(books, isNotStarted);
    }

    protected int getTimesFinishedStringId() {
        return R.string.times_finished;
    }

    protected int getTimeRemainingStringId() {
        return R.string.time_remaining;
    }

    protected int getPercentCompletedStringId() {
        return R.string.percent_completed_short;
    }

    /**
     * Switches between the not-started overlay and the stats container. Each view's visibility is
     * set explicitly either way, because item views can be reused.
     */
    protected void doAdditionalBuildStackItemLayoutTasks(RemoteViews books, boolean isNotStarted) {
        if (isNotStarted) {
            books.setViewVisibility(R.id.not_started_overlay, View.VISIBLE);
            books.setViewVisibility(R.id.library_widget_stat_container, View.INVISIBLE);
        } else {
            books.setViewVisibility(R.id.not_started_overlay, View.INVISIBLE);
            books.setViewVisibility(R.id.library_widget_stat_container, View.VISIBLE);
        }
    }

    /**
     * The two badges never show together: a preview that the subscription cannot cover gets the
     * free preview badge, otherwise the origin decides on the epub badge, and by default both are
     * invisible.
     */
    private void setBadgeVisibleForView(RemoteViews books, LibraryItem<Content> item) {
        int freePreviewVisibility = View.INVISIBLE;
        int epubBadgeVisibility = View.INVISIBLE;
        if (item.isPreview() && !SubscriptionProvider.getInstance().canUserObtainViaSubscription(item.getContent())) {
            freePreviewVisibility = View.VISIBLE;
        } else if (item.getContent().getContentOrigin().needsEpubLibraryBadge()) {
            epubBadgeVisibility = View.VISIBLE;
        }
        books.setViewVisibility(R.id.free_preview_badge_icon, freePreviewVisibility);
        books.setViewVisibility(R.id.epub_badge_icon, epubBadgeVisibility);
    }

    @Override
    public int getNotifyDataSetChangedViewId() {
        return R.id.library_widget_item_stack;
    }

    void setCoverImage(Context context, RemoteViews layout, int imageId,
                       String coverId, ImageType imageType, int wres, int hres) {
        ImageConfig imgConfig = new ImageConfig(coverId, imageType);
        // The image is requested with the same config that setImage then uses to place it on the
        // view.
        SaxLiveContentProvider.getInstance().getImage(imgConfig, true);
        setImage(context, layout, imageId, imgConfig, wres, hres);
    }

    /**
     * Fills the empty-state layout. StoreWidgetBuilder fetches as many top-50 covers as there are
     * cover slots, under a cache key prefix for this widget.
     */
    private void buildEmptyLayout(Context context, RemoteViews widget) {
        int coverLayoutIds[] = getCoverLayoutIds();
        int coverViewIds[] = getCoverViewIds();

        List<VolumeCoverInfo> coverInfos = new ArrayList<VolumeCoverInfo>(coverViewIds.length);
        StoreWidgetBuilder.INSTANCE.fetchCovers(context, Category.TOP_50, coverInfos, coverViewIds.length, "LIBRARY_WIDGET_TAB_CACHE_", this);
        int coversFound = 0;
        // Example: with 2 covers found, slots 0 and 1 get an image and a detail click, slot 2 is
        // hidden, and coversFound is 2. The placeholder covers are then GONE and the most-popular
        // container is VISIBLE. With 0 covers found, the reverse happens.
        for (int idx = 0; idx < coverViewIds.length; ++idx) {
            if (coverInfos.isEmpty()
                    || coverInfos.size() <= idx) {
                widget.setViewVisibility(coverLayoutIds[idx], View.INVISIBLE);
                continue;
            }
            VolumeCoverInfo coverInfo = coverInfos.get(idx);
            String volumeId = coverInfo.getVolumeID();
            int wres = R.dimen.widget_book_cover_library_store_width;
            int hres = R.dimen.widget_book_cover_library_store_height;
            setCoverImage(context, widget, coverViewIds[idx], coverInfo.getImageID(), ImageType.TabOrTOC, wres, hres);
            PendingIntent bookDetailIntent = createBookDetailIntent(context, volumeId, StoreWidgetBuilder.INSTANCE);
            widget.setOnClickPendingIntent(coverLayoutIds[idx], bookDetailIntent);
            widget.setViewVisibility(coverLayoutIds[idx], View.VISIBLE);
            ++coversFound;
        }

        String title = context.getString(R.string.recommended_top_50);
        widget.setViewVisibility(R.id.lib_widget_empty_covers, coversFound > 0 ? View.GONE : View.VISIBLE);
        widget.setViewVisibility(R.id.library_widget_empty_state_most_popular_container, coversFound > 0 ? View.VISIBLE : View.INVISIBLE);
        String categoryId = Category.TOP_50.getCategoryId();
        // The request code comes from the category id's hash, so this store pending intent is kept
        // apart from others built the same way for other categories.
        PendingIntent topPendingIntent = createNativeStoreTabActivityIntent(context, title, categoryId, categoryId.hashCode());
        widget.setOnClickPendingIntent(R.id.library_widget_empty_state_button_most_popular, topPendingIntent);

        doAdditionalEmptyLayoutTasks(widget);
    }

    protected void doAdditionalEmptyLayoutTasks(RemoteViews widget) {
        // Override me
    }

    /**
     * Must stay the same length as getCoverViewIds and in the same order, because buildEmptyLayout
     * pairs the two arrays by index.
     */
    protected int[] getCoverLayoutIds() {
        return new int[]{R.id.most_popular_book_sample_1, R.id.most_popular_book_sample_2, R.id.most_popular_book_sample_3};
    }

    protected int[] getCoverViewIds() {
        return new int[]{R.id.most_popular_book_sample_cover_1, R.id.most_popular_book_sample_cover_2, R.id.most_popular_book_sample_cover_3};
    }
}
