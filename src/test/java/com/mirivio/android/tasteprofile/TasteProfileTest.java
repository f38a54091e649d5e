/*
 * Drives the taste-profile screens under Robolectric, each test starting from a signed-in user or
 * a fresh app. One test goes from the overview to a confirmed book choice and waits for local
 * recommendations. Another follows a search answer through questions, search results and
 * confirmation, passing request code 244 and result code 249 back by hand. Two more check that the
 * final answer opens recommendations with the thank-you banner and that the analytics group
 * decides whether the blocking taste profile is offered. A last test checks that a new user sees
 * question one.
 */
package com.mirivio.android.tasteprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garridex.readerlibrary.analytics.AnalyticsManager;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.RecommendationProvider;
import com.mirivio.android.providers.StandInServer;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.SocialAuthResponse;
import com.mirivio.android.providers.api.shortcovers.ServiceConfiguration;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.screens.MainNavActivity;
import com.mirivio.android.screens.MainNavTest;
import com.mirivio.android.tasteprofile2014.TasteProfileCTA;
import com.mirivio.android.tasteprofile2014.TasteProfileQuestion;
import com.mirivio.android.tasteprofile2014.TasteProfileQuestionsActivity;
import com.mirivio.android.tasteprofile2014.TasteProfileSearchConfirmationActivity;
import com.mirivio.android.tasteprofile2014.TasteProfileSearchResultsActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.usertesting.AnalyticsEventFactory;
import com.mirivio.android.util.SessionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The taste profile starts from its overview, and a book chosen on it is sent to the store, which recommends. */
@RunWith(RobolectricTestRunner.class)
public class TasteProfileTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void aChosenBookIsSentAndBringsRecommendations() throws Exception {
        // Signs in through the store's social-authentication call and logs the returned user into
        // the session, without going through FreshApp.
        SocialAuthResponse auth = OneStore.getInstance().sendAuthenticationToken("token-taste", "Google", false);
        SessionManager.getInstance().login(new User(auth.getUserId(), auth.getUserKey(), "t@example.com", false), false,
                AnalyticsConstants.LoginType.Google);

        Activity overview = Robolectric.buildActivity(TasteProfileOverview.class).setup().get();
        overview.findViewById(R.id.tp_start_button).performClick();
        // Only the class of the next started activity is checked; the taste-profile activity
        // itself is not built.
        assertEquals(TasteProfileActivity.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());

        // A name-based UUID gives the same book id on every run, so the choice can refer to a
        // fixed book.
        String bookId = UUID.nameUUIDFromBytes("book:seven-small-rivers.epub".getBytes(StandardCharsets.UTF_8)).toString();
        // The confirmation screen reads the question name, content id and title from these extras;
        // the first question is used.
        Intent choice = new Intent(RuntimeEnvironment.getApplication(), TasteProfileSearchConfirmationActivity.class)
                .putExtra("TASTE_PROFILE_QUESTIONS_QUESTION_INTENT_PARAM", TasteProfileQuestion.values()[0].name())
                .putExtra("ContentID", bookId).putExtra("Title", "Seven Small Rivers");
        Activity confirm = Robolectric.buildActivity(TasteProfileSearchConfirmationActivity.class, choice).setup().get();
        confirm.findViewById(R.id.taste_profile_search_confirmation_button).performClick();
        // Confirming finishes with result code 249, the code the search results screen passes back
        // to the questions.
        assertEquals(249, shadowOf(confirm).getResultCode());
        // Polls up to 50 times at 100 ms, about five seconds, and idles the main looper on each
        // pass so callbacks posted by the background request can run.
        for (int i = 0; i < 50 && RecommendationProvider.getInstance().getLocalUserRecommendations().isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(RecommendationProvider.getInstance().getLocalUserRecommendations().isEmpty());
    }

    /** The last answer opens Recommendations, whose tab thanks the user above the recommendations. */
    @Test
    public void theLastAnswerLeadsToRecommendationsThatThankTheUser() throws Exception {
        FreshApp.signIn("token-thanks");
        // Sets the answered count to one below the number of CTA steps, so the result below counts
        // as the last answer.
        SettingsProvider.IntPrefs.SETTINGS_NUM_TASTE_PROFILE_QUESTIONS_ANSWERED.put(TasteProfileCTA.values().length - 1);
        Activity questions = Robolectric.buildActivity(TasteProfileQuestionsActivity.class).setup().get();
        // Delivers result 249 for request 244 directly, as the search results screen would on a
        // confirmed choice.
        shadowOf(questions).callOnActivityResult(244, 249, null);
        // Builds the main activity from the intent the questions screen started, so it receives
        // whatever extras that screen put on it.
        Activity main = Robolectric.buildActivity(MainNavActivity.class, shadowOf(questions).getNextStartedActivity()).setup().get();
        List<String> shown = new ArrayList<>();
        // The recommendations load asynchronously; each pass clears and re-collects every text in
        // the view tree until one of the expected titles appears.
        FreshApp.waitFor(() -> {
            shown.clear();
            MainNavTest.texts(main.getWindow().getDecorView(), shown);
            return shown.contains("The Lighthouse Keeper's Almanac") || shown.contains("Seven Small Rivers");
        });
        // The collected texts become the failure message, so a failing run shows what was on
        // screen.
        assertTrue(shown.toString(), shown.contains(main.getString(R.string.recommendations_banner_thank_you_title))
                && (shown.contains("The Lighthouse Keeper's Almanac") || shown.contains("Seven Small Rivers")));
    }

