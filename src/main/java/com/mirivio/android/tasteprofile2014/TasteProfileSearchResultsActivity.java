/*
 * Adapts the base search results screen so the user can pick a book for a taste-profile question.
 * Tapping a result opens TasteProfileSearchConfirmationActivity with request 244; when that
 * returns 249, this screen passes the result on and closes. A hint view below the results shows a
 * first-time tap tip for five seconds after results load. After the user scrolls far enough, it
 * switches to a highlighted not-found message; tapping that message returns 250. Fade-outs are
 * scheduled on a Timer whose thread posts to the UI thread, and isAnimating stops scroll events
 * from starting a fade while one is running.
 */
package com.mirivio.android.tasteprofile2014;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.search.SearchResultActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.ConnectionUtil;
import com.mirivio.android.util.StringUtil;

import java.util.Timer;
import java.util.TimerTask;

public class TasteProfileSearchResultsActivity extends SearchResultActivity {
    /**
     * Holds the single pending fade-out; it is replaced on each showHintView and cancelled in
     * onDestroy.
     */
    private Timer    timer;
    /**
     * The index of the last fully visible item at or past which the not-found message appears: 24
     * when the smallest width is 600dp, otherwise 14.
     */
    private int      bookNotFoundThreshold;
    private boolean  shouldShowTapHint;
    private TextView hintView;
    private boolean  isAnimating;

    private SpannableString bookNotFoundSpan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate so that bookNotFoundSpan is set before any base-class setup
        // runs.
        initBookNotFoundHintText();

        // Read once here; the click listener clears the stored preference, so later visits skip
        // the tap tip.
        shouldShowTapHint = SettingsProvider.BooleanPrefs.SETTINGS_SHOULD_SHOW_TASTE_PROFILE_SEARCH_FTE.get();

        super.onCreate(savedInstanceState);

