/*
 * Supplies the book carousel for the first-run screen. The activity picks a list through
 * onFeedChanged, which sets the current list and asks the adapter to reload its content. The
 * adapter's loading task calls getSelectedList, which fetches each list's contents once and caches
 * them per enum key; the map is locked on each access and the current key is volatile, so a load
 * sees the latest choice. onStart must run after the activity's layout is set, because the
 * adapter's sizing and empty-state callbacks read the views that onStart assigns.
 */
package com.mirivio.android.ftux;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ListItem;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.storecategories.CategoriesProvider;
import com.mirivio.android.providers.storecategories.Category;
import com.mirivio.android.screens.home.CarouselAdapter;
import com.mirivio.android.tw.R;
import com.mirivio.android.views.CoverItemView;
import com.mirivio.android.views.HorizontalListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class FTEListController {
    private final Map<FTEListItem, List<ListItem>> mLists;
    /**
     * The field initializer runs before the constructor body; its order fixes spinner positions,
     * so index 0 is TOP_50 and index 1 is FREE_EBOOKS unless a subclass overrides initListItems.
     */
    private final List<FTEListItem> mListItems = initListItems();
    private View mEmptyState;
    private HorizontalListView mListView;
    protected FTECarouselAdapter mAdapter;
    protected volatile FTEListItem mCurrentList;
    protected FTEActivity mActivity;
    /**
     * Suppresses switch analytics for the initial selection made by the activity; only later
     * changes are tracked.
     */
    private boolean mFirstTimeSelection = true;

    public FTEListController(final FTEActivity fteActivity) {
        mActivity = fteActivity;
        mAdapter = initCarouselAdapter(fteActivity);
        mLists = new EnumMap<FTEListItem, List<ListItem>>(FTEListItem.class);
    }

    protected FTECarouselAdapter initCarouselAdapter(FTEActivity fteActivity) {
        return new FTECarouselAdapter(fteActivity, this);
    }

    protected List<FTEListItem> initListItems() {
        return Arrays.asList(FTEListItem.TOP_50, FTEListItem.FREE_EBOOKS);
    }

    public void onStart() {
        mListView = (HorizontalListView) mActivity.findViewById(R.id.content_container);
        mEmptyState = mActivity.findViewById(R.id.fte_empty_list_error);
        mListView.setAdapter(mAdapter);
    }

    public void onConfigurationChanged() {
        mAdapter.resetItemWidth();
    }

    public void onFeedChanged(int position) {
        final FTEListItem item = mListItems.get(position);
        // Selecting the list already shown returns without reloading or scrolling, which absorbs
        // the spinner listener firing for the item that setupSpinner already applied.
        if (mCurrentList != item) {
            mCurrentList = item;
            mAdapter.loadContentInBackground();
            mListView.scrollToTop();

            if (!mFirstTimeSelection) {
                Analytics.trackFteSwitchList(mCurrentList.getName());
            }

            mFirstTimeSelection = false;
        }
    }

    public List<FTEListItem> getListItems() {
        return Collections.unmodifiableList(mListItems);
    }

    public FTEListItem getDefaultListItem() {
        // A device flag chooses which of the two default lists opens first.
        return DeviceFactory.INSTANCE.showFTEFreeList() ? FTEListItem.FREE_EBOOKS : FTEListItem.TOP_50;
    }

    public int getListItemIndex(FTEListItem listItem) {
        // Returns -1 for an item not present in mListItems.
        return mListItems.indexOf(listItem);
    }

    public List<ListItem> getSelectedList() {
        // Reads the volatile key once, so the lookup and the store use the same key even if the
        // selection changes during the fetch. The fetch itself runs outside the lock, so two loads
        // of the same key can both fetch, and the later put replaces the earlier one.
        final FTEListItem current = mCurrentList;
        List<ListItem> selectedList;
        synchronized (mLists) {
            selectedList = mLists.get(current);
        }
        if (selectedList == null) {
            selectedList = fillSelectedList(current);
            synchronized (mLists) {
                mLists.put(current, selectedList);
            }
        }
        return selectedList;
    }

    protected List<ListItem> fillSelectedList(FTEListItem list) {
        List<ListItem> listItems;
        try {
            listItems = new ArrayList<ListItem>();
            // An item with no category, such as RECOMMENDATIONS, yields an empty list. Any
            // exception yields an immutable empty list, which getSelectedList then caches, so that
            // list is not fetched again by this controller.
            if (list.getCategory() != null) {
                List<String> crossRevisionIds = CategoriesProvider.getInstance().getCategoryCrossRevisionIds(list.getCategory(), true);
                listItems.addAll(SaxLiveContentProvider.getInstance().getContentsByCrossRevisionId(crossRevisionIds));
            }
        } catch (Exception e) {
            Log.e(FTEListController.class.getSimpleName(), "Error fetching category", e);
            listItems = Collections.emptyList();
        }
        return listItems;
    }

    /**
     * Each constant pairs a string resource shown to the user, a category to fetch, and a fixed
     * English name sent to analytics. The spinner's ArrayAdapter displays toString, which resolves
     * the resource text.
     */
    public static enum FTEListItem {
        TOP_50(R.string.fte_top_50_list, Category.TOP_50, "Top 50"),
        FREE_EBOOKS(R.string.fte_free_list, Category.FREE_EBOOKS, "Free"),
        RECOMMENDATIONS(R.string.fte_recommendations, null, "Recommendations"),
        OVERALL_RANKING(R.string.fte_overall_ranking, Category.TOP_50, "Overall Ranking");

        private final int mDisplayTitle;
        private final Category mCategory;
        private final String mName;

        private FTEListItem(int displayResource, Category category, String englishName) {
            mDisplayTitle = displayResource;
            mCategory = category;
            mName = englishName;
        }

        public Category getCategory() {
            return mCategory;
        }

        public String getName() {
            return mName;
        }

        @Override
        public String toString() {
            return Application.getContext().getString(mDisplayTitle);
        }
    }

    /**
     * Binds cached Content items to cover views, sizes each item from the carousel height,
     * switches between the carousel and the empty-state view, and opens an item's information page
     * on click. The activity is held weakly for click navigation.
     */
    public static class FTECarouselAdapter extends CarouselAdapter {

        private int mItemWidth;
        private final FTEListController mListController;
        protected final WeakReference<Activity> mActivityRef;

        public FTECarouselAdapter(Activity activity, FTEListController listController) {
            super(activity);
            mListController = listController;
            mActivityRef = new WeakReference<>(activity);
        }

        @Override
        protected View setupItemView(int position, View convertView, ViewGroup parent) {
            final Content item = (Content) getItem(position);

            // A recycled view only gets its image updated; a new CoverItemView is created only
            // when there is nothing to reuse.
            CoverItemView coverItem = (CoverItemView) convertView;

            if (coverItem == null) {
                coverItem = new CoverItemView(parent.getContext(), R.layout.fte_carousel_item, item.getId(), item.getImageId(), null);
            } else {
                coverItem.setImage(item.getId(), item.getImageId(), null);
            }

            return coverItem;
        }

        @Override
        protected void setupMargins(final ViewGroup parent, final View view) {
            super.setupMargins(parent, view);

            // The width is computed once and cached: a carousel 500px tall gives items 400px wide.
            // resetItemWidth clears it on configuration change, so the next call recomputes it
            // from the new height, while item height always follows the current carousel height.
            if (mItemWidth == 0) {
                mItemWidth = (int) (mListController.mListView.getHeight() * 0.8);  //force to never break the boundary of container
            }
            view.getLayoutParams().width = mItemWidth;
            view.getLayoutParams().height = mListController.mListView.getHeight();
        }

        @Override
        protected int getItemMarginResource() {
            return R.dimen.fte_carousel_item_margin;
        }

        @Override
        protected List<? extends ListItem> runContentLoadingTask() {
            // Delegates to the controller's per-list cache, so switching back to a list already
            // loaded does not fetch it again.
            return mListController.getSelectedList();
        }

        @Override
        protected void onContentChanged(int estimateCount, Object... params) {
            // A count of zero hides the carousel and shows the empty-state view; any other count
            // does the reverse.
            if (estimateCount == 0) {
                mListController.mListView.setVisibility(View.GONE);
                mListController.mEmptyState.setVisibility(View.VISIBLE);
            } else {
                mListController.mListView.setVisibility(View.VISIBLE);
                mListController.mEmptyState.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onItemClick(View view, String itemId) {
            // If the activity has already been collected, the click is ignored.
            final Activity activity = mActivityRef.get();

            if (activity != null) {
                NavigationHelper.INSTANCE.goToInformationPageForNewFTE(
                        activity,
                        itemId,
                        null,
                        AnalyticsConstants.AnalyticPageView.FTE.getUrl(),
                       AnalyticsConstants.Origin.NotApplicable);
            }
        }

        protected void resetItemWidth() {
            mItemWidth = 0;
        }
    }



}
