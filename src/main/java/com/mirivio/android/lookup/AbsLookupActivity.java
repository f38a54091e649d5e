/*
 * Base lookup screen: subclasses supply the main view, its title and its initialization, and this
 * class places that view in the shared lookup layout next to a Wikipedia result panel. onCreate
 * first loads the panel, either restoring a saved result or fetching a fresh one, then reads the
 * content id and path, and finally calls initMainView. The fetched result is kept in
 * wikipediaSearchResult, written to the instance state and shown again after a configuration
 * change without a new request when one is cached. The panel shows up to 400 characters of
 * tag-stripped text, or an offline retry or no-results message, and opening it launches the
 * article URL and records a tracking event.
 */
package com.mirivio.android.lookup;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.Application;
import com.mirivio.android.content.APISearchResult;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.LookupProvider;
import com.mirivio.android.screens.SlideOutActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.AutofitTextView;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.StringUtil;
import com.mirivio.android.util.UserTracking;

/*
    This class holds the common lookup screen UI for LookupActivity and BookSearchActivity
 */
public abstract class AbsLookupActivity extends SlideOutActivity {
    /**
     * contentId and contentPath are read only to be passed to the tracking call when the Wikipedia
     * result is opened.
     */
    private String contentId;
    private String contentPath;
    /**
     * Written by the background fetch and read when saving state or redrawing; null means no
     * result is held yet.
     */
    private APISearchResult wikipediaSearchResult;
    /**
     * Of these values, only WIKIPEDIA is used in this class, as the type passed to lookup
     * tracking.
     */
    public enum LookupType {
        DICTIONARY,
        WIKIPEDIA,
        DICTIONARY_FULL;
    }

    /**
     * Every Wikipedia path checks this; when Application.IS_EBOOK_ASIA_APP is set, the panel is
     * hidden and no request is made.
     */
    private boolean allowsWikiSearch() {
        return !Application.IS_EBOOK_ASIA_APP;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchIntent = getIntent();
        String word = launchIntent.getStringExtra("WORD_INTENT_PARAM");

        setupSearchResults(word, savedInstanceState);

        if (!allowsWikiSearch()) {
            findViewById(R.id.wikipedia_search_result).setVisibility(View.GONE);
        }

        contentId = launchIntent.getStringExtra("ContentID");
        contentPath = launchIntent.getStringExtra("ContentPath");

        initMainView(word, launchIntent, savedInstanceState);
    }

    protected void setupSearchResults(String word, Bundle savedInstanceState) {
        // When restoring, a saved result is shown as-is; a null one, such as a fetch that had not
        // finished before saving, triggers a new request.
        if (savedInstanceState != null) {
            if (allowsWikiSearch()) {
                wikipediaSearchResult = (APISearchResult) savedInstanceState.getSerializable("WIKIPEDIA_SEARCH_RESULT_KEY");
                restoreSearchResult(word, wikipediaSearchResult, R.id.wikipedia_search_result);
            }
        } else {
            if (allowsWikiSearch()) {
                setupSearchResult(word, R.id.wikipedia_search_result, true);
            }
        }
    }

    @Override
    protected void setupUI() {
        super.setupUI();

        View headerTitle = findViewById(R.id.header_title);
        AutofitTextView.setText(headerTitle, getLookupTitle());

        LinearLayout rootView = (LinearLayout)findViewById(R.id.lookup_view_body);
        ViewGroup mainViewContainer = (ViewGroup)findViewById(R.id.dictionary_view_container);

        // The hosted view gets a fixed id so the divider layout rules further down can align
        // against it.
        View hostedView = createMainView(this);
        hostedView.setId(R.id.lookup_main_view);
        mainViewContainer.addView(hostedView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The default of 0 keeps the layout's own weight. A positive ratio, as BookSearchActivity
        // returns, replaces the container's weight, but only when the container sits in a
        // LinearLayout.
        float viewHeightRatio = getResultViewHeightRatio();
        if (viewHeightRatio > 0) {
            ViewGroup.LayoutParams layoutParams = mainViewContainer.getLayoutParams();
            if (layoutParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) layoutParams).weight = viewHeightRatio;
                rootView.requestLayout();
            }
        }

