/*
 * Shows the user's shelves in a drag-sortable list, followed by an add-collection entry, and opens
 * a shelf's screen or the add-collection flow on tap. The layout and adapter are built once and
 * kept across onCreateView calls. A broadcast receiver registered in onActivityCreated clears the
 * adapter when local data is cleared and passes other broadcasts to ShelfSyncReceiver, which was
 * given this fragment as its listener; the listener methods here then edit the adapter. onDestroy
 * unregisters the receiver. The options menu offers manual sync and storage management, hides
 * items for anonymous users and hands other choices to a download options delegate.
 */
package com.mirivio.android.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Shelf;
import com.mirivio.android.download.DownloadOptionsMenuDelegate;
import com.mirivio.android.helpers.LocalDataHelper;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.library.NavigationDragSortController;
import com.mirivio.android.library.ShelfFragmentActivity;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.tags.TagActionIds;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.receivers.ShelfSyncReceiver;
import com.mirivio.android.screens.nav.AddCollectionMainNavItem;
import com.mirivio.android.screens.nav.MainNavItem;
import com.mirivio.android.screens.nav.MainNavListAdapter;
import com.mirivio.android.screens.nav.NavOptionsMenuDelegate;
import com.mirivio.android.screens.nav.ShelfFragmentListAdapter;
import com.mirivio.android.screens.nav.ShelfMainNavItem;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;
import com.mobeta.android.dslv.DragSortListView;

public class CustomShelfListFragment extends MainNavFragment implements ShelfSyncReceiver.ShelfSyncListener, DragSortListView.DropListener {

    private View mLayout;
    private MainNavListAdapter mListAdapter;
    private NavOptionsMenuDelegate downloadOptionsMenuDelegate;
    /**
     * Prevents a second registration when onActivityCreated runs again; reset in onDestroy.
     */
    private boolean mReceiverRegistered;

