/*
 * Draws the store widget for each instance: a grid of book covers for one of two categories, back
 * and forward buttons that cycle the category, a search button, and links to the full category
 * list. Each doUpdate reads the instance's selected tab and shows the cached volumes whose covers
 * are already on the device. Button clicks come back as UPDATE_ACTION broadcasts to
 * handleCallback. When the cache is short, requestMoreData loads the category on a background
 * task, saves it under a per-category preference key and posts another update, with retries
 * counted per category across all instances.
 */
package com.mirivio.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.SpotlightItem;
import com.mirivio.android.content.VolumeCoverInfo;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.storecategories.CategoriesProvider;
import com.mirivio.android.providers.storecategories.Category;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builder to take care of the Kobo Store widget.
 */
public class StoreWidgetBuilder extends CachedWidgetBuilder<SpotlightItem> {

    /**
     * Action for every button broadcast of this widget. It is built from Application.getContext()
     * when the class loads, so the application context must exist before then.
     */
    public final static String UPDATE_ACTION = Application.getContext().getPackageName() + ".STORE_WIDGET_UPDATE";

    /**
     * Tab index selects the category here and in tabLabels and tabTracking, so all three must keep
     * the same order.
     */
    private static final Category[] tabIDs = new Category[] {Category.NEW_RELEASES, Category.TOP_50};
    public static final int[] tabLabels = Helper.getResourceArrayAsset(R.array.store_widget_category_labels);
    private static final String[] tabTracking = new String[] {"/NewReleases", "/MostPopular"};
    /**
     * Cover image view ids and their clickable container ids are paired by slot index. The length
     * of bookIDs is the number of slots one update fills, so bookCoverIDs must be at least that
     * long.
     */
    private static final int[] bookIDs = Helper.getResourceArrayAsset(R.array.store_widget_book_grid);
    private static final int[] bookCoverIDs = Helper.getResourceArrayAsset(R.array.store_widget_book_cover_grid);

    public static final StoreWidgetBuilder INSTANCE = new StoreWidgetBuilder();
    /**
     * Assigned only in init. The search branch of handleCallback posts to it, so init must run
     * before any search click is handled.
     */
    private Handler handler;

    /**
     * Failed-refill counters, one per category. They are filled for every tab at construction, so
     * get() on a tab category never returns null. All widget instances share them, and they reset
     * when a tab has enough covers or on resetUpdates.
     */
    private final HashMap<Category, AtomicInteger> retryCounts;

    private StoreWidgetBuilder() {
        retryCounts = new HashMap<Category, AtomicInteger>(tabIDs.length);
        for (Category id : tabIDs) {
            retryCounts.put(id, new AtomicInteger());
        }
    }

    @Override
    public void resetUpdates(Context context) {
        // Zeroes each retry counter and clears each tab's saved server call time, so the next
        // update may ask the server again. The call time under the LIBRARY_WIDGET_TAB_CACHE_
        // prefix for Category.TOP_50 is cleared too.
        for (Category id : tabIDs) {
            retryCounts.get(id).set(0);
            WidgetPrefs.getInstance().clearCallTime("STORE_WIDGET_TAB_CACHE_" + id.getCategoryId());
        }

        WidgetPrefs.getInstance().clearCallTime("LIBRARY_WIDGET_TAB_CACHE_" + Category.TOP_50.getCategoryId());
        super.resetUpdates(context);
    }

    @Override
    public WidgetType getType() {
        return WidgetType.STORE;
    }

    @Override
    protected int getCacheMaxSize() {
        // Room for every slot of every tab, e.g. 2 tabs with 6 slots each give 12 entries.
        return tabIDs.length * bookCoverIDs.length;
    }

    @Override
    protected SpotlightItem cacheFallback(String id) {
        return SaxLiveContentProvider.getInstance().getContent(id);
    }

