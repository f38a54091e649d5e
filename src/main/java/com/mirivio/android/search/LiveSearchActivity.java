/*
 * Searches the user's library while the query text changes and shows the matching items as cards
 * in an auto-spanning grid. Each text change trims the query, then either starts a background
 * search through the content provider, cancelling any earlier one, or clears the results. Results
 * arrive on the main thread and fill the adapter. When nothing is found, an empty state offers a
 * store search. Broadcasts about removed or archived volumes, completed downloads and returning to
 * the screen all refresh the results for the current query. Every search saves its term to
 * settings, and a reset saves an empty term.
 */
package com.mirivio.android.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.util.DownloadListenerManager;
import com.garridex.readerlibrary.util.DownloadStatusListener;
import com.mirivio.android.Application;
import com.mirivio.android.ContextMenuDelegate;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.library.LibraryCardViewAdapter;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.rakuten.RakutenDelegateProvider;
import com.mirivio.android.screens.VolumeContextMenuDelegate;
import com.mirivio.android.search.suggestions.SearchSuggestionsActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.RxHelper;
import com.mirivio.android.util.StringUtil;
import com.mirivio.android.views.AutoSpanGridView;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LiveSearchActivity extends SearchSuggestionsActivity implements DownloadStatusListener {

    protected LibraryCardViewAdapter adapter;

    private TextView listViewEmptyStateText;
    private View listViewEmptyStateButton;

    /**
     * Prevents a second connection-error dialog while one is open. The flag is set when the dialog
     * is shown and cleared by the callback handed to the dialog.
     */
    private boolean isDialogShowing;
    private AutoSpanGridView gridView;

    /**
     * The subscription of the running search. It is cancelled before each new search and in
     * onDestroy, so a slower older search cannot fill the adapter after a newer one.
     */
    private Subscription currentSearchTask;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A removed volume must disappear, so the current query is searched again. An archived
            // volume stays in the results and only needs a redraw.
            if (SaxLiveContentProvider.VOLUME_REMOVED_FROM_LIBRARY_ACTION.equals(action)) {
                if (mQuery.length() >= 1) {
                    doLiveSearch(mQuery);
                }
            } else if (SaxLiveContentProvider.VOLUME_ARCHIVED_ACTION.equals(action)) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new LibraryCardViewAdapter(this, null);

        // Registered for the activity's whole life; onDestroy removes it.
        DownloadListenerManager.getInstance().addDownloadStatusListener(this);

        gridView = ((AutoSpanGridView) findViewById(R.id.live_search_list_view));
        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any change in scroll state hides the keyboard, so touching the results to scroll
                // dismisses it.
                UIHelper.INSTANCE.hideKeyboard(recyclerView);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });
        gridView.setAdapter(adapter);

        final int padding = getResources().getDimensionPixelSize(R.dimen.library_card_view_item_padding);
        AutoSpanGridView.PaddingItemDecoration itemDecorator = new AutoSpanGridView.PaddingItemDecoration();
        itemDecorator.setPadding(padding, padding, padding, padding);
        gridView.setPadding(padding, padding, padding, padding);
        gridView.addItemDecoration(itemDecorator);
        // The grid pads itself and each item by the same amount, and each column slot is the card
        // width plus one padding. For example, a 150px card with 8px padding gives 158px slots.
        gridView.setItemWidth(getResources().getDimensionPixelSize(R.dimen.library_card_view_width) + padding);

        final View liveSearchHeader = findViewById(R.id.live_search_header);

        /**
         * Hide the heading on narrow screens when the locale is not English.
         */
        if (!DeviceFactory.INSTANCE.isSmallestWidth600dp(this)
                && !DeviceFactory.INSTANCE.isLocaleEnglish()) {
            // Both conditions must hold: English locales and screens at least 600dp in smallest
            // width keep the heading.
            liveSearchHeader.findViewById(R.id.found_in_library_heading).setVisibility(View.GONE);
        }

        // This header button and the empty state's button both lead to performSearchInStore with
        // the current query.
        liveSearchHeader.findViewById(R.id.search_in_store_button).setOnClickListener(v -> {
            performSearchInStore();
        });

        /**
         * Hide the shadow below the toolbar if not in lollipop.
         */
        final View headerShadow;
        // Before Lollipop, the header shadow is a view inflated from a stub and kept hidden at
        // first. On later versions it stays null, and the empty-state listener then only changes
        // elevation.
        if (!DeviceFactory.INSTANCE.isLollipopOrLater()) {
            headerShadow = ((ViewStub) (findViewById(R.id.tab_strip_shadow))).inflate();
            headerShadow.setVisibility(View.GONE);
        } else {
            headerShadow = null;
        }

        // With no results, the header is hidden and the toolbar gets its elevation. With results,
        // the elevation is zero so the header sits directly under the toolbar. Before Lollipop,
        // the header shadow and the toolbar shadow also swap visibility.
        gridView.setEmptyStateListener(isEmpty -> {
            liveSearchHeader.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            if (headerShadow != null) {
                headerShadow.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                mToolbarShadow.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            }
            getSupportActionBar().setElevation(isEmpty ? getResources().getDimensionPixelSize(R.dimen.toolbar_elevation) : 0);
        });


        listViewEmptyStateText = (TextView) findViewById(R.id.live_search_empty_state_text);
        listViewEmptyStateButton = findViewById(R.id.live_search_empty_state_button);
        // The store button inside the empty-state view gets its label and click handler here; the
        // header's button was wired above.
        initSearchButton(listViewEmptyStateButton);

        registerBroadcastReciever(receiver, new IntentFilter(SaxLiveContentProvider.VOLUME_REMOVED_FROM_LIBRARY_ACTION),
                new IntentFilter(SaxLiveContentProvider.VOLUME_ARCHIVED_ACTION));

        // Checked only on a fresh start, so a recreated activity does not track the widget launch
        // again.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            if (intent != null && intent.getBooleanExtra("FROM_WIDGET", false)) {
                Analytics.trackWidgetAction(intent.getStringExtra("WIDGET_TYPE"));
            }
        }

        // Starts with the blank empty state, since there is no query yet.
        updateEmptyState(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Searching again on return picks up library changes made while the screen was hidden.
        if (mQuery.length() >= 1) {
            doLiveSearch(mQuery);
        }
    }

    @Override
    protected boolean shouldAllowSearchSuggestions() {
        return false;
    }

    @Override
    public void onOpenableChanged(String contentId, boolean isDownloaded) {
        // Deliberately empty
    }

    @Override
    public void onStatusChanged(String contentId, final DownloadStatus status, DownloadProgress progress) {
        // A dialog is shown only while this screen is displayed and no other dialog is open. The
        // show itself is posted to the UI thread, because status updates are handled through
        // runOnUiThread.
        if (status == DownloadStatus.WAITING_FOR_CONNECTION && !isDialogShowing && isCurrentlyDisplayed()) {
            runOnUiThread(() -> {
                isDialogShowing = true;
                DialogFactory.getConnectionErrorDialog(this, () -> isDialogShowing = false).show(LiveSearchActivity.this);
            });
        }

        // Refresh data when a download completes.
        if (status == DownloadStatus.COMPLETE) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * On first use, this attaches the empty-state view to the grid. Passing true gives a blank
     * state with no text, icon or store button, which is used when there is no query. Passing
     * false shows the no-results message, the optional search icon and the store button.
     */
    private void updateEmptyState(boolean showDefaultEmptyState) {
        if (gridView.getEmptyStateView() == null) {
            gridView.setEmptyStateView(findViewById(R.id.live_search_empty_state));
            listViewEmptyStateText.setVisibility(View.VISIBLE);
        }
        if (showDefaultEmptyState) {
            listViewEmptyStateText.setText("");
            listViewEmptyStateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,0);
            listViewEmptyStateText.setCompoundDrawablePadding(0);
            listViewEmptyStateButton.setVisibility(View.GONE);
        } else {
            // A boolean resource decides whether the search icon appears above the message. The
            // drawable is created either way.
            final boolean showSearchIcon = getResources().getBoolean(R.bool.live_search_show_search_icon);
            final VectorDrawableCompat searchIconDrawable = VectorDrawableCompat.create(getResources(),
                    R.drawable.live_search_empty_state_icon,
                    null);
            listViewEmptyStateText.setCompoundDrawablesWithIntrinsicBounds(
                    null, //left
                    showSearchIcon ? searchIconDrawable : null, //top
                    null,
                    null);
            listViewEmptyStateText.setText(R.string.live_search_no_results);
            listViewEmptyStateText.setCompoundDrawablePadding(
                    getResources().getDimensionPixelSize(R.dimen.live_search_empty_state_inner_padding));
            listViewEmptyStateButton.setVisibility(View.VISIBLE);
        }
    }

    private void cancelCurrentSearchTasks() {
        RxHelper.unsubscribe(currentSearchTask);
    }

    private void resetLiveSearch() {
        // Clearing the saved term mirrors doLiveSearch, which stores every term it searches.
        SettingsProvider.StringPrefs.SETTINGS_PREVIOUS_SEARCH_TERM.put("");

        cancelCurrentSearchTasks();

        // clear the list when there is no text to search for and go to normal mode
        updateEmptyState(true);
        adapter.clear();
    }

    private void doLiveSearch(final String query) {
        // Cancelling first means only the newest query can deliver results.
        cancelCurrentSearchTasks();
        SettingsProvider.StringPrefs.SETTINGS_PREVIOUS_SEARCH_TERM.put(query);

        // The search runs on the IO scheduler and delivers on the main thread. The adapter is
        // cleared and then refilled. A non-empty result also logs a library-search page view. A
        // null or empty result shows the no-results state, or the blank state if the query is
        // empty. For example, the query "xyz" with no matches shows the no-results message and the
        // store button. Errors go to RxHelper's error action and leave the adapter unchanged.
        currentSearchTask = Observable.fromCallable(() -> contentProvider.getLibrarySearchResults(query))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(contentIds -> {
                    adapter.clear();
                    if (contentIds != null && !contentIds.isEmpty()) {
                        for (LibraryItem<Content> libraryItem : contentIds) {
                            adapter.add(libraryItem);
                        }
                        Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.SEARCH_IN_LIBRARY);
                    } else {
                        updateEmptyState(TextUtils.isEmpty(query));
                    }
                }, RxHelper.errorAction(LiveSearchActivity.class.getSimpleName(), "Error getting search results"));
    }


    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate and drops any pending search.
        cancelCurrentSearchTasks();
        unregisterBroadcastReceivers(receiver);
        DownloadListenerManager.getInstance().removeDownloadStatusListener(this);
        super.onDestroy();
    }

    @Override
    protected ContextMenuDelegate initContextMenuDelegate() {
        return new VolumeContextMenuDelegate(this, false);
    }

    @Override
    protected int getSubContentLayoutId() {
        return R.layout.live_search_page;
    }

    @Override
    protected int getSearchHintText() {
        return R.string.search;
    }

    private void initSearchButton(View container) {
        // The label is built from the search_in_store string with the app name filled in by
        // StringUtil.
        TextView textView = (TextView) container.findViewById(R.id.search_in_store_button);
        textView.setText(StringUtil.INSTANCE.getStringWithAppName(R.string.search_in_store));
        textView.setOnClickListener(view -> {
            performSearchInStore();
        });
    }

    private void performSearchInStore() {
        // Japan builds open the store search page through a navigation delegate and keep this
        // screen open. Other builds start the search page activity, then animate this one out and
        // finish it.
        if (Application.IS_JAPAN_APP) {
            RakutenDelegateProvider.getNavigationDelegate().goToStoreSearchPage(this, mQuery, null, false);
        } else {
            final Intent searchPageIntent = NavigationHelper.INSTANCE.createSearchPageIntent(this, mQuery);
            startActivity(searchPageIntent);
            animateActivityOutAndFinish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Dimensions are read again because they can vary by configuration. The text's top padding
        // becomes the outer padding, and the button's top and bottom paddings become the inner and
        // outer paddings.
        final int compoundDrawablePadding = getResources().getDimensionPixelSize(R.dimen.live_search_empty_state_inner_padding);
        final int outerPadding = getResources().getDimensionPixelSize(R.dimen.live_search_empty_state_outer_padding);
        listViewEmptyStateText.setCompoundDrawablePadding(compoundDrawablePadding);
        listViewEmptyStateText.setPadding(
                listViewEmptyStateText.getPaddingLeft(),
                outerPadding,
                listViewEmptyStateText.getPaddingRight(),
                listViewEmptyStateText.getPaddingBottom());

        listViewEmptyStateButton.setPadding(
                listViewEmptyStateButton.getPaddingLeft(),
                compoundDrawablePadding,
                listViewEmptyStateButton.getPaddingRight(),
                outerPadding);

        // Refreshes the empty state for the current query: blank when the query is empty,
        // otherwise the no-results form. The grid shows this view only while it has no items.
        updateEmptyState(TextUtils.isEmpty(mQuery));
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // A null input counts as empty, and trimming turns whitespace-only text such as "  " into
        // an empty query, which resets rather than searches.
        if (newText != null) {
            mQuery = newText.trim();
        } else {
            mQuery = "";
        }
        if (mQuery.length() >= 1) {
            doLiveSearch(mQuery);
        } else {
            resetLiveSearch();
        }
        // The superclass receives the untrimmed text, while mQuery holds the trimmed form.
        return super.onQueryTextChange(newText);
    }


}
