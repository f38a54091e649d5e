package com.mirivio.android.reading;

import android.Manifest;
import android.app.Activity;

import com.facebook.LoginActivity;
import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.StandInServer;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.epub3.photoquote.CreatePhotoQuoteActivity;
import com.mirivio.android.social.CommentsTest;
import com.mirivio.android.tw.R;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.mirivio.android.reading.EPub3ViewerTest.chapterShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A selection of a social book shared as a picture to Facebook: the share needs a session, then the publish
 * permission (a refusal ends it in its failure dialog), and the Graph host takes the upload.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoQuoteShareTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @BeforeClass
    public static void androidHttps() {
        CommentsTest.androidHttps();
    }

    @Test
    public void aFacebookShareAsksToPublishAndPostsThePicture() throws Exception {
        Activity quote = quoteScreen();
        quote.findViewById(R.id.confirm).performClick();
        assertTrue(FreshApp.waitFor(() -> shadowOf(quote).peekNextStartedActivityForResult() != null));
        CommentsTest.signInToFacebook(quote);
        // the session has no publish permission: the share shows its progress and asks for it
        assertTrue(FreshApp.waitFor(() -> shadowOf(quote).peekNextStartedActivityForResult() != null
                && dialogTexts().contains(quote.getString(R.string.sharing_on_facebook))));
        // the user backs out of that login screen: the share fails, and the user tries again
        ShadowActivity.IntentForResult login = shadowOf(quote).getNextStartedActivityForResult();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, login.intent);
        shadowOf(controller.get()).setCallingPackage(quote.getPackageName());
        controller.setup();
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(quote).callOnActivityResult(login.requestCode, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
        assertTrue(FreshApp.waitFor(() -> dialogTexts().contains(quote.getString(R.string.couldnt_share_picture_quote))));
        assertFalse(quote.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(FreshApp.waitFor(() -> shadowOf(quote).peekNextStartedActivityForResult() != null
                && dialogTexts().contains(quote.getString(R.string.sharing_on_facebook))));
        CommentsTest.signInToFacebook(quote);
        assertTrue(FreshApp.waitFor(quote::isFinishing));
        assertEquals(quote.getString(R.string.share_successful), ShadowToast.getTextOfLatestToast());
    }

    /** The photo quote screen for Facebook, for a passage of the Almanac (a social book), storage allowed. */
    private static Activity quoteScreen() throws Exception {
        Volume book = CommentsTest.almanac();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class, Books.viewerIntent(book)).setup().get();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("Winter")));
        Books.pageAnswers(viewer);
        NoteTest.select(viewer, 2, 0, 2, 6, "Winter");
        // the first selection of a social book tells of photo quotes first
        ShadowDialog.getLatestDialog().cancel();
        Books.idle(5);
        viewer.findViewById(R.id.text_selection_button_share_to_fb).performClick();
        ShadowActivity.IntentForResult forQuote = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(CreatePhotoQuoteActivity.class.getName(), forQuote.intent.getComponent().getClassName());
        Activity quote = Robolectric.buildActivity(CreatePhotoQuoteActivity.class, forQuote.intent).setup().get();
        Books.idle(5);
        while (shadowOf(quote).getNextStartedActivityForResult() != null) {
            // the screens that the reader started before: the test looks at what the quote's screen starts
        }
        return quote;
    }

    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        BeyondTheBookTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }
}
