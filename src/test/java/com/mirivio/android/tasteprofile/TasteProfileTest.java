package com.mirivio.android.tasteprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.RecommendationProvider;
import com.mirivio.android.providers.StandInServer;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.SocialAuthResponse;
import com.mirivio.android.tasteprofile2014.TasteProfileQuestion;
import com.mirivio.android.tasteprofile2014.TasteProfileQuestionsActivity;
import com.mirivio.android.tasteprofile2014.TasteProfileSearchConfirmationActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.SessionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The taste profile starts from its overview, and a book chosen on it is sent to the store, which recommends. */
@RunWith(RobolectricTestRunner.class)
public class TasteProfileTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void aChosenBookIsSentAndBringsRecommendations() throws Exception {
        SocialAuthResponse auth = OneStore.getInstance().sendAuthenticationToken("token-taste", "Google", false);
        SessionManager.getInstance().login(new User(auth.getUserId(), auth.getUserKey(), "t@example.com", false), false,
                AnalyticsConstants.LoginType.Google);

        Activity overview = Robolectric.buildActivity(TasteProfileOverview.class).setup().get();
        overview.findViewById(R.id.tp_start_button).performClick();
        assertEquals(TasteProfileActivity.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());

        String bookId = UUID.nameUUIDFromBytes("book:seven-small-rivers.epub".getBytes(StandardCharsets.UTF_8)).toString();
        Intent choice = new Intent(RuntimeEnvironment.getApplication(), TasteProfileSearchConfirmationActivity.class)
                .putExtra("TASTE_PROFILE_QUESTIONS_QUESTION_INTENT_PARAM", TasteProfileQuestion.values()[0].name())
                .putExtra("ContentID", bookId).putExtra("Title", "Seven Small Rivers");
        Activity confirm = Robolectric.buildActivity(TasteProfileSearchConfirmationActivity.class, choice).setup().get();
        confirm.findViewById(R.id.taste_profile_search_confirmation_button).performClick();
        assertEquals(249, shadowOf(confirm).getResultCode());
        for (int i = 0; i < 50 && RecommendationProvider.getInstance().getLocalUserRecommendations().isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(RecommendationProvider.getInstance().getLocalUserRecommendations().isEmpty());
    }

    @Test
    public void aNewUserStartsWithTheFirstQuestion() {
        Activity questions = Robolectric.buildActivity(TasteProfileQuestionsActivity.class).setup().get();
        assertEquals(TasteProfileQuestion.ONE.getQuestion(), ((TextView) questions.findViewById(R.id.taste_profile_question_text)).getText().toString());
    }
}
