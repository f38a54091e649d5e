/*
 * Shows one library shelf in an AutoSpanGridView, loads its contents in the background, then keeps
 * the adapter current from broadcasts, download callbacks and library sync results. The shelf id
 * travels through the fragment arguments and a stored setting. setShelf resolves the id to a
 * Shelf, rebinds the adapter and starts a LoadShelfTask, whose result replaces the adapter
 * contents and attaches the empty-state listener. Later changes arrive piece by piece: addContent,
 * handleSync and the libraryReceiver branches load items off the main thread, usually remove
 * matching ids first, then insert using the shelf's sort type. onCreateView must run before the
 * shelf is loaded, since setShelf only loads once the grid view it creates exists.
 */
package com.mirivio.android.library;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.tasks.BaseAsyncTask;
import com.garridex.readerlibrary.util.DownloadListenerManager;
import com.garridex.readerlibrary.util.DownloadStatusListener;
import com.mirivio.android.Application;
import com.mirivio.android.ContextMenuDelegate;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.ListItem;
import com.mirivio.android.content.Shelf;
import com.mirivio.android.content.SortType;
import com.mirivio.android.content.filters.FilterType;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.dialog.context.ContextMenuHelper;
import com.mirivio.android.download.DownloadOptionsMenuDelegate;
import com.mirivio.android.helpers.LocalDataHelper;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.enums.ProductType;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.providers.tags.DefaultTagIds;
import com.mirivio.android.providers.tags.TagActionIds;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.screens.MainNavFragment;
import com.mirivio.android.screens.ShelfPagingFragment;
import com.mirivio.android.screens.SlideOutFragmentInterface;
import com.mirivio.android.screens.TabViewType;
import com.mirivio.android.screens.VolumeContextMenuDelegate;
import com.mirivio.android.screens.nav.NavOptionsMenuDelegate;
import com.mirivio.android.screens.nav.ViewTypeOptionsMenuDelegate;
import com.mirivio.android.sideloading.ImportSideLoadedItemsTask;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.FilterFooter;
import com.mirivio.android.ui.Filterable;
import com.mirivio.android.ui.PullToRefreshLayout;
import com.mirivio.android.ui.Sortable;
import com.mirivio.android.util.ConnectionUtil;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.RxHelper;
import com.mirivio.android.views.AutoSpanGridView;
import com.mirivio.android.views.list.ListDropShadowTopNavHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The fragment is its own listener for download status, view type changes, filtering,
 * pull-to-refresh scroll checks and sorting, so every one of those callbacks acts on the same
 * shelf and adapter fields.
 */
public class ShelfFragment extends MainNavFragment implements DownloadStatusListener, SlideOutFragmentInterface, ViewTypeOptionsMenuDelegate.ViewTypeChangeListener, Filterable, PullToRefreshLayout.PullToRefreshable, Sortable {
    /**
     * A single listener is passed to both sync subscriptions, the automatic one in
     * subscribeToLibrarySync and the manual refresh from the menu, so results from either path are
     * handled the same way.
     */
    private final ShelfFragmentLibrarySyncListener mLibrarySyncListener = new ShelfFragmentLibrarySyncListener(this);

    private AutoSpanGridView gridView;
    private FrameLayout gridViewContainer;
    private ViewGroup layout;
    View loadingSpinner;
    protected Shelf shelf;
    LibraryGridViewAdapter libraryAdapter;
    /**
     * Stays -1 until onCreateView records the real orientation. onConfigurationChanged compares
     * against it, so the filter footer is reattached only when the orientation actually flips and
     * not on other configuration changes.
     */
    private int previousOrientation = -1;
    /**
     * Starts true, so isLoading reports loading before the first LoadShelfTask finishes. The task
     * sets it true only when it shows a spinner and clears it in onPostExecute or onCancelled.
     */
    private boolean mIsLoading = true;
    /**
     * Built in the constructor with this fragment as the listener, so view type choices from the
     * menu come back through onViewTypeChanged.
     */
    private final NavOptionsMenuDelegate viewOptionsMenuDelegate;

    private FilterFooter mFilterFooter;