        ViewGroup parent = (ViewGroup)findViewById(R.id.sub_container);
        getLayoutInflater().inflate(R.layout.taste_profile_search_hint, parent, true);
        hintView = (TextView)parent.findViewById(R.id.search_hint_text);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)hintView.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        hintView.setLayoutParams(params);

        isAnimating = false;
        bookNotFoundThreshold = DeviceFactory.INSTANCE.isSmallestWidth600dp(this) ? 24 : 14;
        mSearchResultsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (isAnimating) {
                    return;
                }

                int lastVisibleItemPosition = mLayoutManager.findLastCompletelyVisibleItemPosition();
                // Either condition triggers the message. With 40 results on a phone it appears at
                // index 14; with 10 results it appears at index 5 (10 - 5). An empty list never
                // triggers it.
                if (mAdapter.getItemCount() > 0 && (lastVisibleItemPosition >= bookNotFoundThreshold || lastVisibleItemPosition >= mAdapter.getItemCount() - 5)){
                    // Clearing the flag lets the else branch fade the message out when the user
                    // scrolls back up.
                    shouldShowTapHint = false;
                    setBookNotFoundHintText(hintView);
                    showHintView(2000);
                } else if (hintView.getVisibility() != View.GONE && !shouldShowTapHint) {
                    fade(false);
                }
            }
        });

        Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.TASTE_PROFILE_SEARCH);
    }

    @Override
    protected void onResultsLoaded() {
        super.onResultsLoaded();

        // The tap tip shows only when at least one result exists and the first-time flag is still
        // set.
        if (mProvider.size() != 0) {
            if (shouldShowTapHint) {
                showHintView(5000);
            }
        }
    }

    /**
     * The old timer is cancelled first so that at most one fade-out is pending and the new message
     * gets its full delay. TimerTask runs on the Timer's own thread, which is why fade posts its
     * work to the UI thread.
     */
    private void showHintView(long delayInMs) {
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                fade(false);
            }
        }, delayInMs);

        if (hintView.getVisibility() != View.VISIBLE) {
            fade(true);
        }
    }

    /**
     * The string resource must wrap the highlighted words in two '#' marks. For example, "Not
     * here? #Search again#" becomes "Not here? Search again", with "Search again" in the accent
     * color.
     */
    private void initBookNotFoundHintText() {
        String fullText = getString(R.string.taste_profile_banner_search_again);
        int firstHashtagLocation = fullText.indexOf("#");
        int lastHashtagLocation = fullText.lastIndexOf("#");
        String highlightText = fullText.substring(firstHashtagLocation + 1, lastHashtagLocation);

        String textWithoutHashtags = fullText.substring(0, firstHashtagLocation) + highlightText
                + fullText.substring(lastHashtagLocation + 1, fullText.length());
        bookNotFoundSpan = new SpannableString(textWithoutHashtags);
        StringUtil.INSTANCE.highlightText(bookNotFoundSpan, new String[]{ highlightText },
                new StringUtil.HighlightTextParams().color(getResources().getColor(R.color.dark_accent)));
    }

    private void setBookNotFoundHintText(TextView textView) {
        // TextUtils.equals compares characters, so repeated scroll callbacks do not reset the text
        // or re-attach the listener once the message is showing.
        if (!TextUtils.equals(textView.getText(), bookNotFoundSpan)) {
            textView.setText(bookNotFoundSpan);

            textView.setOnClickListener(v -> {
                // This result differs from the 249 passed on after a confirmed pick, so the caller
                // can tell the two outcomes apart.
                setResult(250);
                finish();
            });
        }
    }

    @Override
    protected View.OnClickListener getOnClickListener() {
        return (v) -> {
            if (ConnectionUtil.INSTANCE.isConnected()) {
                int position = mSearchResultsRecyclerView.getChildAdapterPosition(v);
                Intent confirmationIntent = new Intent(this, TasteProfileSearchConfirmationActivity.class);
                // Forwards the launching extras, including the question name the confirmation
                // screen requires, then adds the tapped item's content ID, image ID and title.
                Bundle args = getIntent().getExtras();
                confirmationIntent.putExtras(args);
                confirmationIntent.putExtra("ContentID", mProvider.get(position).getId());
                confirmationIntent.putExtra("ImageID", mProvider.get(position).getImageId());
                confirmationIntent.putExtra("Title", mProvider.get(position).getTitle());
                startActivityForResult(confirmationIntent, 244);
                // Clears the stored first-time flag so the tap tip is not shown on later visits.
                SettingsProvider.BooleanPrefs.SETTINGS_SHOULD_SHOW_TASTE_PROFILE_SEARCH_FTE.put(false);
            } else {
                DialogFactory.getConnectionErrorDialog(this).show(this);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 244 && resultCode == 249) {
            //User selected a book for taste profile, pass the result on and close this screen
            setResult(resultCode);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void fade(final boolean fadeIn) {
        // Set before posting so that scroll callbacks arriving before the animation starts are
        // ignored; it is cleared only in onAnimationEnd.
        isAnimating = true;
        runOnUiThread(() -> {
            float end = fadeIn ? 1.0f : 0.0f;
            hintView.animate()
                    .alpha(end)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // Making the view visible at the start is needed for a fade-in from
                            // GONE to be seen.
                            hintView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (fadeIn) {
                                hintView.setVisibility(View.VISIBLE);
                            } else {
                                // Setting GONE after a fade-out makes the scroll listener's
                                // visibility check skip further fade-outs.
                                hintView.setVisibility(View.GONE);
                            }
                            isAnimating = false;
                        }
                    });
        });
    }

    @Override
    protected View getMainEmptyStateView(ViewGroup parentView) {
        getLayoutInflater().inflate(R.layout.taste_profile_empty_state, parentView, true);
        TextView emptyStateView = (TextView)parentView.findViewById(R.id.book_empty_state);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)emptyStateView.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        emptyStateView.setLayoutParams(params);

        // The empty state reuses the not-found message and its tap action, so a search with no
        // results offers the same way out.
        setBookNotFoundHintText(emptyStateView);
        return emptyStateView;
    }

    @Override
    protected boolean shouldAllowSearchSuggestions() {
        return false;
    }

    @Override
    protected boolean requestSearchViewFocusOnInit() {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Stops a scheduled fade from running after the activity is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }


}
