package com.mirivio.android.tasteprofile2014;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.screens.nav.AbstractActionBarController;
import com.mirivio.android.screens.nav.MainNavType;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.AppearingAnimationHandler;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.ConnectionUtil;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.Helper;
import com.mirivio.android.views.SearchBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity lets the user answer the questions for Taste Profile.
 * They can answer each question by searching for a book in the searchbox.
 * Clicking "See another question" will change the question.
 *
 */
public class TasteProfileQuestionsActivity extends KoboActivity implements SearchBox.SearchTextChangedListener {

    private SearchBox searchEditBox;
    private TextView seeAnotherPrompt;
    private TextView questionText;
    private TextView banner;

    // questions
    private List<TasteProfileQuestion> questions;
    /**
     * Index into questions, which shrinks as questions are answered. It is saved across recreation
     * in onSaveInstanceState.
     */
    private int currentQuestionIndex;
    /**
     * Equals the number of CTA stages (3), so three answers complete the profile, not all seven
     * questions.
     */
    private int numQuestionsToAnswer;
    private int numQuestionsAnswered;

    // banner
    private Timer bannerTimer;
    private TimerTask bannerTask;
    /**
     * True while the banner fades out, so onConfigurationChanged does not restore a banner that is
     * disappearing.
     */
    private boolean isAnimating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // restore state from last time, if necessary
        currentQuestionIndex = 0;
        if (savedInstanceState != null) {
            // The restored index is applied to the freshly loaded remaining list. It relies on
            // that list having the same order and length as when it was saved.
            currentQuestionIndex = savedInstanceState.getInt("TASTE_PROFILE_CURRENT_QUESTION_INDEX",
                    currentQuestionIndex);
        }

        // reset the launch counter and load the questions that are still unanswered
        SettingsProvider.IntPrefs.SETTINGS_APP_LAUNCH_COUNT_SINCE_TASTE_PROFILE.put(0);
        // Copied into a list so answered questions can be removed locally while the setting is
        // updated separately.
        questions = new ArrayList<TasteProfileQuestion>(mSettingsHelper.getRemainingTasteProfileQuestions().values());
        numQuestionsToAnswer = TasteProfileCTA.values().length;

        // look up how many questions were already answered
        numQuestionsAnswered = SettingsProvider.IntPrefs.SETTINGS_NUM_TASTE_PROFILE_QUESTIONS_ANSWERED.get();
        // finish() does not end onCreate: views are still built and the current question is still
        // tracked below.
        if (numQuestionsAnswered == numQuestionsToAnswer) {
            finish();
        }

        // and then initialize view(s)
        initViews();
        // showBanner schedules its hide task on this timer.
        bannerTimer = new Timer();

