/*
 * Shows remote search results for a query in a one- or two-column grid under the inherited search
 * bar and suggestions list. doSearch resets a SearchResultsProvider with the new term, records the
 * term in search history and starts the first page load. The adapter reads directly from the same
 * provider and pulls further pages as rows near the end are bound. onResultsLoaded then hides the
 * progress bar and shows a no-results message if nothing came back.
 */
package com.mirivio.android.search;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.SearchHistoryProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.search.suggestions.SearchSuggestionsActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.ConnectionUtil;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.Helper;
import com.mirivio.android.views.AutoSpanGridView;

public class SearchResultActivity extends SearchSuggestionsActivity {
    @Override
    protected boolean shouldAllowSearchSuggestions() {
        // Returning true makes doSearch record each non-empty query in search history.
        return true;
    }

    protected RecyclerView mSearchResultsRecyclerView;
    private ProgressBar mProgressBar;
    protected SearchResultsProvider mProvider;
    protected SearchResultAdapter mAdapter;
    protected GridLayoutManager mLayoutManager;
    private View mMainEmptyState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressBar = ButterKnife.findById(this, R.id.search_progress_bar);
        mSearchResultsRecyclerView = ButterKnife.findById(this, R.id.results_recycler_view);
        mSearchResultsRecyclerView.setHasFixedSize(true);
        mProvider = new SearchResultsProvider();
        mLayoutManager = new GridLayoutManager(this, getSpanCount(), LinearLayoutManager.VERTICAL, false);
        mSearchResultsRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter and the click listener share mProvider, so both see it cleared or grown
        // after notifyDataSetChanged.
        mAdapter = new SearchResultAdapter(this, mProvider, getOnClickListener());
        mSearchResultsRecyclerView.setAdapter(mAdapter);
        int itemPadding = getResources().getDimensionPixelSize(R.dimen.library_card_view_item_padding);
        AutoSpanGridView.PaddingItemDecoration paddingItemDecoration = new AutoSpanGridView.PaddingItemDecoration();
        paddingItemDecoration.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
        mSearchResultsRecyclerView.addItemDecoration(paddingItemDecoration);
        mProgressBar.setVisibility(View.GONE);
        // When mQuery is empty, this call hides the no-results view instead of showing it.
        setEmptyStateVisible(true);
        // The page view is tracked only when IS_CLOSE_BOOK is exactly 1; a missing extra defaults
        // to -1.
        if (getIntent().getIntExtra("IS_CLOSE_BOOK", -1) == 1 && UserProvider.getInstance().isAnonymousUser()) {
            Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.FTE_Search);
        }
    }

    @Override
    protected int getSubContentLayoutId() {
        return R.layout.store_search_result;
    }

    @Override
    protected void initSearchView() {
        super.initSearchView();
        if(mSearchTextView != null) {
            mSearchTextView.setOnFocusChangeListener((v, hasFocus) -> {
                if(hasFocus) {
                    // This listener only ever shows the list and never hides it again.
                    mSearchSuggestionsRecyclerView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    protected View getMainEmptyStateView(ViewGroup parentView) {
        // With attachToRoot true, inflate returns the parent, so empty_state is looked up inside
        // it. That view must be a TextView for the casts below.
        View inflatedView = getLayoutInflater().inflate(R.layout.store_search_empty_state, parentView, true);
        View emptyStateView = inflatedView.findViewById(R.id.empty_state);

        ((TextView)emptyStateView).setText(R.string.store_search_no_results);

        Drawable searchEmptyStateIcon = VectorDrawableCompat.create(getResources(), R.drawable.live_search_empty_state_icon, null);
        ((TextView)emptyStateView).setCompoundDrawablesWithIntrinsicBounds(null, searchEmptyStateIcon, null, null);

        return emptyStateView;
    }

    protected View.OnClickListener getOnClickListener() {
        return view->{
            // The tapped card's adapter position is also its key in the provider.
            int index = mSearchResultsRecyclerView.getChildAdapterPosition(view);
            Content content = mProvider.get(index);
            NavigationHelper.INSTANCE.goToInformationPageForNewFTE(this, content.getId(), content.getType(), AnalyticsConstants.AnalyticPageView.SEARCH_LIBRARY_AND_STORE.getUrl(), AnalyticsConstants.Origin.NotApplicable);
        };
    }

    @Override
    protected void doSearch(String query) {
        mQuery = query;
        // setSearchTerm also resets the provider. This drops the old results and causes any page
        // still loading for the previous term to be discarded.
        mProvider.setSearchTerm(mQuery);
        mAdapter.notifyDataSetChanged();
        // false sets the text without submitting it again.
        mSearchView.setQuery(mQuery, false);
        if (!TextUtils.isEmpty(mQuery)) {
            if (ConnectionUtil.INSTANCE.isConnected()) {
                mAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.VISIBLE);
                setEmptyStateVisible(false);
                if(shouldAllowSearchSuggestions()) {
                    SearchHistoryProvider.getInstance().addToSearchHistory(mQuery, DateUtil.getStandardDate());
                }
                // Loads page 0, since reset just emptied the provider. The callback runs once that
                // page has been applied.
                mProvider.loadMore(new PagedNetworkProvider.Callback() {
                    @Override
                    void handleMessage() {
                        onResultsLoaded();
                    }
                });
            } else {
                // When offline, the dialog's action closes the activity instead of searching.
                DialogFactory.getConnectionErrorDialog(this, ()->finish()).show(this);
            }
        } else {
            mProgressBar.setVisibility(View.GONE);
            setEmptyStateVisible(true);
        }

        super.doSearch(query);
    }

    protected void onResultsLoaded() {
        mProgressBar.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();

        // Zero items after a load means no matches, and that is also tracked as a page view.
        if (mProvider.size() == 0) {
            setEmptyStateVisible(true);
            Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.FTE_SearchNoResults);
        } else {
            setEmptyStateVisible(false);
        }
    }

    private void setEmptyStateVisible(boolean visible) {
        // No query hides the message. Visible with a query inflates the view into sub_container on
        // first use, then shows it. false hides it.
        if(visible && TextUtils.isEmpty(mQuery)) {
            Helper.setViewVisibility(mMainEmptyState, View.GONE);
        }
        else if(visible) {
            if (mMainEmptyState == null) mMainEmptyState = getMainEmptyStateView((ViewGroup) findViewById(R.id.sub_container));
            Helper.setViewVisibility(mMainEmptyState, View.VISIBLE);
        }
        else{
            Helper.setViewVisibility(mMainEmptyState, View.GONE);
        }
    }

    private int getSpanCount() {
        // Two columns only on a device with a smallest width of at least 800dp held in landscape;
        // otherwise one.
        return DeviceFactory.INSTANCE.isSmallestWidth800dp(this) && DeviceUtil.isLandscape() ? 2 : 1;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        int topBottomPadding = getResources().getDimensionPixelSize(R.dimen.library_card_view_item_padding);
        int sidePadding = getResources().getDimensionPixelSize(R.dimen.anonymous_search_side_padding);
        mSearchResultsRecyclerView.setPadding(sidePadding, topBottomPadding, sidePadding, topBottomPadding);
        // Recomputing the span count lets rotation switch between one and two columns on the
        // existing layout manager.
        mLayoutManager.setSpanCount(getSpanCount());
    }
}