    /**
     * A fragment created without arguments is seeded with the last shelf id saved in settings, so
     * it reopens the previously selected shelf. setShelf later writes the resolved id back to both
     * the arguments and the setting.
     */
    public ShelfFragment() {
        if (getArguments() == null) {
            Bundle args = new Bundle();
            args.putString("SHELF_ID", SettingsProvider.StringPrefs.SETTINGS_LIBRARY_SHELF.get());
            setArguments(args);
        }
        viewOptionsMenuDelegate = new ViewTypeOptionsMenuDelegate(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view hierarchy is inflated once and the same layout is returned on later calls. The
        // grid, its padding decoration and the filter footer are therefore set up only once per
        // fragment instance.
        if (layout == null) {
            layout = (ViewGroup) inflater.inflate(R.layout.shelf_grid_view, container, false);
            loadingSpinner = layout.findViewById(R.id.loading_spinner);
            gridView = (AutoSpanGridView)layout.findViewById(R.id.grid_view);
            // The same padding goes on every item through the decoration and on the grid itself.
            // setViewType adds twice this value to the item width to account for the left and
            // right padding.
            final int itemPadding = getItemPadding();

            AutoSpanGridView.PaddingItemDecoration paddingItemDecoration = new AutoSpanGridView.PaddingItemDecoration();
            paddingItemDecoration.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
            gridView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
            gridView.addItemDecoration(paddingItemDecoration);
            // With no item animator, bulk removals and sorted inserts show at once without change
            // animations.
            gridView.setItemAnimator(null);
            setupFilterFooterIfNeeded();

            // Recorded so onConfigurationChanged can tell a real orientation change from other
            // configuration changes.
            previousOrientation = getResources().getConfiguration().orientation;
        }
        return layout;
    }

    /**
     * A footer is made only when the shelf reports supported filters. While shelf is still null,
     * getSupportedFilters returns an empty set, and then no footer is created and mFilterFooter
     * stays null.
     */
    private void setupFilterFooterIfNeeded() {
        gridViewContainer = (FrameLayout) layout.findViewById(R.id.grid_view_container);
        if (!getSupportedFilters().isEmpty()) {
            // Tapping the footer clears the filter through applyFilter, which also hides the
            // footer through handleFilterFooter.
            View.OnClickListener clickListener = view -> applyFilter(FilterType.NONE);
            mFilterFooter = new FilterFooter(getContext(), clickListener, getAppliedFilter());
            mFilterFooter.attachToContainer(gridViewContainer);
            mFilterFooter.observeChangesOf(gridView);
        }
    }

    /**
     * canScrollVertically(-1) is false when nothing lies above the visible rows. A null grid
     * counts as not at the top, so canScrollUp returns true until the view exists.
     */
    private boolean isScrolledToTop() {
        return gridView != null && !gridView.canScrollVertically(-1);
    }

    @Override
    public boolean canScrollUp() {
        return !isScrolledToTop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // listen for custom shelf tag changes unless the arguments turn it off
        Bundle args = getArguments();
        // Defaults to true when the key or the whole bundle is absent. When false, the tag action
        // filters are not registered below, so those broadcasts never reach libraryReceiver.
        boolean receiveCustomShelfActions = args == null || args.getBoolean("RECEIVE_CUSTOM_SHELF_ACTIONS", true);
        // Created only on the first call. currentShelfOnly defaults to false unless the arguments
        // ask to limit downloads to the current shelf.
        if (downloadOptionsMenuDelegate == null) {
            boolean currentShelfOnly = args != null && args.getBoolean("DOWNLOAD_CURRENT_SHELF_CONTENTS_ONLY", false);
            downloadOptionsMenuDelegate = new DownloadOptionsMenuDelegate(getActivity(), getLibraryAdapter(), currentShelfOnly);
        }

        // Any earlier sync subscription is dropped inside subscribeToLibrarySync, so calling this
        // again does not stack listeners.
        subscribeToLibrarySync();

        String shelfId = args.getString("SHELF_ID");

        // With reloadContents true and the grid already created in onCreateView, this attaches the
        // adapter and starts the background load of the shelf.
        setShelf(shelfId, true);
        // Registered here and removed in onDestroy. It drives onStatusChanged and
        // onOpenableChanged.
        DownloadListenerManager.getInstance().addDownloadStatusListener(this);
        // One receiver handles every action, and onReceive branches on the action string.
        // Everything registered here is unregistered together in onDestroy.
        Helper.registerBroadcastReciever(getActivity(), libraryReceiver,
                new IntentFilter(SaxLiveContentProvider.VOLUME_REMOVED_FROM_LIBRARY_ACTION),
                new IntentFilter("com.mirivio.android.tw.BookProgressChanged"),
                new IntentFilter("com.mirivio.android.tw.DateLastReadChanged"),
                new IntentFilter("com.mirivio.android.tw.BookClosed"),
                new IntentFilter("com.mirivio.android.tw.BooksClosed"),
                new IntentFilter(SaxLiveContentProvider.VOLUME_ARCHIVED_ACTION),
                new IntentFilter("com.mirivio.android.tw.BookAddedToLibrary"),
                new IntentFilter("com.mirivio.android.tw.LibrarySyncFinishedAction"),
                new IntentFilter(ImportSideLoadedItemsTask.VOLUMES_IMPORTED_ACTION),
                new IntentFilter(UserProvider.LOADED_USER_PROFILE),
                LocalDataHelper.CLEAR_LOCAL_DATA_ACTION_FILTER,
                new IntentFilter("KOBO_SUBSCRIPTION_STATUS_CHANGED"));
        if (receiveCustomShelfActions) {
            Helper.registerBroadcastReciever(getActivity(), libraryReceiver,
                    TagActionIds.SYNC_FINISHED_FILTER, TagActionIds.CONTENT_SYNC_FINISHED_FILTER,
                    TagActionIds.SHELF_ID_CHANGE_FILTER);
        }

        // onActivityCreated can run again on the same instance while the cached layout and grid
        // are reused. The old listener is removed first so scroll callbacks are not delivered
        // twice.
        if (mScrollListener != null) {
            gridView.removeOnScrollListener(mScrollListener);
        }
        mScrollListener = new RecyclerView.OnScrollListener() {
            // The helper is created once per listener and bound to the go-top button and
            // drop-shadow views inside the layout.
            ListDropShadowTopNavHelper delegate = new ListDropShadowTopNavHelper(getActivity(), layout, gridView, R.id.go_top, R.id.drop_shadow, false);

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                delegate.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int firstItemIndex = ((LinearLayoutManager) gridView.getLayoutManager()).findFirstVisibleItemPosition();
                int lastItemIndex = ((LinearLayoutManager) gridView.getLayoutManager()).findLastVisibleItemPosition();

                // This counts the gap between the two positions rather than the positions
                // themselves: first 4 and last 11 give 7.
                int visibleItemCount = lastItemIndex - firstItemIndex;
                delegate.onScroll(recyclerView, firstItemIndex, visibleItemCount, libraryAdapter.getItemCount());
            }
        };
        gridView.addOnScrollListener(mScrollListener);
    }

    /**
     * Kept in a field so the next onActivityCreated can remove it before adding a new one.
     */
    private RecyclerView.OnScrollListener mScrollListener;

    private Subscription mLibrarySyncSubscription;

