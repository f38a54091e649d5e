package com.mirivio.android.social;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.mirivio.android.Application;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.UserProfile;
import com.mirivio.android.content.Volume;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.SocialContentProvider;
import com.mirivio.android.providers.StandInServer;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.reading.data.CommentPageMap;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;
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
import org.robolectric.shadows.ShadowStatFs;

import java.net.URL;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Comments need an open Facebook session: posting signs in through the Facebook SDK's web dialog, whose "me"
 * request the stand-in's Graph host answers, and the comment then goes to the social API and into the page's
 * list; a blank one is refused. A reply is posted on the comment's page.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @BeforeClass
    public static void androidHttps() {
        // Android's own handler of https addresses (its okhttp), as on a device.
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new com.android.okhttp.HttpsHandler() : null);
    }

    @Test
    public void aCommentPostedAfterFacebookSignInReachesTheServerAndTheList() throws Exception {
        Volume book = almanac();
        // the reader has the book's first chapter on screen, one page long
        CommentPageMap.INSTANCE.buildCommentMap(Collections.emptyList(), 1);
        PageCommentInfoHolder.INSTANCE.set(book, 0, 0, 0, 1);
        PageCommentsActivity page = Robolectric.buildActivity(PageCommentsActivity.class).setup().get();
        EditText input = page.findViewById(R.id.comment_input_field);
        input.setText("The keeper counts gulls well");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        signInToFacebook(page);

        ListView list = page.findViewById(R.id.comment_list);
        assertTrue(FreshApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
                && !((Comment) list.getAdapter().getItem(0)).getCloudId().isEmpty()));
        Comment posted = (Comment) list.getAdapter().getItem(0);
        assertEquals("The keeper counts gulls well", posted.getText());
        assertEquals("Reader", SettingsProvider.StringPrefs.SETTINGS_FACEBOOK_DISPLAY_NAME.get());
        // stored before it is listed; the create's answer and the post's own update both write it, in either order
        assertEquals("The keeper counts gulls well", SocialContentProvider.getInstance().getCommentByLocalId(posted.getLocalId()).getText());
        assertEquals("", input.getText().toString());

        input.setText("   ");
        page.sendComment();
        assertEquals("   ", input.getText().toString());
        assertEquals(1, PageCommentInfoHolder.INSTANCE.getCommentsForPage().size());
    }

    @Test
    public void aReplyIsPostedOnTheCommentsPage() throws Exception {
        signIn();
        String userId = UserProvider.getInstance().getUser().getUserID();
        Comment comment = new Comment("A fine opening", "book-1", "", "", "", "OEBPS/ch1.xhtml", 0.1, 0.2,
                new UserProfile(userId, "Reader", ""), 0);
        SocialContentProvider.getInstance().updateComment(comment);
        SocialRequestHelper.getInstance().createComment(Collections.singletonList(comment), false);
        String cloudId = SocialContentProvider.getInstance().getCommentByLocalId(comment.getLocalId()).getCloudId();
        assertFalse(cloudId.isEmpty());

        Intent show = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class).putExtra("COMMENT_CLOUD_ID_INTENT_PARAM", cloudId);
        Activity thread = Robolectric.buildActivity(CommentsActivity.class, show).setup().get();
        assertTrue(FreshApp.waitFor(() -> "A fine opening".equals(((TextView) thread.findViewById(R.id.comment_body)).getText().toString())));
        EditText reply = thread.findViewById(R.id.comment_reply_field);
        reply.setText("Agreed");
        reply.onEditorAction(EditorInfo.IME_ACTION_DONE);
        signInToFacebook(thread);
        assertTrue(FreshApp.waitFor(() -> SocialContentProvider.getInstance().getCommentByCloudId(cloudId).getTotalReplies() == 1));
    }

    /** A signed-in user's copy of the Almanac, the stand-in's free book, downloaded. */
    public static Volume almanac() throws Exception {
        signIn();
        FreshApp.sync(LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible(true));
        String bookId = null;
        for (Content content : SaxLiveContentProvider.getInstance().getLibraryContentsByRecentRead()) {
            if ("The Lighthouse Keeper's Almanac".equals(content.getTitle())) {
                bookId = content.getId();
            }
        }
        ShadowStatFs.registerStats(Application.ROOT_DIR, 100000, 50000, 50000);
        DownloadManager.getInstance().queueDownload(bookId, false);
        String id = bookId;
        assertTrue(FreshApp.waitFor(() -> DownloadManager.getInstance().isDownloadComplete(id)));
        return (Volume) SaxLiveContentProvider.getInstance().getContent(bookId);
    }

    /** Signs in to the store; a fresh install has no Facebook session, nor a token that an earlier test's left. */
    private static void signIn() {
        FreshApp.signIn("token-social");
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);
    }

    /**
     * The app started the SDK's login screen for a result: Android starts it with its caller's package and the
     * permissions of the manifest; the user signs in on its web dialog, whose page ends on the dialog's redirect
     * address with a token; Android hands the screen's result back.
     */
    public static void signInToFacebook(Activity from) throws Exception {
        ShadowActivity.IntentForResult login = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, login.intent);
        shadowOf(controller.get()).setCallingPackage(from.getPackageName());
        controller.setup();
        WebView web = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect://success#access_token=Reader.1&expires_in=3600");
        // a login for more permissions first checks the new token with the Graph host
        assertTrue(FreshApp.waitFor(controller.get()::isFinishing));
        shadowOf(from).callOnActivityResult(login.requestCode, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
    }

    private static WebView webView(View view) {
        for (int i = 0; !(view instanceof WebView) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }
}
