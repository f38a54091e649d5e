package com.mirivio.android.screens;

import android.app.Activity;
import android.os.Bundle;

import com.mirivio.android.authenticator.LoginListener;
import com.mirivio.android.content.User;
import com.mirivio.android.helpers.WebStoreHelper;

/**
 * The store's sign-in pages in a web view: "LINK_TO_LAUNCH" picks sign in (1), create account (2)
 * or forgot password (3). When the page reports the user signed in, the launching intent (with its
 * "ContentID") comes back as an OK result.
 */
public class Login extends WebActivity implements LoginListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int linkToLaunch = getIntent().getIntExtra("LINK_TO_LAUNCH", 1);
        mLoadingWebView.loadUrl(WebStoreHelper.INSTANCE.getLoginCreatePasswordLinkURL(linkToLaunch));
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }

    @Override
    public void onFinishLogin(User user) {
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    @Override
    public String getTrackingPageName() {
        return null;
    }
}
