package com.mirivio.android.social;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.mirivio.android.btb.BeyondBookActivity;
import com.mirivio.android.content.Volume;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.StandInServer;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.reading.data.CommentPageMap;
import com.mirivio.android.tw.R;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A comment posted in the public notes, opened from the reader's page, shows in their list up to the reader's place,
 * and its author's picture loads from Facebook's Graph host.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicNotesTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @BeforeClass
    public static void androidHttps() {
        // Android's own handler of https addresses (its okhttp), as on a device.
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new com.android.okhttp.HttpsHandler() : null);
    }

    @Test
    public void aCommentPostedInPublicNotesShowsUpToTheReadersPlaceWithItsAuthorsPicture() throws Exception {
        Volume book = CommentsTest.almanac();
        // the reader opens the public notes on the first of the first chapter's three pages
        CommentPageMap.INSTANCE.buildCommentMap(Collections.emptyList(), 3);
        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationHelper.INSTANCE.goToChapterBTBActivity(reader, book, 0, 0, 0, 1 / 3d, true);
        Activity notes = Robolectric.buildActivity(BeyondBookActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        EditText input = notes.findViewById(R.id.comment_input_field);
        input.setText("The keeper counts gulls well");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        CommentsTest.signInToFacebook(notes);

        List<String> texts = new ArrayList<>();
        assertTrue(texts.toString(), FreshApp.waitFor(() -> {
            texts.clear();
            texts(notes.findViewById(R.id.notes_flow_container), texts);
            return texts.contains("The keeper counts gulls well");
        }));
        // the author's picture, from the Graph host over HTTPS, through the app's own HTTP client
        assertNotNull(LiveContentRepository.getInstance().makeImageRequest(SettingsProvider.StringPrefs.SETTINGS_FACEBOOK_IMAGE_URL.get(), true, true));
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
