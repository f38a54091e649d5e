/*
 * Checks how sign-in and sign-out map onto the Android AccountManager, with a StandInServer rule
 * set up around each test. The first test authenticates and logs in through SessionManager. It
 * then reads the account back, asks the Authenticator for tokens of the app's type and of another
 * type, and logs out. The second test signs in and adds an account of another type under the same
 * name. It then removes the app's account through AccountManager and waits for the session to
 * become anonymous.
 */
package com.mirivio.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.StandInServer;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.SocialAuthResponse;
import com.mirivio.android.util.SessionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Signing in on the stand-in server adds the Android account; signing out removes it. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * JUnit builds a new test instance for each method, so each test gets its own server and the
     * rule wraps it.
     */
    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void signInAddsTheAccountThatGivesTokensAndSignOutRemovesIt() throws Exception {
        // The server's answer supplies the user id and key from which both the session and the
        // expected token are built.
        SocialAuthResponse auth = OneStore.getInstance().sendAuthenticationToken("token-acc", "Google", false);
        SessionManager.getInstance().login(new User(auth.getUserId(), auth.getUserKey(), "acc@example.com", false), false,
                AnalyticsConstants.LoginType.Google);
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        // Only accounts of the app's own type are counted; exactly one is expected, named by the
        // login's e-mail.
        Account[] accounts = manager.getAccountsByType(Authenticator.getAccountType(RuntimeEnvironment.getApplication()));
        assertEquals(1, accounts.length);
        assertEquals("acc@example.com", accounts[0].name);

        Authenticator authenticator = new Authenticator(RuntimeEnvironment.getApplication());
        Bundle token = authenticator.getAuthToken(null, accounts[0], "com.mirivio.android.account", null);
        // The token for the app's type is the user id and key joined by an underscore, so id u
        // with key k gives u_k.
        assertEquals(auth.getUserId() + "_" + auth.getUserKey(), token.getString(AccountManager.KEY_AUTHTOKEN));
        // Any other token type gets back a bundle holding an error message instead of a token.
        assertTrue(authenticator.getAuthToken(null, accounts[0], "other", null).containsKey(AccountManager.KEY_ERROR_MESSAGE));

        SessionManager.getInstance().logout(AnalyticsConstants.SignOutOrigin.Settings);
        assertFalse(AccountHelper.doesKoboAccountExist());
        assertTrue(UserProvider.getInstance().isAnonymousUser());
    }

    /** Removing the app's account in the system settings signs the user out, though a Google account has the same e-mail. */
    @Test
    public void removingTheAccountSignsOutThoughAnotherTypeHasTheSameName() throws Exception {
        FreshApp.signIn("token-gmail");
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        // The extra account shares the name but not the type, so the sign-out that follows must
        // come from removing the app's own account.
        manager.addAccountExplicitly(new Account("token-gmail@example.com", "com.google"), null, null);

        // Removes the first account of the app's type; the two trailing nulls mean no callback and
        // no handler.
        manager.removeAccount(manager.getAccountsByType(Authenticator.getAccountType(RuntimeEnvironment.getApplication()))[0], null, null);
        // waitFor polls the condition, which gives a sign-out that follows the removal later time
        // to land instead of asserting just once.
        assertTrue(FreshApp.waitFor(() -> UserProvider.getInstance().isAnonymousUser()));
    }
}
