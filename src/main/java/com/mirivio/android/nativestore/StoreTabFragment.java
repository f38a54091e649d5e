/*
 * An abstract base for store tab fragments that show content in an AutoSpanGridView; subclasses
 * supply the layout and the adapter. The root view is inflated once and cached, and the adapter
 * and scroll listener are created once, so they survive view re-creation. On each
 * onActivityCreated it registers a receiver that refreshes the adapter on profile-loaded or
 * subscription-status broadcasts, and it subscribes to a library sync whose listener also
 * refreshes the adapter. Both are released in onDestroy. The view type comes from settings on each
 * resume or from the options-menu delegate, and it sets both the adapter's mode and the grid's
 * item width.
 */
package com.mirivio.android.nativestore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mirivio.android.ContextMenuDelegate;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.screens.MainNavFragment;
import com.mirivio.android.screens.TabViewType;
import com.mirivio.android.screens.VolumeContextMenuDelegate;
import com.mirivio.android.screens.nav.NavOptionsMenuDelegate;
import com.mirivio.android.screens.nav.ViewTypeOptionsMenuDelegate;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.RxHelper;
import com.mirivio.android.views.AutoSpanGridView;
import com.mirivio.android.views.adapters.BaseContentListAdapter;
import com.mirivio.android.views.list.ListDropShadowTopNavHelper;

import rx.Subscription;

public abstract class StoreTabFragment extends MainNavFragment implements ViewTypeOptionsMenuDelegate.ViewTypeChangeListener {

    /**
     * Inflated once and then returned again by every later onCreateView call.
     */
    private  ViewGroup main;
    private BaseContentListAdapter adapter;
    protected AutoSpanGridView gridView;
    private AutoSpanGridView.PaddingItemDecoration paddingItemDecoration;
    /**
     * Built with this fragment as its listener, so choosing a view type in the menu comes back
     * through onViewTypeChanged.
     */
    private NavOptionsMenuDelegate optionsMenuDelegate = new ViewTypeOptionsMenuDelegate(this);
    private Subscription mSubscriptionStatusSubscription;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A profile load counts only when the loyalty-changed extra is true; profile loads
            // without that extra are ignored.
            boolean loyaltyTypeChanged =    (UserProvider.LOADED_USER_PROFILE.equals(action)
                    && intent.getBooleanExtra("LOYALTY_TYPE_CHANGED_INTENT_PARAM", false));
            boolean myKoboSubscriptionStatusChanged = "KOBO_SUBSCRIPTION_STATUS_CHANGED".equals(action);

            if (loyaltyTypeChanged || myKoboSubscriptionStatusChanged) {
                // Broadcasts that arrive while the fragment is not attached are ignored.
                if (isAdded()) {
                    getAdapter().notifyDataSetChanged();
                }
            }
        }
    };

    protected abstract int getLayoutId();

    protected abstract BaseContentListAdapter initAdapter();

    /**
     * The padding decoration is added only with the first inflation, so a re-created view never
     * gets the padding twice.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (main == null) {
            main = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
            gridView = (AutoSpanGridView) main.findViewById(R.id.grid_view);

            paddingItemDecoration = new AutoSpanGridView.PaddingItemDecoration();
            int itemPadding = getResources().getDimensionPixelSize(R.dimen.recommendations_side_padding);
            paddingItemDecoration.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
            gridView.addItemDecoration(paddingItemDecoration);
        }

        return main;
    }


    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This guard means repeated onActivityCreated calls do not stack adapters or scroll
        // listeners on the cached grid.
        if (adapter == null) {
            adapter = initAdapter();
            gridView.setAdapter(adapter);
            gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                // The helper is given the cached root and the ids of the go-top and drop-shadow
                // views, and it receives every scroll-state change and scroll position below.
                ListDropShadowTopNavHelper delegate = new ListDropShadowTopNavHelper(getActivity(), main, gridView, R.id.go_top, R.id.drop_shadow, false);
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    delegate.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int firstVisibleItem = ((GridLayoutManager) gridView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    firstVisibleItem = ((GridLayoutManager) gridView.getLayoutManager()).findFirstVisibleItemPosition();
                    int lastVisibleItem = ((GridLayoutManager) gridView.getLayoutManager()).findLastVisibleItemPosition();
                    // count is the span of visible positions rather than a strict item count; for
                    // example, first 4 and last 15 give 11.
                    int count = lastVisibleItem - firstVisibleItem;
                    int totalItemCount = getAdapter().getItemCount();
                    delegate.onScroll(recyclerView, firstVisibleItem, count, totalItemCount);
                }
            });
        }

        Helper.registerBroadcastReciever(getActivity(), receiver,
                new IntentFilter(UserProvider.LOADED_USER_PROFILE),
                new IntentFilter("KOBO_SUBSCRIPTION_STATUS_CHANGED"));

        // The previous sync subscription is dropped before a new one is made, so only one stays
        // live across repeated onActivityCreated calls.
        RxHelper.unsubscribe(mSubscriptionStatusSubscription);
        // Sync events go to the subscription-status listener. Errors go to RxHelper.errorAction,
        // tagged with this class's simple name.
        mSubscriptionStatusSubscription = LibrarySyncManager.INSTANCE
                                                            .doLibrarySyncIfNeeded()
                                                            .subscribe(
                                                                    new StoreTabFragmentSubscriptionStatusListener(this),
                                                                    RxHelper.errorAction(StoreTabFragment.class.getSimpleName(),
                                                                            "Error doing library sync"));

    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Undoes the registration and subscription made in onActivityCreated.
        Helper.unregisterBroadcastReceivers(getActivity(), receiver);
        RxHelper.unsubscribe(mSubscriptionStatusSubscription);
    }

    protected BaseContentListAdapter getAdapter() {
        return this.adapter;
    }
    
    @Override public ContextMenuDelegate initContextMenuDelegate() {
        return new VolumeContextMenuDelegate(getKoboActivity(), true);
    }

    @Override public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        optionsMenuDelegate.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The delegate is consulted only when the base class does not handle the item.
        return  super.onOptionsItemSelected(item) || 
                optionsMenuDelegate.onOptionsItemSelected(item);
    }

    @Override public void onResume() {
        super.onResume();
        // Reapplies the stored view type on every resume, so a change saved elsewhere shows up
        // when the tab returns.
        setViewType(TabViewType.fromInt(SettingsProvider.IntPrefs.SETTINGS_VIEW_TYPE.get()));
    }

    @Override public void onViewTypeChanged(TabViewType viewType) {
        setViewType(viewType);
        // The menu is rebuilt so that it reflects the newly chosen view type.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Needs the adapter, so it must not run before onActivityCreated has created it.
     */
    protected void setViewType(TabViewType viewType) {
        adapter.setViewType(viewType);
        // The cast applies before the doubling, so a side padding of 6.6 px becomes 6, then 12.
        // The item width is the grid or list container width plus that 12.
        int padding = (int)(getResources().getDimension(R.dimen.recommendations_side_padding)) * 2;
        if (viewType == TabViewType.GridView) {
            gridView.setItemWidth(getResources().getDimensionPixelSize(R.dimen.library_shelf_cover_container_width) + padding);
        } else {
            gridView.setItemWidth(getResources().getDimensionPixelSize(R.dimen.library_list_item_container_width) + padding);
        }
    }
}
