package com.mirivio.android.social;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.UserProfile;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.SocialContentProvider;
import com.mirivio.android.providers.StandInServer;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;
import com.mirivio.android.social.facebook.FacebookHelper;
import com.mirivio.android.tw.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A comment posted through the social API comes back with its server id and shows on its page, where a reply is posted; blank ones are refused. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void aPostedCommentIsShownAndABlankOneRefused() throws Exception {
        FreshApp.signIn("token-social");
        String userId = UserProvider.getInstance().getUser().getUserID();
        Comment comment = new Comment("A fine opening", "book-1", "", "", "", "OEBPS/ch1.xhtml", 0.1, 0.2,
                new UserProfile(userId, "Reader", ""), 0);
        SocialContentProvider.getInstance().updateComment(comment);
        SocialRequestHelper.getInstance().createComment(Collections.singletonList(comment), false);
        String cloudId = SocialContentProvider.getInstance().getCommentByLocalId(comment.getLocalId()).getCloudId();
        assertFalse(cloudId.isEmpty());

        Intent show = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class).putExtra("COMMENT_CLOUD_ID_INTENT_PARAM", cloudId);
        Activity page = Robolectric.buildActivity(CommentsActivity.class, show).setup().get();
        assertTrue(FreshApp.waitFor(() -> "A fine opening".equals(((TextView) page.findViewById(R.id.comment_body)).getText().toString())));

        UserProvider.getInstance().getUser().setUserProfile("http://127.0.0.1:8089/avatar.png", "Reader");
        Session.openActiveSessionWithAccessToken(page, AccessToken.createFromExistingAccessToken("fb-token", null, null, AccessTokenSource.TEST_USER, null), null);
        EditText reply = page.findViewById(R.id.comment_reply_field);
        reply.setText("   ");
        reply.onEditorAction(EditorInfo.IME_ACTION_DONE);
        reply.setText("Agreed");
        reply.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(FreshApp.waitFor(() -> SocialContentProvider.getInstance().getCommentByCloudId(cloudId).getTotalReplies() == 1));

        PageCommentsActivity list = Robolectric.buildActivity(PageCommentsActivity.class).setup().get();
        EditText input = list.findViewById(R.id.comment_input_field);
        input.setText("   ");
        list.sendComment();
        assertEquals("   ", input.getText().toString());
        assertEquals(0, PageCommentInfoHolder.INSTANCE.getCommentsForPage() == null ? 0 : PageCommentInfoHolder.INSTANCE.getCommentsForPage().size());
    }

    @Test
    public void signingInToPostOpensTheFacebookLoginScreen() {
        Session.setActiveSession(null);
        Activity page = Robolectric.buildActivity(PageCommentsActivity.class).setup().get();
        FacebookHelper.login(page, null, null);
        assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