    /**
     * Dispatches on the view id stored in EXTRA_SRC_ITEM and returns false for any other id,
     * including the 0 default when the extra is absent. The tab buttons change the stored tab
     * before posting a redraw. The search intent carries no widget id, so widgetId reads as 0
     * there and is not used.
     */
    public boolean handleCallback(final Context context, Intent intent) {
        boolean retVal = true;
        int tag = intent.getIntExtra("EXTRA_SRC_ITEM", 0);
        int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        switch (tag) {
            case R.id.widget_store_title_back_button:
                tabBack(widgetId);
                postUpdate(context);
                break;
            case R.id.widget_store_title_fwd_button:
                tabFwd(widgetId);
                postUpdate(context);
                break;
            case R.id.widget_store_title_search_button:
                // The search screen opens 150 ms later on the handler created by init.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NavigationHelper.INSTANCE.requestSearchFromWidget(context, getType());
                    }
                }, 150);
                break;
            default:
                retVal = false;
                break;
        }
        return retVal;
    }

    @Override
    public int getLayoutId() {
        return R.layout.widget_store;
    }

    @Override
    public Class<? extends AppWidgetProvider> getProviderClass() {
        return StoreWidgetProvider.class;
    }

    @Override
    public boolean isUpdateNotInstanceSpecific() { return false; }

    /**
     * Returns -1 without drawing. isUpdateNotInstanceSpecific reports false, and the drawing is
     * done by the widgetId overload below.
     */
    @Override
    protected int doUpdate(Context context, RemoteViews rv) {
        return -1;
    }

    /**
     * Rebuilds one instance in this order: the button intents, the title, up to bookIDs.length
     * covers, then the category links. Returns 0 once all views are set.
     */
    @Override
    protected int doUpdate(final Context context, int widgetId, RemoteViews rv) {
        int tabID = getSelectedTab(widgetId);

        Intent updateTabI = new Intent(UPDATE_ACTION);
        updateTabI.putExtra("EXTRA_SRC_ITEM", R.id.widget_store_title_back_button);
        updateTabI.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The three intents differ only in extras, which do not make PendingIntents distinct. The
        // separate request codes (301 and 302 offset per widget instance, and 303) keep
        // FLAG_UPDATE_CURRENT from overwriting one button's or instance's extras with another's.
        PendingIntent updateTab = PendingIntent.getBroadcast(context, 301 + 3 * widgetId, updateTabI, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.widget_store_title_back_button, updateTab);
        updateTabI = new Intent(UPDATE_ACTION);
        updateTabI.putExtra("EXTRA_SRC_ITEM", R.id.widget_store_title_fwd_button);
        updateTabI.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        updateTab = PendingIntent.getBroadcast(context, 302 + 3 * widgetId, updateTabI, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.widget_store_title_fwd_button, updateTab);

        updateTabI = new Intent(UPDATE_ACTION);
        updateTabI.putExtra("EXTRA_SRC_ITEM", R.id.widget_store_title_search_button);
        PendingIntent updateSearch = PendingIntent.getBroadcast(context, 303, updateTabI, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.widget_store_title_search_button, updateSearch);
        updateSearchButton(context, rv, R.id.widget_store_title_search_button, R.id.widget_store_title_search_div);

        Resources resources = context.getResources();

        // tabLabels holds string resource ids, indexed like tabIDs.
        String tabDisplayName = resources.getString(tabLabels[tabID]);
        rv.setTextViewText(R.id.widget_store_title_text, tabDisplayName);

        // Fetch book covers
        int numBooks = bookIDs.length;

        int bookCount = 0;

        List<VolumeCoverInfo> coverIds = new ArrayList<VolumeCoverInfo>(numBooks);
        List<ImageConfig> coverImgs = new ArrayList<ImageConfig>(numBooks);

        // Fills both lists in step from the local cache only, so index i of each refers to the
        // same volume. A server refill runs in the background and reaches the screen through a
        // later update, not this one.
        fetchCovers(context, tabIDs[tabID], coverImgs, coverIds, numBooks);
        // The cache can hold more volumes than there are slots, so only the first numBooks are
        // drawn.
        int gcount = Math.min(coverIds.size(), numBooks);

        for (int i = 0; i < gcount; i++) {
            final String volId = coverIds.get(i).getVolumeID();
            final ImageConfig img = coverImgs.get(i);

            setImage(context, rv, bookIDs[i], img, R.dimen.widget_book_cover_store_width, R.dimen.widget_book_cover_store_height);

            String tracking_path = "/StoreWidget" + tabTracking[tabID];
            PendingIntent pi = createBookDetailIntent(context, volId, this);
            rv.setOnClickPendingIntent(bookCoverIDs[i], pi);
            rv.setViewVisibility(bookCoverIDs[i], View.VISIBLE);

            bookCount++;
        }

        // The loading view shows only when no cover was drawn. Slots past the drawn count are
        // hidden, e.g. 4 covers in 6 slots hides slots 4 and 5.
        rv.setViewVisibility(R.id.widget_store_loading, bookCount == 0 ? View.VISIBLE : View.INVISIBLE);
        if (bookCount < numBooks) {
            for (int i=bookCount; i<numBooks; i++) {
                rv.setViewVisibility(bookCoverIDs[i], View.INVISIBLE);
            }
        }

        //attach listener to tab title
        Category category = tabIDs[tabID];
        // One activity intent opens the category list from the title, the action button and the
        // more area. Its request code is the hash of the label text, so each tab gets its own
        // PendingIntent.
        Intent merchIntent = createMerchListIntent(context, tabLabels[tabID], category.getCategoryId());
        merchIntent = NavigationHelper.INSTANCE.wrapIntentForPostSetup(context, merchIntent);
        PendingIntent merchPI = PendingIntent.getActivity(context, tabDisplayName.hashCode(), merchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.widget_store_title_text, merchPI);
        rv.setOnClickPendingIntent(R.id.widget_store_action_button, merchPI);
        rv.setOnClickPendingIntent(R.id.store_widget_more_hitarea, merchPI);

        addChildOverlay(rv, R.id.widget);
        return 0;
    }

    /**
     * Reads the tab's cached volume list and keeps, in order, only those whose cover is already on
     * the device. Each kept volume and its image config go in at the same index. The count passed
     * on as oldSize is 0 when no cache was loaded, so a missing cache is treated as empty.
     */
    private void fetchCovers(final Context context, final Category category, final List<ImageConfig> coverImgs, final List<VolumeCoverInfo> coverIds, final int numBooks) {
        List<VolumeCoverInfo> cachedIds = new ArrayList<VolumeCoverInfo>(numBooks);
        boolean cacheLoaded = WidgetPrefs.getInstance().loadList("STORE_WIDGET_TAB_CACHE_" + category.getCategoryId(), cachedIds);

        // Keep the cached volumes whose cover image is available locally
        for (VolumeCoverInfo volInfo : cachedIds) {
            ImageConfig imageConfig = new ImageConfig(volInfo.getImageID(), ImageType.TabOrTOC);
            if (SaxLiveContentProvider.getInstance().hasLocalImage(imageConfig)) {
                coverIds.add(volInfo);
                coverImgs.add(imageConfig);
            }
        }
        requestMoreData(context, category, cacheLoaded ? coverIds.size() : 0, numBooks, this, "STORE_WIDGET_TAB_CACHE_", true);
    }

    /**
     * Launches a background load only when oldSize falls short of count and checkCallTime allows
     * the key. When enough covers are present, the category's retry counter is reset instead. The
     * call time is saved before the task starts, so any update arriving in between sees this
     * request through that check.
     */
    private void requestMoreData(final Context context, final Category category, final int oldSize, final int count, final WidgetBuilder builder, final String key, final boolean fetchImage) {
        if (oldSize >= count) {
            retryCounts.get(category).set(0); //Reset retryCount if we have what we need
        }
        else if (WidgetPrefs.getInstance().checkCallTime(key + category.getCategoryId())) {
            WidgetPrefs.getInstance().saveCallTime(key + category.getCategoryId());

            new StatelessAsyncTask() {
                @Override
                protected void doTask() {
                    // -1 marks a failed load, whether loadTabsFromServer threw or returned -1
                    // itself.
                    int newDataSize = -1;
                    try {
                        newDataSize = StoreWidgetBuilder.this.loadTabsFromServer(context, category, count, oldSize);
                    }
                    catch (Exception e) {
                        Log.e(StoreWidgetBuilder.class.getName(), "requestMoreData", e);
                    }

                    // Example with count 6 and oldSize 2. A result of 4 redraws at once and counts
                    // no retry. A result of 2 or -1 increments the counter; while it stays at most
                    // 5, the call time is cleared so the next update may ask again. The sixth
                    // shortfall posts nothing and leaves the call time saved.
                    if (newDataSize > oldSize) {
                        //If we have new books:
                        builder.postUpdate(context);
                    }
                    else if ((newDataSize < 0 || newDataSize < count) && retryCounts.get(category).incrementAndGet() <= 5) {
                        //If we have less than the required amount and haven't yet reached the retry limit:
                        WidgetPrefs.getInstance().clearCallTime(key + category.getCategoryId());

                        //Re-update UI with whatever we have so far, which may be what's in the cache, not necessarily what coverIds/coverImgs have
                        builder.postUpdate(context);
                    }
                }
            }.submit();
        }
    }

    /**
     * Loads the category's books from the server and caches those whose cover image could be fetched.
     * @return The number of cached books, or -1 on failure.
     */
    private int loadTabsFromServer(final Context context, final Category category, final int count, final int oldSize) {
        // Walks the books in the order returned and fetches each cover remotely. A book whose
        // cover comes back null is skipped, so the result can be smaller than count even when the
        // server sent more books.
        List<Content> books;
        try {
            // An exception from either provider call returns -1 before anything is cached.
            List<String> merchCrossRevisionIds = CategoriesProvider.getInstance().getCategoryCrossRevisionIds(category, false);
            books = SaxLiveContentProvider.getInstance().getContentsByCrossRevisionId(merchCrossRevisionIds);
        }
        catch (Exception e) {
            Log.e("StoreWidgetBuilder", "loadTabsFromServer", e);
            return -1;
        }

        if (books != null) {
            List<VolumeCoverInfo> coverIds = new ArrayList<VolumeCoverInfo>(count);
            for (Content book : books) {
                ImageConfig imageConfig = new ImageConfig(book.getImageId(), ImageType.TabOrTOC);
                Bitmap coverImage = SaxLiveContentProvider.getInstance().getRemoteImage(imageConfig, true, true);
                if (coverImage != null) {
                    VolumeCoverInfo coverInfo = new VolumeCoverInfo(book.getId(), book.getImageId());
                    coverIds.add(coverInfo);
                    // Keeps the content in this builder's item cache, whose size is bounded by
                    // getCacheMaxSize.
                    saveToCache(book.getId(), book);

                    // Stopping at count avoids fetching more remote covers than one tab can show.
                    if (coverIds.size() >= count) { //Optimization thing
                        break;
                    }
                }
            }

            // A result smaller than the current local count leaves the saved list untouched, e.g.
            // 3 new covers do not replace a cache with 5 usable ones. The save always uses the
            // store tab prefix, whatever key requestMoreData checked.
            if (coverIds.size() >= oldSize) {
                WidgetPrefs.getInstance().saveList("STORE_WIDGET_TAB_CACHE_" + category.getCategoryId(), coverIds);
            }

            return coverIds.size();
        }
        else {
            Log.w("StoreWidgetBuilder", "requestMerchList returned empty");
            return -1;
        }
    }

    /**
     * Gets the VolumeCoverInfo list for use in a widget. Takes the books cached in preferences whose cover image
     * is available locally, and requests more from the server if there are not enough.
     * @param vols The list into which the volume covers are to be injected
     * @param count The desired size of vols
     * @param prefsKey The key prefix for the server call time
     * @param builder The widget builder to identify the widget that's making this call
     */
    public void fetchCovers(final Context context, Category category, List<VolumeCoverInfo> vols, int count, String prefsKey, WidgetBuilder builder) {
        // Asks for at least as many volumes as this widget's own grid, e.g. count 4 with 6 slots
        // requests 6. It reads the store tab cache even when another widget's prefix is passed.
        // The caller's builder is the one redrawn when data arrives.
        int numBooks = Math.max(bookIDs.length, count);
        List<VolumeCoverInfo> cachedIds = new ArrayList<VolumeCoverInfo>(numBooks);
        boolean cacheLoaded = WidgetPrefs.getInstance().loadList("STORE_WIDGET_TAB_CACHE_" + category.getCategoryId(), cachedIds);

        // Keep the cached volumes whose cover image is available locally
        for (VolumeCoverInfo volInfo : cachedIds) {
            ImageConfig imageConfig = new ImageConfig(volInfo.getImageID(), ImageType.TabOrTOC);
            if (SaxLiveContentProvider.getInstance().hasLocalImage(imageConfig)) {
                vols.add(volInfo);
            }
        }

        requestMoreData(context, category, cacheLoaded ? vols.size() : 0, numBooks, builder, prefsKey, false);
    }

    /**
     * Clamps the stored index into the tab range, so an unset or stale value still selects a tab.
     * With two tabs, 5 becomes 1 and -3 becomes 0.
     */
    public int getSelectedTab(int widgetId) {
        int tabID = WidgetPrefs.getInstance().getStoreWidgetSelectedTab(widgetId);
        if (tabID >= tabIDs.length) {
            tabID = tabIDs.length-1;
        }
        if (tabID < 0) {
            tabID = 0;
        }
        return tabID;
    }

    /**
     * Wraps forward past the last tab to 0, e.g. 1 becomes 0 with two tabs.
     */
    public void tabFwd(int widgetId) {
        int tabID = getSelectedTab(widgetId);
        tabID++;
        if (tabID >= tabIDs.length) {
            tabID = 0;
        }
        WidgetPrefs.getInstance().setStoreWidgetSelectedTab(tabID, widgetId);
    }

    /**
     * Wraps back from 0 to the last tab.
     */
    public void tabBack(int widgetId) {
        int tabID = getSelectedTab(widgetId);
        tabID--;
        if (tabID < 0) {
            tabID = tabIDs.length-1;
        }
        WidgetPrefs.getInstance().setStoreWidgetSelectedTab(tabID, widgetId);
    }

    /** Initialize after app initialization */
    public void init() {
        // A Handler created without a Looper binds to the calling thread's Looper, so init must be
        // called on a thread that has one, such as the main thread.
        handler = new Handler();
    }
}
