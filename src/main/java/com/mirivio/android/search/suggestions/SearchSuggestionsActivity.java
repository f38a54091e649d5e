package com.mirivio.android.search.suggestions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import butterknife.Bind;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.itemdetails.AbstractContentFadeInActivity;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.SearchHistoryProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.ConnectionUtil;
import com.mirivio.android.util.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Search screen that shows a suggestion list made of search history plus server autocomplete. When
 * getSubContentLayoutId returns 0, a submitted query is returned to the caller in the
 * "SEARCH_QUERY_INTENT_PARAM" result extra and the activity finishes. Otherwise the activity stays
 * open.
 */
public class SearchSuggestionsActivity extends AbstractContentFadeInActivity implements SearchView.OnQueryTextListener {
    @Bind(R.id.toolbar_shadow)
    protected View mToolbarShadow;

    @Bind(R.id.suggestions_recycler_view)
    protected RecyclerView mSearchSuggestionsRecyclerView;

    @Bind(R.id.container)
    ViewGroup mContainer;

    protected SearchView mSearchView;
    protected AutoCompleteTextView mSearchTextView;

    /**
     * Starts empty, so the first suggestions load shows history only and never asks the server.
     */
    protected String mQuery = "";
    private AsyncResultTask<List<SearchSuggestion>> mLoadSearchSuggestionsTask;
    /**
     * Connectivity seen by the last suggestions load. The receiver uses it to refresh only on a
     * change from disconnected to connected.
     */
    private boolean mWasConnected;
    private SearchSuggestionsAdapter mSearchSuggestionsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the toolbar shadow for pre-lollipop
        if (!DeviceFactory.INSTANCE.isLollipopOrLater()) {
            mToolbarShadow.setVisibility(View.VISIBLE);
        }

        int contentLayoutId = getSubContentLayoutId();
        // 0 means there is no sub-content. Adding at index 0 puts it before the container's
        // existing children.
        if (contentLayoutId != 0) {
            View subContentContainer = getLayoutInflater().inflate(contentLayoutId, mContainer, false);
            mContainer.addView(subContentContainer, 0);
        }

        mSearchSuggestionsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // setQuery with submit true goes through onQueryTextSubmit, so a tapped suggestion is
        // searched like a typed one.
        mSearchSuggestionsAdapter = new SearchSuggestionsAdapter(suggestion -> {
            mSearchView.setQuery(suggestion, true);
        });
        mSearchSuggestionsRecyclerView.setAdapter(mSearchSuggestionsAdapter);
        mSearchSuggestionsRecyclerView.setOnTouchListener((v, event) ->
        {
            // Only an ACTION_DOWN over empty space is consumed. Returning false otherwise lets the
            // list scroll and its rows receive clicks.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                View view = mSearchSuggestionsRecyclerView.findChildViewUnder(event.getX(), event.getY());
                if (view == null) {
                    doEmptySpaceAction();
                    return true;
                }
            }
            return false;
        });

        // onDestroy unregisters under the same check, so registration and unregistration must keep
        // using the same condition.
        if (shouldAllowSearchSuggestions()) {
            Helper.registerBroadcastReciever(this, mReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        } else {
            mSearchSuggestionsRecyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.search_suggestions_layout;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_result, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        // The null check keeps search view setup and auto-expansion to the first menu creation if
        // the menu is rebuilt.
        if (mSearchView == null) {
            mSearchView = (SearchView) searchMenuItem.getActionView().findViewById(R.id.auto_complete_search_box);
            initSearchView();
            initSearchMenuItem(searchMenuItem);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem clearHistoryMenuItem = menu.findItem(R.id.clear_search_history);
        // Clearing history is offered only to non-child users and only when suggestions are
        // enabled.
        clearHistoryMenuItem.setVisible(!UserProvider.getInstance().isUserChild() && shouldAllowSearchSuggestions());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.clear_search_history:
                startClearSearchHistoryTask();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void initSearchView() {
        // Get the intended search query hint
        int hintResId = getSearchHintText();
        mSearchView.setQueryHint(getString(hintResId));

        View searchTextView = mSearchView.findViewById(android.support.design.R.id.search_src_text);

        // If we have it, change the search box to use a sans-serif font and the list item text size
        if (searchTextView instanceof AutoCompleteTextView) {
            mSearchTextView = (AutoCompleteTextView)searchTextView;
            mSearchTextView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            mSearchTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.auto_complete_list_item_text_size));
            mSearchTextView.setThreshold(0);
            // Removes only the horizontal padding and keeps the vertical padding.
            mSearchTextView.setPadding(0, mSearchTextView.getPaddingTop(), 0, mSearchTextView.getPaddingBottom());
        }

        mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchView.setIconifiedByDefault(false);

        // Tweak the magnifying glass so that it doesn't take up any space
        View searchMagnifyingGlass = mSearchView.findViewById(android.support.design.R.id.search_mag_icon);
        if (searchMagnifyingGlass != null) {
            // Zero width and zero margins make the icon take no horizontal space.
            searchMagnifyingGlass.getLayoutParams().width = 0;
            ((ViewGroup.MarginLayoutParams) searchMagnifyingGlass.getLayoutParams()).setMargins(0, 0, 0, 0);
        }

        // The listener must be set before the intent query is applied below, or that submit would
        // not reach doSearch.
        mSearchView.setOnQueryTextListener(this);

        // Set the initial search query if we have it, and immediately perform the search if so
        String intentQuery = getIntent().getStringExtra("SEARCH_QUERY_INTENT_PARAM");
        // Submitting runs doSearch. Without a sub-content layout, that finishes the activity
        // straight away.
        if (!TextUtils.isEmpty(intentQuery)) {
            mQuery = intentQuery;
            mSearchView.setQuery(mQuery, true);
            dismissSearchSuggestions();
        }
    }

    private void initSearchMenuItem(MenuItem searchMenuItem) {
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Posted so it runs after the expansion currently in progress.
                mSearchView.post(() -> {
                    if (mSearchTextView != null) {
                        if (requestSearchViewFocusOnInit()) {
                            mSearchView.requestFocus();
                            UIHelper.INSTANCE.showKeyboard(mSearchTextView);
                        } else {
                            UIHelper.INSTANCE.hideKeyboard(mSearchTextView);
                        }
                    }

                    if (shouldAllowSearchSuggestions()) {
                        // Immediately load search history and suggestions from server
                        startSearchSuggestionsTask();
                    }
                });

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                UIHelper.INSTANCE.hideKeyboard(mSearchView);
                animateActivityOutAndFinish();
                // Returning false keeps the action view from collapsing while the activity
                // animates out.
                return false;
            }
        });

        // Expanding fires the listener above, which starts the first suggestions load.
        MenuItemCompat.expandActionView(searchMenuItem);
    }

    /**
     * Replaces the task reference each time. Callers cancel the previous task first where it
     * matters. mQuery is read at each use in the task, not copied once.
     */
    private void startSearchSuggestionsTask() {
        mLoadSearchSuggestionsTask = new AsyncResultTask<List<SearchSuggestion>>() {
            @Override
            protected List<SearchSuggestion> createResult() {
                // Only show 5 results from history. The rest (if needed) will be populated from the server.
                List<String> searchSuggestionsFromHistory = SearchHistoryProvider.getInstance().getSearchSuggestionsFromHistory(mQuery, 5);
                List<SearchSuggestion> searchSuggestions = new ArrayList<>();
                for (String historyResult : searchSuggestionsFromHistory) {
                    searchSuggestions.add(new SearchSuggestion(historyResult, true));
                }

                boolean isConnected = LiveContentRepository.getInstance().isConnected();

                // The server is asked only for a non-empty query while connected. Otherwise the
                // list is history only, with at most 5 entries.
                if (!TextUtils.isEmpty(mQuery) && isConnected) {
                    // We want our combined results to have a maximum of 20 results total
                    final int maxServerResults = 20 - searchSuggestions.size();

                    // Always overfetch 20 from the server - we may not use all of them if some are also returned from history
                    List<String> searchSuggestionsFromServer = OneStore.getInstance().getAutoCompleteSuggestions(mQuery, 20);

                    if (searchSuggestionsFromServer != null && !searchSuggestionsFromServer.isEmpty()) {
                        // Add server results to combined results list, ignoring those that are already in the history results
                        // Stop when we hit the desired number of results
                        for (int i = 0; i < searchSuggestionsFromServer.size() && searchSuggestions.size() - searchSuggestionsFromHistory.size() < maxServerResults; ++i) {
                            String suggestion = searchSuggestionsFromServer.get(i);
                            if (!searchSuggestionsFromHistory.contains(suggestion)) {
                                searchSuggestions.add(new SearchSuggestion(suggestion, false));
                            }
                        }
                    }
                }
                // Recorded for the connectivity receiver.
                mWasConnected = isConnected;
                return searchSuggestions;
            }

            @Override
            protected void onPostExecute(List<SearchSuggestion> searchSuggestions) {
                if (searchSuggestions != null) {
                    mSearchSuggestionsAdapter.setSuggestions(mQuery, searchSuggestions);
                } else {
                    // A null result empties the list rather than keeping stale rows.
                    mSearchSuggestionsAdapter.clear();
                }
            }
        };

        mLoadSearchSuggestionsTask.submit();
    }

    private void startClearSearchHistoryTask() {
        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                SearchHistoryProvider.getInstance().clearSearchSuggestionsHistory();
            }

            @Override
            protected void onPostExecute() {
                // Reloads so the cleared history entries disappear from the list.
                startSearchSuggestionsTask();
            }
        }.submit();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = ConnectionUtil.INSTANCE.isConnected();
            // Refresh the search suggestions on transition to Connected, but only if the user has already typed a search query
            if (isConnected && !mWasConnected && !TextUtils.isEmpty(mQuery)
                    && (mLoadSearchSuggestionsTask == null || mLoadSearchSuggestionsTask.getStatus() == AsyncTask.Status.FINISHED)) {
                startSearchSuggestionsTask();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels an unfinished load so its result is not delivered after destroy.
        cancelSearchSuggestionsTask();

        if (shouldAllowSearchSuggestions()) {
            Helper.unregisterBroadcastReceivers(this, mReceiver);
        }
    }

    private void cancelSearchSuggestionsTask() {
        if (mLoadSearchSuggestionsTask != null && mLoadSearchSuggestionsTask.getStatus() != AsyncTask.Status.FINISHED) {
            mLoadSearchSuggestionsTask.cancel(true);
        }
    }

    /** Override this if you want the search results to appear below the suggestions - MAKE SURE TO SET A CLICK LISTENER! **/
    protected int getSubContentLayoutId() {
        return 0;
    }

    /**
     * Hides the suggestions list and the keyboard.
     */
    private void dismissSearchSuggestions() {
        mSearchSuggestionsRecyclerView.setVisibility(View.GONE);
        if (mSearchView != null) {
            // Make sure to hide the keyboard
            UIHelper.INSTANCE.hideKeyboard(mSearchView);
            mSearchView.clearFocus();
        }
    }

    /**
     * Override this one if you don't care about sub screens
     * @param searchQuery The user entered search query.
     */
    protected void doSearch(String searchQuery) {
        dismissSearchSuggestions();

        // finish activity if there is no sub layout, otherwise we stay here
        if (getSubContentLayoutId() == 0) {
            Intent intent = new Intent();
            intent.putExtra("SEARCH_QUERY_INTENT_PARAM", searchQuery);
            setResult(RESULT_OK, intent);

            animateActivityOutAndFinish();
        }
    }


    /** Action to perform when the user taps outside of the search suggestions region */
    protected void doEmptySpaceAction() {
        dismissSearchSuggestions();

        // finish activity if there is no sub layout, otherwise we stay here
        if (getSubContentLayoutId() == 0) {
            animateActivityOutAndFinish();
        }
    }

    /** Override this to disable the search suggestions recycler view when the activity is created. **/
    protected boolean shouldAllowSearchSuggestions() {
        return getIntent().getBooleanExtra("ALLOW_SEARCH_SUGGESTIONS_INTENT_PARAM", true);
    }

    /** Override this if you want something other than the default hint **/
    protected int getSearchHintText() {
        return getIntent().getIntExtra("SEARCH_HINT_INTENT_PARAM", R.string.fte_search_hint);
    }

    /** Override this if you want control over whether or not the search view automatically shows the keyboard when it gets focus **/
    protected boolean requestSearchViewFocusOnInit() { return true; }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Do search will automatically dismiss suggestions and close keyboard
        doSearch(query.trim());

        // Let the search view perform its default action as well
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (shouldAllowSearchSuggestions()) {
            // Each edit cancels the previous load, so results for an older query normally never
            // reach the list. Whitespace-only input trims to empty and gives history only.
            cancelSearchSuggestionsTask();
            mQuery = newText.trim();
            startSearchSuggestionsTask();
        }

        // Let the search view perform its default action as well
        return false;
    }
}
