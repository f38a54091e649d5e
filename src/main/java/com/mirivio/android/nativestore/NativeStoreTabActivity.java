/*
 * An activity that hosts one store-tab fragment showing a single category's contents in a grid.
 * Before the base onCreate runs, the activity creates the fragment and passes it the launching
 * intent's extras, which hold the category id and the display name. The fragment loads content in
 * a task: it maps the category to cross-revision ids, fetches the matching contents, then replaces
 * the adapter's items with them. A failed load shows a connection-error dialog that finishes the
 * activity. A scroll listener asks for further loads near the end of the grid, gated by the
 * isLoading and canLoadMore flags.
 */
package com.mirivio.android.nativestore;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.mirivio.android.ContextMenuDelegate;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.storecategories.CategoriesProvider;
import com.mirivio.android.providers.storecategories.Category;
import com.mirivio.android.screens.AbstractFragmentContainerActivity;
import com.mirivio.android.screens.SlideOutFragmentInterface;
import com.mirivio.android.screens.StoreGridViewAdapter;
import com.mirivio.android.screens.VolumeContextMenuDelegate;
import com.mirivio.android.tw.R;
import com.mirivio.android.views.adapters.BaseContentListAdapter;

import java.util.List;

public class NativeStoreTabActivity extends AbstractFragmentContainerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When the intent has no extras the fragment gets null arguments: getTitle then returns
        // null, and loadItems fails into the connection-error dialog.
        mCurrentFragment = new NativeStoreTabFragment();
        mCurrentFragment.getSupportFragment().setArguments(getIntent().getExtras());
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getTrackingPageName() {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items; the fragment inflates its own menu in its
        // onCreateOptionsMenu.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public ContextMenuDelegate initContextMenuDelegate() {
        return new VolumeContextMenuDelegate(this, false);
    }

    public static class NativeStoreTabFragment extends StoreTabFragment implements SlideOutFragmentInterface {

        /**
         * Created and attached only once, because the base class keeps the same grid view across
         * view re-creation.
         */
        private RecyclerView.OnScrollListener loadMoreScrollListener;
        /**
         * Cleared when a load returns fewer than 24 items, and never set back to true, so
         * scrolling stops triggering loads for the rest of the fragment's life.
         */
        private boolean canLoadMore = true;
        /**
         * True from the start of loadItems until onPostExecute, so scrolling cannot start a second
         * load while one is running.
         */
        private boolean isLoading = false;
        private View loadingState;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View main = super.onCreateView(inflater, container, savedInstanceState);
            // The base class returns its cached root view, so the progress view is looked up only
            // the first time.
            if (loadingState == null) {
                loadingState = main.findViewById(R.id.progress_large);
            }
            return main;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if (loadMoreScrollListener == null) {
                loadMoreScrollListener = new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        // Checks for scroll down
                        if (dy > 0) {
                            int firstVisibleItem = ((GridLayoutManager) gridView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                            firstVisibleItem = ((GridLayoutManager) gridView.getLayoutManager()).findFirstVisibleItemPosition();
                            int lastVisibleItem = ((GridLayoutManager) gridView.getLayoutManager()).findLastVisibleItemPosition();

                            int totalItemCount = getAdapter().getItemCount();
                            // For example, with 40 items, the first visible at 30 and the last at
                            // 38, count is 8 and 40 - 38 = 2 is below 5, so a load starts. With an
                            // empty grid both positions are -1, so count is 0 and nothing loads.
                            int count = lastVisibleItem - firstVisibleItem;
                            if ((totalItemCount - (firstVisibleItem + count)) < 5 &&
                                    count > 0 && !isLoading && canLoadMore) {
                                // Loads started by scrolling are skipped while offline, but the
                                // load in onActivityCreated has no such check.
                                if (LiveContentRepository.getInstance().isConnected()) {
                                    loadItems();
                                }
                            }
                        }
                    }
                };
                gridView.addOnScrollListener(loadMoreScrollListener);
            }
            // Runs on every onActivityCreated, whether or not items are already shown.
            loadItems();
        }

        @Override
        protected int getLayoutId() {
            return R.layout.native_store_tab;
        }

        @Override
        protected BaseContentListAdapter initAdapter() {
            return new StoreGridViewAdapter(getActivity());
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.native_store_page_menu, menu);
        }

        @Override
        public String getTitle() {
            Bundle args = getArguments();
            return args != null ? args.getString("TabDisplayName") : null;
        }

        @Override
        public AnalyticsConstants.AnalyticPageView getTrackingEvent() {
            return null;
        }

        @Override
        public Fragment getFragment() {
            return null;
        }

        @Override
        public android.support.v4.app.Fragment getSupportFragment() {
            return this;
        }

        private void loadItems() {
            isLoading = true;
            // The arguments are captured here for use inside the task; if they are null, the
            // getString call throws inside the try and the task yields null.
            final Bundle args = getArguments();
            AsyncResultTask<List<Content>> task = new AsyncResultTask<List<Content>>() {
                @Override
                protected List<Content> createResult() {
                    try {
                        final Category category = new Category(
                                args.getString("CategoryId"));
                        List<String> crossRevisionIds = CategoriesProvider.getInstance().getCategoryCrossRevisionIds(category, false);
                        return SaxLiveContentProvider.getInstance().getContentsByCrossRevisionId(crossRevisionIds);
                    } catch (Exception e) {
                    }
                    // Null here stands for any failure, and onPostExecute treats it as a
                    // connection error.
                    return null;
                }

                @Override
                protected void onPostExecute(List<Content> contents) {
                    isLoading = false;
                    final FragmentActivity activity = getActivity();
                    // If the fragment has been detached there is nothing to update, but isLoading
                    // has already been cleared.
                    if (activity == null) {
                        return;
                    }
                    loadingState.setVisibility(View.GONE);
                    // The adapter is cleared before every result, so the grid holds only the
                    // latest load. An empty list leaves the grid empty and shows no dialog.
                    getAdapter().clear();
                    if (contents == null) {
                        DialogFactory.getConnectionErrorDialog(activity, new Runnable() {
                            @Override
                            public void run() {
                                // Dismissing the error closes the whole store-tab activity.
                                activity.finish();
                            }
                        }).show(activity);

                    } else if (!contents.isEmpty()) {
                        for (Content c : contents) {
                            getAdapter().add(c);
                        }
                        getAdapter().notifyDataSetChanged();
                        // A result shorter than 24 items turns off loading on scroll, as described
                        // for canLoadMore.
                        if (contents.size() < 24) {
                            canLoadMore = false;
                        }
                    }
                }
            };
            task.submit();
        }
    }
}