    private BroadcastReceiver mCollectionsReceiver = new ShelfSyncReceiver(this) {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Clearing local data calls clear on the adapter; every other action is left to
            // ShelfSyncReceiver's own handling.
            if (LocalDataHelper.CLEAR_LOCAL_DATA_ACTION.equals(action)) {
                mListAdapter.clear();
            } else {
                super.onReceive(context, intent);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only on the first call and the same instance is returned afterwards,
        // so the adapter and its contents persist while the fragment instance lives.
        if (mLayout == null) {
            mLayout = inflater.inflate(R.layout.collections_list_fragment, container, false);
            mListAdapter = new ShelfFragmentListAdapter(getActivity());
            mListAdapter.addShelves(buildShelfList());
            // The add-collection entry is added after the initial shelves.
            mListAdapter.add(AddCollectionMainNavItem.createAddCollectionItem(getActivity()));

            final DragSortListView collectionsList = (DragSortListView) ButterKnife.findById(mLayout, R.id.custom_shelf_list);
            collectionsList.setAdapter(mListAdapter);
            // Drag & drop
            new NavigationDragSortController(collectionsList, mListAdapter, this);

            collectionsList.setOnItemClickListener((parent, view, position, id) -> {
                MainNavItem listItem = (MainNavItem) parent.getItemAtPosition(position);
                // Add-collection entries handle their own click. Shelf entries open
                // ShelfFragmentActivity with the shelf id, and REORDER_TO_FRONT brings an existing
                // instance forward instead of starting another; other item types do nothing.
                if (listItem.isAddCollection()) {
                    listItem.handleItemClick(getActivity(), CustomShelfListFragment.this);
                } else if (listItem instanceof ShelfMainNavItem) {
                    final Intent intent = new Intent(getActivity(), ShelfFragmentActivity.class);
                    intent.putExtra("SHELF_ID", ((ShelfMainNavItem) listItem).getShelfId());
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    getActivity().startActivity(intent);
                }
            });
        }
        return mLayout;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created once and reused, since onActivityCreated can run again for the same fragment
        // instance.
        if (downloadOptionsMenuDelegate == null) {
            downloadOptionsMenuDelegate = new DownloadOptionsMenuDelegate(getActivity(), null, false);
        }

        // register shelf change listeners
        if (!mReceiverRegistered) {
            Helper.registerBroadcastReciever(getActivity(),
                    mCollectionsReceiver,
                    TagActionIds.SHELF_ID_CHANGE_FILTER,
                    TagActionIds.SYNC_FINISHED_FILTER,
                    LocalDataHelper.CLEAR_LOCAL_DATA_ACTION_FILTER);
            mReceiverRegistered = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Helper.unregisterBroadcastReceivers(getActivity(), mCollectionsReceiver);
        mReceiverRegistered = false;
    }

    @Override
    public String getTitle() {
        return Application.getContext().getString(R.string.shelves);
    }

    @Override
    public AnalyticsConstants.AnalyticPageView getTrackingEvent() {
        return AnalyticsConstants.AnalyticPageView.ALL_ITEMS_COLLECTIONS_TAB;
    }

    /**
     * Empty body, so a call here sends no page view.
     */
    @Override
    public void trackPageView() {
    }

    @Override
    public void drop(int from, int to) {
    }

    @Override
    public void updateShelfItemId(String oldId, String newId) {
        mListAdapter.updateShelfItemId(oldId, newId);
    }

    @Override
    public void reloadShelfList() {
        // Rebuilds the shelves from TagsProvider instead of patching them; the old shelves are
        // removed first so none appear twice.
        mListAdapter.removeAllShelves();
        mListAdapter.addShelves(buildShelfList());
    }

    @Override
    public void addShelf(Shelf shelf) {
        mListAdapter.add(ShelfMainNavItem.createShelfItem(shelf));
    }

    @Override
    public void removeShelf(String shelfId) {
        mListAdapter.removeShelfById(shelfId);
    }

    @Override
    public void selectShelf(String shelfId) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.library_page_menu, menu);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Starts as true, so the two known ids and anything the superclass handles report true;
        // only the delegate in the default branch can report false.
        boolean handled = true;

        if (!super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.refresh_library_menu_item:
                    // Records the time since the previous sync before starting the new one.
                    Analytics.trackManualSync(AnalyticsConstants.Origin.Menu,
                            LibrarySyncManager.INSTANCE.getTimeSincePrevSync(),
                            getTrackingEvent().getUrl());
                    LibrarySyncManager.INSTANCE.doLibrarySyncWithErrorToast();
                    break;

                case R.id.remove_items_item:
                    NavigationHelper.INSTANCE.launchStorageManagement(getActivity());
                    break;

                default:
                    handled = downloadOptionsMenuDelegate.onOptionsItemSelected(item);
                    break;
            }
        }

        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final boolean isAnonymousUser = UserProvider.getInstance().isAnonymousUser();

        menu.findItem(R.id.refresh_library_menu_item).setVisible(!isAnonymousUser);
        // Refresh stays visible for signed-in users but is disabled while a sync runs, so the menu
        // cannot start a second manual sync.
        menu.findItem(R.id.refresh_library_menu_item).setEnabled(!LibrarySyncManager.INSTANCE.isSyncInProgress());
        menu.findItem(R.id.side_loading_menu_item).setVisible(!isAnonymousUser);
        menu.findItem(R.id.remove_items_item).setVisible(!isAnonymousUser);
        // Editing and sorting are never offered on this tab.
        menu.findItem(R.id.edit_custom_shelf_menu_item).setVisible(false);
        menu.findItem(R.id.library_sort_menu_item).setVisible(false);

        // Guards the case where onActivityCreated has not yet created the delegate.
        if (downloadOptionsMenuDelegate != null) {
            downloadOptionsMenuDelegate.onPrepareOptionsMenu(menu);
        }
    }

    /**
     * Shelves are the user's tags from TagsProvider.
     */
    private Iterable<Shelf> buildShelfList() {
        return TagsProvider.getInstance().getUserTags();
    }
}