    /**
     * Unsubscribing first leaves at most one sync subscription alive. Errors go to an RxHelper
     * error action tagged with the class name and a message.
     */
    private void subscribeToLibrarySync() {
        RxHelper.unsubscribe(mLibrarySyncSubscription);
        mLibrarySyncSubscription = LibrarySyncManager.INSTANCE.doLibrarySyncIfNeeded()
            .subscribe(mLibrarySyncListener, RxHelper.errorAction(ShelfFragment.class.getSimpleName(), "Error doing library sync"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.library_page_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The parent class gets the first chance. Only unhandled items fall through to this
        // switch, and unknown ids go to the view type delegate and then to the download delegate.
        if (!super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.refresh_library_menu_item:
                    if (getTrackingEvent() != null) {
                        // Analytics are sent only when the shelf type has a tracking event,
                        // because getTrackingEvent can return null.
                        Analytics.trackManualSync(AnalyticsConstants.Origin.Menu, LibrarySyncManager.INSTANCE.getTimeSincePrevSync(), getTrackingEvent().getUrl());
                    }
                    // always refresh using library sync regardless of what shelf this is
                    RxHelper.unsubscribe(mLibrarySyncSubscription);
                    mLibrarySyncSubscription = LibrarySyncManager.INSTANCE.doLibrarySyncWithErrorToast()
                            .subscribe(mLibrarySyncListener, RxHelper.errorAction(ShelfFragment.class.getSimpleName(), "Error doing library sync"));
                    break;
                case R.id.library_sort_menu_item:
                    // The supported sort types are copied into a list for the dialog. The chosen
                    // type comes back through changeSortType on this fragment.
                    ContextMenuHelper.showSortingDialog(getActivity(), this, new ArrayList<SortType>(shelf.getSupportedSortTypes()));
                    break;
                case R.id.edit_custom_shelf_menu_item:
                    NavigationHelper.INSTANCE.launchCustomizeCustomShelfActivity(getActivity(), shelf.getId());
                    break;
                case R.id.remove_items_item:
                    NavigationHelper.INSTANCE.launchStorageManagement(getActivity());
                    break;
                default:
                    // handled stays false only when neither delegate recognises the item, so the
                    // method then reports the menu item as unhandled.
                    handled = viewOptionsMenuDelegate.onOptionsItemSelected(item);
                    if (!handled && downloadOptionsMenuDelegate != null) {
                        handled = downloadOptionsMenuDelegate.onOptionsItemSelected(item);
                    }
                    break;
            }
        }
        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        boolean isAnonymous = UserProvider.getInstance().isAnonymousUser();
        // Edit is offered only for custom shelves. setShelf and the receiver call
        // invalidateOptionsMenu, so this runs again whenever the shelf changes.
        menu.findItem(R.id.edit_custom_shelf_menu_item).setVisible(shelf != null && shelf.getType() == LibraryListType.CUSTOM);
        menu.findItem(R.id.refresh_library_menu_item).setVisible(!isAnonymous);
        // Refresh is disabled while a sync runs, so a second manual sync cannot start from the
        // menu.
        menu.findItem(R.id.refresh_library_menu_item).setEnabled(!LibrarySyncManager.INSTANCE.isSyncInProgress());
        menu.findItem(R.id.library_sort_menu_item).setVisible(!isAnonymous);
        menu.findItem(R.id.side_loading_menu_item).setVisible(!isAnonymous);
        menu.findItem(R.id.remove_items_item).setVisible(!isAnonymous);

        viewOptionsMenuDelegate.onPrepareOptionsMenu(menu);
        if (downloadOptionsMenuDelegate != null) {
            downloadOptionsMenuDelegate.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The saved view type is reapplied on every resume, so a change made elsewhere shows when
        // the user returns.
        setViewType(TabViewType.fromInt(SettingsProvider.IntPrefs.SETTINGS_VIEW_TYPE.get()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors what onActivityCreated set up: the download listener, the sync subscription and
        // the broadcast receivers.
        DownloadListenerManager.getInstance().removeDownloadStatusListener(this);
        RxHelper.unsubscribe(mLibrarySyncSubscription);

        Helper.unregisterBroadcastReceivers(getActivity(), libraryReceiver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The adapter is told about every configuration change. The footer is reattached only when
        // the orientation changed.
        if (libraryAdapter != null) {
            libraryAdapter.onConfigurationChanged();
        }
        if (mFilterFooter != null && gridViewContainer != null) {
            if (previousOrientation != newConfig.orientation) {
                mFilterFooter.reattachToContainer(gridViewContainer);
                previousOrientation = newConfig.orientation;
            }
        }
    }

    /**
     * Subclasses can override this. The value pads the grid, pads each item and is added twice to
     * the item width in setViewType.
     */
    protected int getItemPadding() {
        return getResources().getDimensionPixelSize(R.dimen.recommendations_side_padding);
    }

    /**
     * The item width is the cover container width plus twice the padding in grid mode, or the list
     * item width plus twice the padding otherwise. For example, a 120px cover with 8px padding
     * gives 136px.
     */
    private void setViewType(TabViewType viewType) {
        libraryAdapter.setViewType(viewType);
        int sidePadding = getItemPadding() * 2;
        if (libraryAdapter.getViewType() == TabViewType.GridView) {
            gridView.setItemWidth(getResources().getDimensionPixelSize(R.dimen.library_shelf_cover_container_width) + sidePadding);
        }
        else {
            gridView.setItemWidth(getItemListViewWidth() + sidePadding);
        }
    }

    protected int getItemListViewWidth() {
        return getResources().getDimensionPixelSize(R.dimen.library_list_item_container_width);
    }

    /**
     * Called only from LoadShelfTask when the user moves to a shelf with a different id, so a page
     * view is tracked for each real shelf switch.
     */
    private void onContentsChanged() {
        trackPageView();
    }

    public void setShelf(String shelfId, boolean reloadContents) {
        setShelf(shelfId, reloadContents, true);
    }

    /**
     * An unknown or null id falls back to the default ALL shelf. The resolved id is stored in the
     * arguments and the setting, so a recreated or new fragment reopens the same shelf. Before the
     * fragment is added or the grid exists, only the shelf and the stored id change and nothing is
     * loaded.
     */
    final void setShelf(String shelfId, boolean reloadContents, boolean showSpinner) {
        Shelf previousShelf = shelf;

        shelf = TagsProvider.getInstance().getDefaultOrCustomShelf(shelfId);
        if (shelf == null) { // if we don't have a shelf with the given ID set the default
            shelf = TagsProvider.getInstance().getDefaultShelf(DefaultTagIds.ALL);
        }
        getArguments().putString("SHELF_ID", shelf.getId()); // keep the id in the arguments
        SettingsProvider.StringPrefs.SETTINGS_LIBRARY_SHELF.put(shelf.getId()); // remember the selected shelf

        if (isAdded() && gridView != null) {
            getActivity().invalidateOptionsMenu();

            if (reloadContents) {
                // The adapter is set on the grid before the load starts. The task receives the
                // shelf both in its constructor and as the execute parameter.
                gridView.setAdapter(getLibraryAdapter());
                getShelfLoadingTask(shelf, previousShelf, showSpinner).submit(shelf);
            }
        }
    }

    /**
     * When set, connection and sync error dialogs are forwarded to this parent instead of being
     * shown by this page.
     */
    private MainNavFragment mParentFragment;

    public void setParentFragment(ShelfPagingFragment parentFragment) {
        this.mParentFragment = parentFragment;
    }

    @Override
    public String getTitle() {
        // Returns an empty title while no shelf is set.
        return shelf != null ? shelf.getName() : "";
    }

    /**
     * This is a support-library fragment, so the framework Fragment accessor returns null and
     * getSupportFragment returns this.
     */
    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public android.support.v4.app.Fragment getSupportFragment() {
        return this;
    }

    @Override
    public AnalyticsConstants.AnalyticPageView getTrackingEvent() {
        // Null when there is no shelf or its type has no analytics. Callers such as
        // onOptionsItemSelected check for null.
        return shelf != null && shelf.getType().hasAnalytics() ? shelf.getType().getAnalyticPageView() : null;
    }

    @Override
    public ContextMenuDelegate initContextMenuDelegate() {
        return new VolumeContextMenuDelegate(getKoboActivity(), true);
    }

    /**
     * Created lazily on first use with whatever shelf is current then. Later shelf switches update
     * it through setShelf in LoadShelfTask instead of replacing it.
     */
    protected LibraryGridViewAdapter getLibraryAdapter() {
        if (libraryAdapter == null) {
            libraryAdapter = initAdapter();
        }
        return libraryAdapter;
    }

    /**
     * Subclasses can override this to supply a different adapter. The base version binds the
     * current shelf.
     */
    protected LibraryGridViewAdapter initAdapter() {
        return new LibraryGridViewAdapter(getActivity(), shelf);
    }

    /**
     * Loads one item off the main thread and re-inserts it in sorted position. A null result, for
     * example an unknown id, changes nothing. The old copy is always removed first, so for a book
     * whose last-read date changed on a shelf sorted by recent reading, the item leaves its old
     * slot and is inserted where the sort now places it.
     */
    final void addContent(final String contentId) {
        new AsyncResultTask<LibraryItem<Content>>() {
            @Override
            protected LibraryItem<Content> createResult() {
                return SaxLiveContentProvider.getInstance().getLibraryItem(contentId);
            }

            @Override
            protected void onPostExecute(LibraryItem<Content> content) {
                if (content != null) {
                    // first remove it in case of duplicates
                    libraryAdapter.removeItem(o -> TextUtils.equals(o.getId(), content.getId()));
                    // On a custom shelf an item is re-added only if its id is in the shelf's
                    // stored content ids. Otherwise the removal above leaves it out of the grid.
                    if (shelf.getType() == LibraryListType.CUSTOM) {
                        // custom shelves check shelf membership instead of the shelf type filter
                        Collection<String> contentIds = TagsProvider.getInstance().getCustomShelfContentIds(shelf.getId());
                        if (contentIds.contains(content.getId())) {
                            // add the content after removing it from the adapter in case it is already in the adapter
                            List<LibraryItem<Content>> contents = new ArrayList<LibraryItem<Content>>();
                            contents.add(content);
                            libraryAdapter.addBySortType(contents, shelf.getSortType());
                        }

                    } else if (shelf.getType().shouldAddToListAdapter(content)) {
                        List<LibraryItem<Content>> contents = new ArrayList<LibraryItem<Content>>();
                        contents.add(content);
                        libraryAdapter.addBySortType(contents, shelf.getSortType());
                        handleFilterFooter(getAppliedFilter());
                    }
                }
            }
        }.submit();
    }

    /**
     * When the whole library is empty and a filter is active, the filter is reset to NONE, because
     * filtering cannot explain the emptiness. After that reset, getAppliedFilter returns NONE, so
     * the BOOKS_TAB case shows the normal empty state instead of the filter one.
     */
    private void createEmptyState(LinearLayout listContainer, LibraryListType shelfType, boolean isLibraryEmpty) {
        if (isLibraryEmpty && shelf != null && getAppliedFilter() != FilterType.NONE) {
            shelf.applyFilter(FilterType.NONE);
            handleFilterFooter(FilterType.NONE);
            libraryAdapter.updateSortHeaderStatus();
        }
        EmptyStateBuilder builder = new EmptyStateBuilder(listContainer);
        builder.setEmptyStateImage(R.drawable.empty_state_book_icon);
        switch (shelfType) {
            case BOOKS_TAB:
                // The filter empty state appears only when a filter is active and the library has
                // content, meaning the filter itself hid every item.
                if (getAppliedFilter() != FilterType.NONE && !isLibraryEmpty) {
                    setupFilterEmptyState(builder);
                } else {
                    builder.setTitleText(R.string.books_tab_empty_state_title)
                           .setEmptyButton(R.string.books_tab_empty_state_browse_ebooks, view -> goToBrowseCategory(ProductType.books));
                }
                break;
            case AUTHORS_TAB:
                builder.setTitleText(R.string.authors_tab_empty_state_title)
                       .setEmptyButton(R.string.books_tab_empty_state_browse_ebooks, view -> goToBrowseCategory(ProductType.books));
                break;
            case PREVIEWS:
            case CUSTOM:
                builder.setTitleText(R.string.empty_collection_text);
                break;
            case SERIES_TAB:
                builder.setTitleText(R.string.series_tab_empty_state_title)
                       .setEmptyButton(R.string.books_tab_empty_state_browse_ebooks, view -> goToBrowseCategory(ProductType.books));
                break;
            case MAGAZINES_TAB:
                builder.setTitleText(R.string.magazines_tab_empty_state_title)
                       .setEmptyButton(R.string.browse_magazines, view -> goToBrowseCategory(ProductType.issues));
                break;
            // Shelf types without a case get no empty-state content, and the empty-state container
            // is hidden.
            default:
                listContainer.findViewById(R.id.library_shelf_empty_state).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The filter empty state replaces the browse button with one that clears the filter through
     * applyFilter.
     */
    private void setupFilterEmptyState(EmptyStateBuilder builder) {
        builder.setTitleText(-1)
                .setTipText(R.string.filter_empty_state_text)
                .setEmptyButton(R.string.remove_filter, view -> applyFilter(FilterType.NONE))
                .showViewRecommendations(false, null);

        // hide the image on small screens
        if (DeviceUtil.isSmallestWidthLessThan350dp(Application.getContext())) {
            builder.setEmptyStateImage(-1);
        }
    }

    /**
     * Opens the store category only when connected. Otherwise the connection dialog is shown,
     * through the parent fragment when one is set.
     */
    private void goToBrowseCategory(ProductType productType) {
        if (ConnectionUtil.INSTANCE.isConnected()) {
            NavigationHelper.INSTANCE.goToWebStoreCategory(getActivity(), productType);
        } else {
            showConnectionErrorDialog();
        }
    }

    /**
     * Does nothing once the fragment is detached. The ON_FINISHED_REFRESHING broadcast sent here
     * carries no shelf id, unlike the pull-to-refresh version in LoadShelfTask.
     */
    void hideSpinner() {
        if (getActivity() != null) {
            loadingSpinner.setVisibility(View.GONE);

            Intent onFinishedRefreshingIntent = new Intent("ON_FINISHED_REFRESHING");
            getActivity().sendBroadcast(onFinishedRefreshingIntent);
        }
    }

    /**
     * newContentIds and deletedContentIds are modified in place, so callers must pass mutable
     * collections. In the background, content ids of updated entitlements join the new ids, and
     * any loaded item the shelf type rejects moves into deletedContentIds. If an entitlement
     * update makes book X fail shouldAddToListAdapter, X's id is added to the deleted ids and X
     * leaves the grid on the UI thread.
     */
    void handleSync(final Collection<String> newContentIds, final Collection<String> deletedContentIds, final Collection<String> updatedEntitlementIds, final Collection<String> removedEntitlementIds) {
        new AsyncResultTask<Collection<LibraryItem<Content>>>() {
            @Override
            protected Collection<LibraryItem<Content>> createResult() {
                newContentIds.addAll(EntitlementsDbProvider.getInstance().getContentIds(updatedEntitlementIds));

                List<LibraryItem<Content>> newLibraryItems = SaxLiveContentProvider.getInstance().getLibraryItemsById(newContentIds);

                Collection<LibraryItem<Content>> libraryItemsToAdd = new HashSet<>();
                LibraryListType type = shelf.getType();
                for (LibraryItem<Content> libraryItem : newLibraryItems) {
                    if (type.shouldAddToListAdapter(libraryItem)) {
                        libraryItemsToAdd.add(libraryItem);
                    }
                    else {
                        deletedContentIds.add(libraryItem.getContent().getId());
                    }
                }
                return libraryItemsToAdd;
            }

            @Override
            protected void onPostExecute(Collection<LibraryItem<Content>> contentsToAdd) {
                // All adapter changes happen on the UI thread. Nothing happens if no adapter was
                // created yet.
                if (libraryAdapter != null) {
                    if (!deletedContentIds.isEmpty()) {
                        libraryAdapter.removeItem(r -> deletedContentIds.contains(r.getId()));
                    }
                    if (!removedEntitlementIds.isEmpty()) {
                        // Only LibraryItems carry an entitlement id, so other list items are kept.
                        libraryAdapter.removeItem(r -> r instanceof LibraryItem<?> && removedEntitlementIds.contains(((LibraryItem<?>) r).getEntitlementId()));
                    }
                    // The first sync result can arrive while the full-page spinner is still
                    // showing, so it is hidden here.
                    if (loadingSpinner.getVisibility() == View.VISIBLE) {
                        loadingSpinner.setVisibility(View.GONE);
                    }
                    if (!contentsToAdd.isEmpty()) {
                        // make sure we don't have any duplicates when we add them to the list
                        Collection<String> ids = Helper.map(contentsToAdd, i -> i.getId());
                        libraryAdapter.removeItem(r -> ids.contains(r.getId()));
                        SortType sortType = shelf.getSortType();
                        libraryAdapter.addBySortType(contentsToAdd, sortType);
                    }
                }
            }
        }.submit();
    }

    // refresh the displayed items
    void handleSubscriptionStatusChange() {
        // No data is loaded. Every visible item is rebound so it redraws with the new subscription
        // state.
        libraryAdapter.notifyDataSetChanged();
    }

    @Override
    public SortType getSortType() {
        return shelf.getSortType();
    }

    @Override
    public Set<SortType> getSupportedSortTypes() {
        return shelf.getSupportedSortTypes();
    }

    /**
     * The shelf keeps the choice and the adapter reorders with it. Later inserts read
     * shelf.getSortType, so both must change together.
     */
    @Override
    public void changeSortType(SortType sortType) {
        shelf.changeSortType(sortType);
        libraryAdapter.changeSorting(sortType);
    }

    @Override
    public void onStatusChanged(String volumeID, DownloadStatus status, DownloadProgress progress) {
        // Only a download waiting for a connection produces a dialog. Other statuses are ignored
        // here.
        if (status == DownloadStatus.WAITING_FOR_CONNECTION) {
            showConnectionErrorDialog();
        }
    }

    @Override
    public synchronized void showConnectionErrorDialog() {
        if (mParentFragment == null) {
            super.showConnectionErrorDialog();
        } else {
            mParentFragment.showConnectionErrorDialog();
        }
    }

    @Override
    public synchronized void showLibrarySyncErrorDialog(Action1<LibrarySyncEvent<?>> retry) {
        if (mParentFragment == null) {
            super.showLibrarySyncErrorDialog(retry);
        } else {
            mParentFragment.showLibrarySyncErrorDialog(retry);
        }
    }

    @Override
    public void onOpenableChanged(String volumeID, boolean isOpenable) {
        addContent(volumeID);
    }

    @Override
    public void onViewTypeChanged(TabViewType newViewType) {
        setViewType(newViewType);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Dispatches on the action string. Each branch updates the adapter directly or loads items in
     * the background first.
     */
    private final BroadcastReceiver libraryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mirivio.android.tw.ShelfContentSyncFinished".equals(action)) {
                final String shelfId = intent.getStringExtra("SHELF_ID_EXTRA");
                // Applies only to the shelf on screen. The extra holds the shelf's full content id
                // list. Items missing from it are removed, and ids already shown are dropped so
                // only new ones are loaded. With A, B and C shown and A, C and D received, B is
                // removed and only D is loaded and added.
                if (TextUtils.equals(shelfId, shelf.getId())) {
                    final HashSet<String> newContentIds = new HashSet<>((ArrayList<String>) intent.getSerializableExtra("SHELF_CONTENT_IDS_EXTRA"));
                    List<? extends ListItem> currentContents = libraryAdapter.getData();
                    for (ListItem listItem : currentContents) {
                        if (!newContentIds.contains(listItem.getId())) {
                            // remove items that are no longer in the shelf
                            libraryAdapter.removeItem(o -> TextUtils.equals(o.getId(), listItem.getId()));
                        }
                    }

                    // skip ids that are already in the adapter
                    for (ListItem listItem : currentContents) {
                        newContentIds.remove(listItem.getId());
                    }

                    new AsyncResultTask<List<LibraryItem<Content>>>() {
                        @Override
                        protected List<LibraryItem<Content>> createResult() {
                            return SaxLiveContentProvider.getInstance().getLibraryItemsById(new ArrayList<String>(newContentIds));
                        }

                        @Override
                        protected void onPostExecute(List<LibraryItem<Content>> contents) {
                            SortType sortType = shelf.getSortType();
                            libraryAdapter.addBySortType(contents, sortType);
                        }
                    }.submit();
                }
            }

            else if ("com.mirivio.android.tw.ShelfIdChangedAction".equals(action)) {
                // If the shelf on screen had the old id, it switches to the new one without
                // reloading, so the adapter keeps its items.
                String oldShelfId = intent.getStringExtra("OLD_SHELF_ID_EXTRA");
                String newShelfId = intent.getStringExtra("SHELF_ID_EXTRA");
                if (TextUtils.equals(shelf.getId(), oldShelfId)) {
                    setShelf(newShelfId, false);
                }
            }

            else if ("com.mirivio.android.tw.ShelfSyncFinishedAction".equals(action)) {
                // An empty id falls back to the saved shelf. The spinner shows only when the
                // result is a different shelf from the one displayed, so refreshing the current
                // shelf reloads without the full-page spinner.
                String id = intent.getStringExtra("SHELF_ID_EXTRA");
                if (TextUtils.isEmpty(id)) {
                    id = SettingsProvider.StringPrefs.SETTINGS_LIBRARY_SHELF.get();
                }
                boolean showSpinner = shelf == null || !TextUtils.equals(shelf.getId(), id);
                shelf = TagsProvider.getInstance().getDefaultOrCustomShelf(id);
                // An id that no longer resolves to a shelf falls back to the default ALL shelf
                // with a full reload.
                if (shelf == null) {
                    setShelf(DefaultTagIds.ALL, true);
                }
                else if (TextUtils.equals(id, shelf.getId())) {
                    setShelf(shelf.getId(), true, showSpinner);
                }
                getActivity().invalidateOptionsMenu();
            }

            else if ("com.mirivio.android.tw.BookProgressChanged".equals(action)
                    || "com.mirivio.android.tw.BookClosed".equals(action)
                    || "com.mirivio.android.tw.DateLastReadChanged".equals(action)) {
                // Progress, close and last-read changes all go through addContent, which moves the
                // item to its new sorted place.
                String volumeID = intent.getStringExtra("ContentID");
                if (!TextUtils.isEmpty(volumeID)) {
                    addContent(volumeID);
                }
            }

            else if ("com.mirivio.android.tw.BooksClosed".equals(action)) {
                // Only the FINISHED shelf reacts. Each newly finished book is removed and then all
                // are inserted in sort order, so books already shown are not duplicated.
                final List<String> finishedBookIds = intent.getStringArrayListExtra("ContentID");
                if (shelf.getType() == LibraryListType.FINISHED) {
                    new AsyncResultTask<List<Content>>() {
                        @Override
                        protected List<Content> createResult() {
                            return SaxLiveContentProvider.getInstance().getLocalContents(finishedBookIds);
                        }

                        @Override
                        protected void onPostExecute(List<Content> newlyFinishedBooks) {
                            SortType sortType = shelf.getSortType();
                            for (Content content : newlyFinishedBooks) {
                                libraryAdapter.removeItem(i -> TextUtils.equals(i.getId(), content.getId()));
                            }
                            libraryAdapter.addBySortType(newlyFinishedBooks, sortType);
                        }
                    }.submit();
                }
            }

            else if (SaxLiveContentProvider.VOLUME_ARCHIVED_ACTION.equals(action)) {
                // addContent decides from the shelf type whether the archived volume belongs here.
                String volumeID = intent.getStringExtra("ContentID");
                addContent(volumeID);
            }

            else if (SaxLiveContentProvider.VOLUME_REMOVED_FROM_LIBRARY_ACTION.equals(action)) {
                final String volumeId = intent.getStringExtra("ContentID");
                // Removal needs no lookup, so it runs directly on the UI thread.
                libraryAdapter.removeItem(i -> TextUtils.equals(i.getId(), volumeId));
            }

            else if ("com.mirivio.android.tw.BookAddedToLibrary".equals(action)) {
                final String volumeID = intent.getStringExtra("ContentID");
                addContent(volumeID);
            }

            else if (ImportSideLoadedItemsTask.VOLUMES_IMPORTED_ACTION.equals(action)) {
                // Imported items are filtered by the shelf type before the sorted insert, so only
                // items this shelf accepts appear.
                @SuppressWarnings("unchecked")
                final List<String> sideLoadedIds = (List<String>) intent.getSerializableExtra("ContentIDs");
                new AsyncResultTask<List<LibraryItem<Content>>>() {
                    @Override
                    protected List<LibraryItem<Content>> createResult() {
                        return SaxLiveContentProvider.getInstance().getLibraryItemsById(sideLoadedIds);
                    }

                    @Override
                    protected void onPostExecute(List<LibraryItem<Content>> contents) {
                        SortType sortType = shelf.getSortType();
                        LibraryListType type = shelf.getType();
                        libraryAdapter.addBySortType(Helper.filter(contents, type::shouldAddToListAdapter), sortType);
                    }
                }.submit();
            }

            else if (LocalDataHelper.CLEAR_LOCAL_DATA_ACTION.equals(action)) {
                // Clearing local data empties the adapter at once.
                libraryAdapter.clear();
            }

            else if (UserProvider.LOADED_USER_PROFILE.equals(action)) {
                // The grid is redrawn only when the loaded profile reports a changed loyalty type.
                if (intent.getBooleanExtra("LOYALTY_TYPE_CHANGED_INTENT_PARAM", false)) {
                    libraryAdapter.notifyDataSetChanged();
                }
            }

            else if ("KOBO_SUBSCRIPTION_STATUS_CHANGED".equals(action)) {
                handleSubscriptionStatusChange();
            }
        }
    };

    /**
     * Subclasses can override this to change how a shelf loads. This version never uses
     * pull-to-refresh mode.
     */
    protected LoadShelfTask getShelfLoadingTask(Shelf shelf, Shelf previousShelf, boolean showSpinner) {
        return new LoadShelfTask(shelf, previousShelf, showSpinner, false);
    }

    /**
     * Loads a shelf's items in the background. onPostExecute compares its shelf with the
     * fragment's current shelf by identity, so a stale load is dropped. If A is selected and then
     * B before A finishes, A's result is ignored because A is not the current shelf.
     */
    class LoadShelfTask extends BaseAsyncTask<Shelf,Void,List<? extends ContentHolderInterface<Content>>> {
        private Shelf shelf;
        private final boolean showSpinner;
        private final Shelf previousShelf;
        private final boolean isPullToRefresh;

        LoadShelfTask(Shelf shelf, Shelf previousShelf, boolean showSpinner, boolean isPullToRefresh) {
            this.shelf = shelf;
            this.showSpinner = showSpinner;
            this.previousShelf = previousShelf;
            this.isPullToRefresh = isPullToRefresh;
        }

        @Override
        protected void onPreExecute() {
            // In pull-to-refresh mode the page spinner is hidden and SHOW_REFRESHING is broadcast
            // with the shelf id so the pull indicator shows. Otherwise the page spinner is shown.
            if (showSpinner) {
                if (isPullToRefresh) {
                    loadingSpinner.setVisibility(View.GONE);

                    Intent showRefreshingIntent = new Intent("SHOW_REFRESHING");
                    showRefreshingIntent.putExtra("SHELF_ID", shelf.getId());
                    getActivity().sendBroadcast(showRefreshingIntent);
                } else {
                    loadingSpinner.setVisibility(View.VISIBLE);
                }
                mIsLoading = true;
            }
        }

        @Override
        protected List<? extends ContentHolderInterface<Content>> doInBackground(Shelf... params) {
            // The shelf is replaced by the execute parameter. setShelf passes the same shelf in
            // both places.
            shelf = params[0];
            List<Content> contents = SaxLiveContentProvider.getInstance().getShelfContents(shelf.getType(), shelf.getId());
            return SaxLiveContentProvider.getInstance().getLibraryItems(contents);
        }

        @Override
        protected void onCancelled() {
            mIsLoading = false;
            // A cancelled load hides the spinner as if the load had returned nothing.
            hideSpinner(true);
        }

        @Override
        protected void onPostExecute(List<? extends ContentHolderInterface<Content>> contents) {
            mIsLoading = false;
            // Passing whether the result is empty lets hideSpinner keep the spinner up while a
            // first sync is still filling an empty shelf.
            hideSpinner(contents.isEmpty());
            if (shelf == ShelfFragment.this.shelf) { // only care if this is the shelf we currently want to show
                // Wait for data to load before attaching item count change listener
                gridView.setCountChangeListener(count -> {
                    // check if shelf is 0 items and show zero state, else hide zero state
                    if (count == 0 && !isFirstTimeSyncHappening()) {
                        // first checks the library to see if it has any books so we can determine if the empty state is due to (1) an empty library or (2) an empty shelf in a nonempty library
                        new AsyncResultTask<Boolean>() {
                            @Override
                            protected Boolean createResult() {
                                return SaxLiveContentProvider.getInstance().isLibraryEmpty();
                            }

                            @Override
                            protected void onPostExecute(Boolean isEmpty) {
                                LinearLayout emptyStateContainer = (LinearLayout) layout.findViewById(R.id.library_shelf_empty_state);
                                createEmptyState(emptyStateContainer, shelf.getType(), isEmpty);
                                gridView.setEmptyStateView(emptyStateContainer);
                            }
                        }.submit();
                    } else {
                        gridView.setEmptyStateView(null);
                    }
                });

                // The adapter is cleared, bound to the new shelf, filled, and then sorted by the
                // shelf's sort type, in that order.
                getLibraryAdapter().clear();
                getLibraryAdapter().setShelf(shelf);
                getLibraryAdapter().setItems((List<ContentHolderInterface<Content>>) contents, false);
                getLibraryAdapter().changeSorting(shelf.getSortType());
                // A page view is tracked only when moving between shelves with different ids, not
                // on the first load or on a reload of the same shelf.
                if (previousShelf != null && !previousShelf.getId().equals(shelf.getId())) {
                    ShelfFragment.this.onContentsChanged();
                }
            }
        }

        /**
         * The spinner stays up when a first sync is running and the load returned nothing. The
         * pull-to-refresh broadcast carries the shelf id and is sent only while the fragment is
         * added.
         */
        private void hideSpinner(boolean isContentEmpty) {
            if (!isFirstTimeSyncHappening() || !isContentEmpty) {
                if (isPullToRefresh) {
                    if (isAdded()) {
                        Intent onFinishedRefreshingIntent = new Intent("ON_FINISHED_REFRESHING");
                        onFinishedRefreshingIntent.putExtra("SHELF_ID", shelf.getId());
                        getActivity().sendBroadcast(onFinishedRefreshingIntent);
                    }
                } else {
                    ShelfFragment.this.hideSpinner();
                }
            }
        }
    }

    /**
     * True only when all three hold: the first library sync has never completed, a sync is
     * running, and the device is connected.
     */
    private boolean isFirstTimeSyncHappening() {
        return !SettingsHelper.getInstance().hasCompletedFirstLibrarySync() && LibrarySyncManager.INSTANCE.isSyncInProgress() && ConnectionUtil.INSTANCE.isConnected();
    }

    /**
     * Read by callers to know whether a shelf load that showed a spinner is still running.
     */
    public boolean isLoading(){
        return mIsLoading;
    }

    /**
     * Null until onActivityCreated creates it. The menu methods check for null before using it.
     */
    private NavOptionsMenuDelegate downloadOptionsMenuDelegate;

    @Override
    public Set<FilterType> getSupportedFilters() {
        // Without a shelf there are no filters, which is also why setupFilterFooterIfNeeded
        // creates no footer.
        return shelf != null ? shelf.getSupportedFilters() : Collections.emptySet();
    }

    @Override
    public FilterType getAppliedFilter() {
        return shelf != null ? shelf.getAppliedFilter() : FilterType.NONE;
    }

    /**
     * The shelf stores the filter, the adapter applies it, the footer is updated and the choice is
     * sent to analytics. The adapter must already exist.
     */
    @Override
    public void applyFilter(FilterType filterType) {
        if (shelf!=null) {
            shelf.applyFilter(filterType);
        }
        libraryAdapter.applyFilterChange(filterType);
        handleFilterFooter(filterType);
        trackFilterSelected(filterType);
    }

    /**
     * Sent only with a shelf. It reports the filter's string resource text and the shelf type's
     * page view URL.
     */
    private void trackFilterSelected(FilterType filterType) {
        if (shelf != null) {
            String filterTypeName = getString(filterType.getAnalyticsFilterTypeId());
            String trackingPageView = shelf.getType().getAnalyticPageView().getUrl();
            Analytics.trackFilterSelected(filterTypeName, trackingPageView);
        }
    }

    /**
     * Does nothing when no footer exists. NONE hides the footer, and any other filter shows it
     * with that filter.
     */
    final void handleFilterFooter(FilterType filterType) {
        if (mFilterFooter != null) {
            if (filterType == FilterType.NONE) {
                mFilterFooter.hide(FilterType.NONE);
            } else {
                mFilterFooter.show(filterType);
            }
        }
    }

    @Override
    public boolean shouldExpandSearchItem() {
        // Have search open by default for the Japan app
        return Application.IS_JAPAN_APP;
    }

    /**
     * Null when no shelf is set.
     */
    public LibraryListType getShelfType() {
        return shelf != null ? shelf.getType() : null;
    }
}