        // finally, track the current question as displayed in analytics
        Analytics.trackTasteProfileQuestionDisplayed(questions.get(currentQuestionIndex).getTrackingQuestionId());
    }

    @Override
    protected AbstractActionBarController initActionBarController(ActionBar actionBar) {
        AbstractActionBarController actionBarController = super.initActionBarController(actionBar);
        actionBarController.setTitle(R.string.taste_profile_personalize_title);
        actionBarController.setDisplayHomeAsUpEnabled(true);
        return actionBarController;
    }

    /**
     * Reloading the layout picks up orientation-specific resources, so on-screen state is captured
     * first and re-applied after.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // save the current looks of various elements on this screen.
        String query = searchEditBox.getQuery().toString();
        boolean hadFocus = searchEditBox.hasFocus();
        String bannerText = banner.getText().toString();
        int bannerVisibility = banner.getVisibility();

        // perform the screen reload.
        initViews();

        // and re-set all of those elements.
        searchEditBox.setQuery(query, false);
        if (!hadFocus) {
            // Posted so the focus is cleared after the new layout is attached, not during it.
            searchEditBox.post(new Runnable() {
                @Override
                public void run() {
                    searchEditBox.clearFocus();
                }
            });
        }

        // The pending hide task reads the banner field when it runs, so after reload it hides the
        // new view.
        if (!isAnimating && bannerVisibility == View.VISIBLE) {
            banner.setText(bannerText);
            banner.setVisibility(bannerVisibility);
        }
    }

    private void initViews() {
        // Replaces the whole view hierarchy, so every view field is looked up again. Called from
        // onCreate and on configuration change.
        setContentView(R.layout.taste_profile_2014_questions);
        setupQuestions();
        setupSearchBox();
        banner = (TextView) findViewById(R.id.taste_profile_question_banner);

        // show the top or bottom space depending on device and orientation
        View tasteProfileSpace = null;
        // On wider phone-landscape screens tasteProfileSpace stays null, leaving both spaces as
        // the layout defines them.
        if (!DeviceUtil.isTabletDevice() && DeviceUtil.isLandscape()) {
            // phone landscape - only show the top space on narrow screens.
            if (DeviceUtil.isSmallestWidthLessThan350dp(this)) {
                tasteProfileSpace = findViewById(R.id.taste_profile_top_space);
            }
        } else {
            // tablet, or phone portrait
            tasteProfileSpace = findViewById(R.id.taste_profile_bottom_space);
        }
        Helper.setViewVisibility(tasteProfileSpace, View.VISIBLE);
    }

    private void setupQuestions() {
        questionText = (TextView) findViewById(R.id.taste_profile_question_text);
        questionText.setText(questions.get(currentQuestionIndex).getQuestion());

        seeAnotherPrompt = (TextView) findViewById(R.id.taste_profile_question_see_another);
        seeAnotherPrompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if nothing in search box, act as if user pressed 'See another question'
                String text = searchEditBox.getQuery().toString().trim();
                // With a non-empty query the prompt acts as the search button, matching the label
                // set in onSearchTextChanged.
                if (TextUtils.isEmpty(text)) {
                    Analytics.trackTasteProfileSeeAnotherQuestion(questions.get(currentQuestionIndex).getTrackingQuestionId());
                    updateQuestion(false);
                } else {
                    searchAction.run();
                }
            }
        });
    }

    /**
     * true after an answer removes the question here and from the remaining setting. false cycles
     * to the next one. For example, with 3 questions at index 2, removing leaves 2 and resets to
     * 0, and cycling also goes to 0.
     */
    private void updateQuestion(boolean removeCurrent) {
        if (removeCurrent) {
            // remove the current question from the list so that the user does not see it again.
            // and update the remaining questions set to not contain the current question
            TasteProfileQuestion removed = questions.remove(currentQuestionIndex);
            mSettingsHelper.removeFromRemainingTasteProfileQuestions(removed.name());

            // the current index now points to the next question; wrap around
            // if it ran past the end of the list
            if (currentQuestionIndex >= questions.size()) {
                currentQuestionIndex = 0;
            }
        } else {
            // advance to the next question, wrapping around at the end
            if (currentQuestionIndex + 1 == questions.size()) {
                currentQuestionIndex = 0;
            } else {
                currentQuestionIndex++;
            }
        }

        // update the question text to show the new question.
        // note that if we removed the question and the questions list was empty then we don't update.
        if (!questions.isEmpty()) {
            questionText.setText(questions.get(currentQuestionIndex).getQuestion());
        }

        // clear search query
        searchEditBox.setQuery("", false);

        // log the question displayed to analytics
        Analytics.trackTasteProfileQuestionDisplayed(questions.get(currentQuestionIndex).getTrackingQuestionId());
    }

    private void setupSearchBox() {
        searchEditBox = (SearchBox) findViewById(R.id.taste_profile_search_box);
        searchEditBox.setQueryHint(getString(R.string.taste_profile_search_hint));
        searchEditBox.setOnSearchAction(searchAction);
        searchEditBox.setSearchTextChangedListener(this);
    }

    //------------------------------------------------------------------
    // Search Action

    private Runnable searchAction = new Runnable() {
        @Override
        public void run() {
            if (!ConnectionUtil.INSTANCE.isConnected()) {
                DialogFactory.getConnectionErrorDialog(TasteProfileQuestionsActivity.this)
                        .show(TasteProfileQuestionsActivity.this);
            } else {
                sendSearchIntent();
            }
        }
    };

    /**
     * An empty or whitespace-only query does nothing. The question name is sent so results can be
     * tied to it.
     */
    private void sendSearchIntent() {
        String text = searchEditBox.getQuery().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            Intent intent = new Intent(TasteProfileQuestionsActivity.this, TasteProfileSearchResultsActivity.class);
            intent.putExtra("SEARCH_QUERY_INTENT_PARAM", text);
            intent.putExtra("TASTE_PROFILE_QUESTIONS_QUESTION_INTENT_PARAM", questions.get(currentQuestionIndex).name());
            // Request 244 leads to result 249 (answered) or 250 (book not found), both handled in
            // onActivityResult.
            startActivityForResult(intent, 244);
        }
    }

    @Override
    public void onSearchTextChanged(String newSearchText) {
        seeAnotherPrompt.setText(TextUtils.isEmpty(newSearchText)
                ? R.string.taste_profile_see_another
                : R.string.search);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The count is persisted before anything else, so it survives even if the activity is
        // closed right after.
        if (requestCode == 244 && resultCode == 249) {
            // the current question was answered.
            numQuestionsAnswered++;

            // store the answered count in shared prefs
            SettingsProvider.IntPrefs.SETTINGS_NUM_TASTE_PROFILE_QUESTIONS_ANSWERED.put(numQuestionsAnswered);

            // log that the user answered the current question to analytics
            Analytics.trackTasteProfileQuestionAnswered(questions.get(currentQuestionIndex).getTrackingQuestionId());

            if (numQuestionsAnswered == numQuestionsToAnswer) {
                // send the taste profile completed event / prefs
                TasteProfileHelper.tasteProfileComplete(true);


                // open the recommendations main nav with the action to show the taste profile thank-you
                Intent intent = NavigationHelper.INSTANCE.createMainNavIntent(this, MainNavType.RECOMMENDATIONS);
                // This action tells the main navigation screen to show the taste profile
                // thank-you.
                intent.setAction("SHOW_TASTE_PROFILE_THANK_YOU_ACTION");
                startActivity(intent);

                // finish this activity, and set the result code to signal completion of taste profile.
                setResult(259);
                finish();

            } else {
                // get the CTA at this point and if the banner text is populated then show banner
                TasteProfileCTA cta = TasteProfileCTA.fromOrdinal(numQuestionsAnswered);
                if (cta != null) {
                    int textId = cta.getBannerTextId();
                    if (textId != -1) {
                        banner.setText(textId);
                        showBanner();
                    }
                }
                updateQuestion(true);
            }

        } else if (requestCode == 244 && resultCode == 250) {
            // the user could not find the book; move on to another question.
            Analytics.trackTasteProfileSeeCannotFindBook(questions.get(currentQuestionIndex).getTrackingQuestionId());
            updateQuestion(false);

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the keyboard closed when returning, for example from the search results.
        searchEditBox.clearFocus();
    }

    /**
     * Cancelling the previous task restarts the countdown, so each new banner stays for the full
     * time.
     */
    private void showBanner() {
        banner.setVisibility(View.VISIBLE);

        if (bannerTask != null) {
            bannerTask.cancel();
        }
        bannerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer thread, so the hide is posted to the UI thread.
                banner.post(new Runnable() {
                    public void run() {
                        hideBanner();
                    }
                });
            }
        };
        // The banner is hidden 8000 ms (8 s) after it is shown.
        bannerTimer.schedule(bannerTask, 8000);
    }

    private void hideBanner() {
        Animation anim = UIHelper.INSTANCE.createFadeAnimation(new AppearingAnimationHandler() {
            @Override
            public void handleAppearingAnimationStart(boolean appearing) {
                isAnimating = true;
            }

            @Override
            public synchronized void handleAppearingAnimationEnd(boolean appearing) {
                // The view is set to GONE only when the 250 ms fade ends.
                banner.setVisibility(View.GONE);
                isAnimating = false;
            }
        }, false, 250);
        banner.startAnimation(anim);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bannerTimer.cancel();

        // if we are closing this activity and the user
        // hasn't completed taste profile yet, then update the CTA tile.
        if (isFinishing() && !SettingsProvider.BooleanPrefs.SETTINGS_HAS_COMPLETED_TASTE_PROFILE.get()) {
            TasteProfileHelper.updateCTATile(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // save the index of the question currently shown.
        if (outState != null) {
            // Only the index is saved. The question list and answered count are reloaded from
            // settings in onCreate.
            outState.putInt("TASTE_PROFILE_CURRENT_QUESTION_INDEX", currentQuestionIndex);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public String getTrackingPageName() {
        // Page views are tracked by explicit Analytics calls instead.
        return null;
    }
}