    /**
     * A question is answered through a search: the keyboard's search action starts one results screen for request 244,
     * a found book's confirmation returns 249 to it, the results screen hands that on to the questions, which count
     * the answer and ask the next question.
     */
    @Test
    public void anAnswerFoundBySearchIsHandedOnToTheQuestions() throws Exception {
        FreshApp.signIn("token-answer");
        Activity questions = Robolectric.buildActivity(TasteProfileQuestionsActivity.class).setup().get();
        String first = ((TextView) questions.findViewById(R.id.taste_profile_question_text)).getText().toString();
        // The query box is the search view's inner EditText, found by the framework's
        // search_src_text id.
        android.widget.EditText query = questions.findViewById(questions.getResources().getIdentifier("android:id/search_src_text", null, null));
        query.setText("lighthouse");
        // Sending the search editor action is what makes the questions screen start the search
        // results for request 244.
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        ShadowActivity.IntentForResult search = shadowOf(questions).getNextStartedActivityForResult();
        assertEquals(244, search.requestCode);
        // The queue must be empty after the one start was taken, so a search starts exactly one
        // results screen.
        assertEquals(null, shadowOf(questions).peekNextStartedActivityForResult());
        Activity results = Robolectric.buildActivity(TasteProfileSearchResultsActivity.class, search.intent).setup().get();
        RecyclerView list = results.findViewById(R.id.results_recycler_view);
        // The RecyclerView gets no layout pass here unless one is forced, so each poll measures
        // and lays it out at 480 by 800 until a row is bound.
        FreshApp.waitFor(() -> {
            list.measure(480, 800);
            list.layout(0, 0, 480, 800);
            return list.getChildCount() > 0;
        });
        list.getChildAt(0).performClick();
        ShadowActivity.IntentForResult choice = shadowOf(results).getNextStartedActivityForResult();
        // The results screen starts the confirmation with the same request code 244 it was itself
        // started with.
        assertEquals(244, choice.requestCode);
        Activity confirm = Robolectric.buildActivity(TasteProfileSearchConfirmationActivity.class, choice.intent).setup().get();
        confirm.findViewById(R.id.taste_profile_search_confirmation_button).performClick();
        // Results are handed back manually: confirm's code and intent go to results, then results'
        // code and intent go to questions.
        shadowOf(results).receiveResult(choice.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertTrue(results.isFinishing());
        shadowOf(questions).receiveResult(search.intent, shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
        // The answer counts once, and the banner advances to the CTA at ordinal 1.
        assertEquals(1, SettingsProvider.IntPrefs.SETTINGS_NUM_TASTE_PROFILE_QUESTIONS_ANSWERED.get().intValue());
        assertEquals(questions.getString(TasteProfileCTA.fromOrdinal(1).getBannerTextId()),
                ((TextView) questions.findViewById(R.id.taste_profile_question_banner)).getText().toString());
        // The question text must differ from the one read at the start, showing that the next
        // question is on screen.
        assertFalse(first.equals(((TextView) questions.findViewById(R.id.taste_profile_question_text)).getText().toString()));
    }

    /** The analytics server puts each test key in a group of the TasteProfile test: only a user outside its control group (0) is offered the taste profile. */
    @Test
    public void theControlGroupIsNotOfferedTheTasteProfile() {
        // Turned on before the loop, so for both keys the test group is the only input that
        // differs.
        SettingsProvider.BooleanPrefs.SETTING_BLOCK_TASTE_PROFILE.put(true);
        // the stand-in's groups: key "a" in group 1, key "b" in the control group
        for (String key : new String[] {"a", "b"}) {
            AnalyticsEventFactory.getInstance().getAnalyticsProvider().setTestKey(key);
            // Fetches group assignments for the current test key from the analytics server,
            // configured with a default ServiceConfiguration.
            new AnalyticsManager(RuntimeEnvironment.getApplication(), new ServiceConfiguration()).syncTest();
            // Unboxing throws if the sync produced no TasteProfile group, which fails the test for
            // that key.
            int group = AnalyticsEventFactory.getInstance().getCurrentTestGroups().get("TasteProfile");
            // The key is used as the assertion message: "a" must be in group 1 and "b" in group 0.
            assertEquals(key, key.equals("a") ? 1 : 0, group);
            // The blocking taste profile must be offered exactly when the group is nonzero.
            assertEquals(key, group != 0, UserProvider.getInstance().shouldSeeBlockingTasteProfile());
        }
    }

    @Test
    public void aNewUserStartsWithTheFirstQuestion() {
        Activity questions = Robolectric.buildActivity(TasteProfileQuestionsActivity.class).setup().get();
        // With no answers recorded, the screen opens on question ONE.
        assertEquals(TasteProfileQuestion.ONE.getQuestion(), ((TextView) questions.findViewById(R.id.taste_profile_question_text)).getText().toString());
    }
}
