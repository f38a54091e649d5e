/*
 * Shows a single shelf, named by the intent's SHELF_ID, in a CustomShelfFragment. onCreate looks
 * up the shelf and passes the intent extras, plus three flags, to the fragment as arguments. It
 * then sets the shelf name as the action bar title. For custom shelves a broadcast receiver tracks
 * id changes and, after each sync, refreshes the title or closes the screen once the shelf is
 * gone. The options menu is the base menu plus the fragment's items, with library-wide entries
 * hidden. The fragment gets the first chance at each selection.
 */
package com.mirivio.android.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.ContextMenuDelegate;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.GroupType;
import com.mirivio.android.content.Shelf;
import com.mirivio.android.debug.screens.DebugOptionsPage;
import com.mirivio.android.download.DownloadClickHandler;
import com.mirivio.android.providers.tags.TagActionIds;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.screens.AbstractFragmentContainerActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;

public class ShelfFragmentActivity extends AbstractFragmentContainerActivity{
    private static final String TAG = ShelfFragmentActivity.class.getSimpleName();
    /**
     * Replaced by the receiver when a shelf-id change names this id as the old one.
     */
    private String shelfId;

    /**
     * Card-view fragment whose adapter returns no shelf group type. Its volume clicks record an
     * analytics event when the volume opens and the adapter has a shelf.
     */
    public static class CustomShelfFragment extends CardViewShelfFragment {

        @Override
        protected LibraryCardViewAdapter initAdapter() {
            return new LibraryCardViewAdapter(getActivity(), shelf, this, null){
                @Override
                protected GroupType getShelfGroupType() {
                    return null;
                }

                @Override
                protected DownloadClickHandler getItemViewClickHandler(ContentHolderInterface<Content> contentHolder) {
                    return new DownloadClickHandler() {
                        @Override
                        protected boolean openVolume(String volumeId, Activity activity) {
                            // The event is tracked only after a successful open.
                            boolean isOpened = super.openVolume(volumeId, activity);
                            if (isOpened && mShelf != null) {
                                Analytics.trackAllItemsCollectionsTabItem(volumeId);
                            }
                            return isOpened;
                        }
                    };
                }
            };
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mirivio.android.tw.ShelfIdChangedAction".equals(action)) {
                String oldId = intent.getStringExtra("OLD_SHELF_ID_EXTRA");
                // Other shelves' id changes are ignored; the menu is rebuilt after adopting the
                // new id.
                if (TextUtils.equals(oldId, shelfId)) {
                    shelfId = intent.getStringExtra("SHELF_ID_EXTRA");
                    invalidateOptionsMenu();
                }
            } else if ("com.mirivio.android.tw.ShelfSyncFinishedAction".equals(action)) {
                Shelf shelf  = TagsProvider.getInstance().getDefaultOrCustomShelf(shelfId);
                // A sync can delete the shelf; the screen closes when the id no longer resolves.
                if (shelf == null) {
                    finish();
                } else {
                    getSupportActionBar().setTitle(shelf.getName());
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        shelfId = getIntent().getStringExtra("SHELF_ID");

        Shelf shelf  = TagsProvider.getInstance().getDefaultOrCustomShelf(shelfId);
        // With no shelf, no fragment, title or receiver is set up.
        if (shelf == null){
            Log.e(TAG, "No shelf found for id: "+shelfId);
            super.onCreate(savedInstanceState);
            return;
        }

        Bundle args = getIntent().getExtras();
        // Only custom shelves are told to receive custom-shelf actions.
        args.putBoolean("RECEIVE_CUSTOM_SHELF_ACTIONS", shelf.getType() == LibraryListType.CUSTOM);
        args.putBoolean("ALLOW_OPTIONS_MENU_BUNDLE_PARAM", false);
        args.putBoolean("DOWNLOAD_CURRENT_SHELF_CONTENTS_ONLY", true);

        // The fragment and its arguments are in place before the container's onCreate runs.
        mCurrentFragment = new CustomShelfFragment();
        mCurrentFragment.getSupportFragment().setArguments(args);

        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(shelf.getName());

        if (shelf.getType() == LibraryListType.CUSTOM) {
            // Only custom shelves can be renamed or change id, so only they listen for these
            // broadcasts.
            Helper.registerBroadcastReciever(this, receiver, TagActionIds.SYNC_FINISHED_FILTER, TagActionIds.SHELF_ID_CHANGE_FILTER);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Helper.unregisterBroadcastReceivers(this, receiver);
    }

    @Override
    protected ContextMenuDelegate initContextMenuDelegate() {
        // Assumes onCreate created the fragment.
        return ((CustomShelfFragment)mCurrentFragment).initContextMenuDelegate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.base_options_menu, menu);
        if (mCurrentFragment != null) {
            ((CustomShelfFragment)mCurrentFragment).onCreateOptionsMenu(menu, inflater);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen and debug_options opens the debug page, but only when the
        // fragment did not consume the item.
        boolean consume = mCurrentFragment != null && ((CustomShelfFragment) mCurrentFragment).onOptionsItemSelected(item);

        if (!consume){
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    return true;
                case R.id.debug_options:
                    Intent debug = new Intent(this, DebugOptionsPage.class);
                    startActivity(debug);
                    return true;
            }
        }

        return consume || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mCurrentFragment == null){
            // Returning false keeps the menu from being shown when no fragment was created.
            return false;
        }
        ((CustomShelfFragment) mCurrentFragment).onPrepareOptionsMenu(menu);
        // Runs after the fragment's own prepare step, so these library-level entries stay hidden
        // whatever the fragment chose.
        menu.findItem(R.id.library_sort_menu_item).setVisible(false);
        menu.findItem(R.id.refresh_library_menu_item).setVisible(false);
        menu.findItem(R.id.grid_view_type_menu_item).setVisible(false);
        menu.findItem(R.id.list_view_type_menu_item).setVisible(false);
        menu.findItem(R.id.side_loading_menu_item).setVisible(false);
        menu.findItem(R.id.remove_items_item).setVisible(false);
        menu.findItem(R.id.rate_kobo_menu_item).setVisible(false);
        menu.findItem(R.id.debug_options).setVisible(false);
        return true;
    }

    @Override
    public String getTrackingPageName() {
        return null;
    }
}