        boolean isNightMode = mSettingsHelper.isNightModeOn();
        ImageView lookupViewDivider = (ImageView) findViewById(R.id.dictionary_search_result_divider);
        if (isNightMode) {
            mainViewContainer.setBackgroundResource(R.color.dictionary_popup_bg_color_night);

            lookupViewDivider.setBackgroundResource(R.color.lookup_view_divider_color_night);
            // The divider is as thick as the stacking direction requires: a vertical root stacks
            // views top to bottom, so the divider needs a height; a horizontal root needs a width.
            if (rootView.getOrientation() == LinearLayout.VERTICAL) {
                lookupViewDivider.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.horizontal_divider_height);
            } else {
                lookupViewDivider.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.vertical_divider_width);
            }
        } else {
            mainViewContainer.setBackgroundResource(R.color.dictionary_popup_bg_color_day);
            if (rootView.getOrientation() == LinearLayout.VERTICAL) {
                lookupViewDivider.setBackgroundResource(R.drawable.lookup_view_divider_shadow);
            } else {
                lookupViewDivider.setBackgroundResource(R.drawable.lookup_view_divider_shadow_vertical);
            }
        }

        // The cast assumes the divider's parent is a RelativeLayout; it is pinned to the bottom or
        // the right edge of the main view to match the orientation.
        RelativeLayout.LayoutParams dividerLayoutParams = (RelativeLayout.LayoutParams) lookupViewDivider.getLayoutParams();
        if (rootView.getOrientation() == LinearLayout.VERTICAL) {
            dividerLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.lookup_main_view);
        } else {
            dividerLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.lookup_main_view);
        }

        if (isNightMode) {
            Helper.setBackgroundResource(findViewById(R.id.left_dividing_line), R.color.lookup_view_divider_color_night);
        }
    }

    /**
     * Subclasses override this to size the main view; any value of 0 or less leaves the layout
     * unchanged.
     */
    protected float getResultViewHeightRatio() {
        return 0.0f;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.lookup_view;
    }

    protected abstract View createMainView(Context context);
    protected abstract int getLookupTitle();
    protected abstract void initMainView(String word, Intent launchIntent, Bundle savedInstanceState);

    private void setupSearchResult(final String word, final int resultViewId, boolean useWikipedia) {
        if (useWikipedia && !allowsWikiSearch()) {
            return;
        }

        // An empty or null word starts no request, so the panel keeps whatever it showed before.
        if (useWikipedia && !TextUtils.isEmpty(word)) {

            new StatelessAsyncTask() {
                private APISearchResult searchResult;
                @Override
                protected void doTask() {
                    searchResult = LookupProvider.getInstance().makeWikipediaSearchRequest(word);
                    // Stored on the field as well as locally so a state save taken after the fetch
                    // keeps the result.
                    wikipediaSearchResult = searchResult;
                }

                @Override
                protected void onPostExecute() {
                    // Shows the result captured by doTask; a null result from a failed request
                    // goes down the empty-result path.
                    showSearchResult(word, searchResult, resultViewId);
                }
            }.submit();
        }
    }

    private void restoreSearchResult(final String word, final APISearchResult result, int resultViewId) {
        if (!allowsWikiSearch()) {
            return;
        }
        if (result != null) {
            showSearchResult(word, result, resultViewId);
        } else {
            setupSearchResult(word, resultViewId, true);
        }
    }

    private String buildResultContent(String content) {
        String trimmedHtml = StringUtil.INSTANCE.removeHtmlTags(content).trim();
        // Example: a 1000-character stripped text is cut to its first 400 characters and trimmed
        // again, so whitespace at the cut is dropped and the result can be shorter than 400.
        if (trimmedHtml.length() > 400) {
            return trimmedHtml.substring(0, 400).trim();
        }
        return trimmedHtml;
    }

    private void showSearchResult(final String word, final APISearchResult result, int resultViewId) {
        SearchResultView resultView = (SearchResultView) findViewById(resultViewId);
        // Null and empty results look the same; the connectivity state at display time decides
        // between the offline retry message and the no-results message.
        if ((result == null) || result.isEmpty()) {
            if (!LiveContentRepository.getInstance().isConnected()) {
                resultView.setSearchResult(getString(R.string.lookup_no_internet_connection), null);
                resultView.setContentContainerVisibility(View.GONE);
                resultView.setRetryButtonVisibility(View.VISIBLE);
                // Retry shows the loading text, hides itself and starts a new fetch, whose result
                // redraws this same panel.
                resultView.setRetryButtonAction(() -> {
                    resultView.setSearchResult(getString(R.string.loading), null);
                    resultView.setRetryButtonVisibility(View.GONE);
                    setupSearchResult(word, resultViewId, true);
                });
            } else {
                resultView.setSearchResult(getString(R.string.lookup_no_results_found), null);
                resultView.setContentContainerVisibility(View.GONE);
                resultView.setRetryButtonVisibility(View.GONE);
            }
            return;
        }
        resultView.setSearchResult(result.getTitle(), buildResultContent(result.getContent()));
        resultView.setContentContainerVisibility(View.VISIBLE);
        resultView.setRetryButtonVisibility(View.GONE);
        // Tapping opens the result URL in the lookup web activity under the Wikipedia title and
        // records the lookup with the word and content id and path.
        resultView.setOnClickListener(v -> {
                final String url = result.getUrl();
                String windowTitle = AbsLookupActivity.this.getString(R.string.lookup_title_wikipedia);
                Intent intent = NavigationHelper.INSTANCE.getLookupWebActivityIntent(this, url, windowTitle, true);
                launchNextActivity(intent);
                UserTracking.INSTANCE.trackLookupAction(
                        word,
                        contentId,
                        AbsLookupActivity.LookupType.WIKIPEDIA,
                        contentPath);
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Intent intent = getIntent();
        String word = intent.getStringExtra("WORD_INTENT_PARAM");
        // The whole UI is rebuilt through resetUI, so the panel is then refilled from the cached
        // result, or fetched again if none is held.
        resetUI(word);
        if (allowsWikiSearch()) {
            restoreSearchResult(word, wikipediaSearchResult, R.id.wikipedia_search_result);
        }

    }

    /**
     * Subclasses override this to carry their main view's state across the rebuild done by
     * setupUI.
     */
    protected void resetUI(String word) {
        setupUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (allowsWikiSearch()) {
            // Null is saved too; on restore it leads to a fresh request.
            outState.putSerializable("WIKIPEDIA_SEARCH_RESULT_KEY", wikipediaSearchResult);
        }
    }
}
