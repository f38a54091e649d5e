/*
 * Runs the account-adding flow on top of the web screen. onCreate takes the AccountManager
 * response from the intent and loads the sign-in page. onFinishLogin adds the account and reports
 * its name and type, and finish reports a cancel if no result has been sent yet. Clearing the
 * response after answering it keeps it from being answered twice.
 */
package com.mirivio.android.authenticator;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;

import com.mirivio.android.content.User;
import com.mirivio.android.helpers.WebStoreHelper;
import com.mirivio.android.screens.WebActivity;

/**
 * Adds the app's Android account: shows the store's sign-in page and, once the user signed in,
 * adds the account and answers the AccountManager request it was started for. Leaving without
 * signing in answers it as canceled.
 */
public class AuthenticatorActivity extends WebActivity implements LoginListener {

    private AccountAuthenticatorResponse response;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) {
            // Tells the requester the flow is still running while the user signs in.
            response.onRequestContinued();
        }
        mLoadingWebView.loadUrl(WebStoreHelper.INSTANCE.getLoginCreatePasswordLinkURL(1));
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }

    @Override
    public void onFinishLogin(User user) {
        AccountHelper.addAccount(user);
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, user.getEmailAddress());
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, Authenticator.getAccountType(this));
        if (response != null) {
            response.onResult(result);
            // Cleared so that the finish call just below does not also report a cancel.
            response = null;
        }
        setResult(Activity.RESULT_OK, getIntent().putExtras(result));
        finish();
    }

    @Override
    public void finish() {
        if (response != null) {
            // Reached with a response still set only when the screen closes before a successful
            // login.
            response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            response = null;
        }
        super.finish();
    }

    @Override
    public String getTrackingPageName() {
        return null;
    }
}
