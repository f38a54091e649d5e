/*
 * Runs one social sign-in in the background and turns the server's reply into a UI outcome. doTask
 * first has the subclass fetch the account email, then fetch the server response, which
 * sendAuthToken stores in mAuthResponse. onPostExecute then picks one path. A redirect URL is
 * loaded in the activity's web view, after a two-button confirmation if the reply reports a
 * conflict. A reply without a redirect starts a second background task that stores the session and
 * finishes the activity with RESULT_OK. No reply shows either a prepared or a general error
 * dialog. The activity is reached only through a weak reference, so each UI step is skipped once
 * it is gone.
 */
package com.mirivio.android.social.signin;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.User;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.SocialAuthResponse;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.SessionManager;
import com.mirivio.android.util.UserTracking;
import com.mirivio.android.web.URIFactory;

import java.lang.ref.WeakReference;

/**
 * Subclasses supply the provider name, the email lookup, the response fetch, the conflict title
 * and the token-length flag. The fields are package-visible so subclasses can set mAccountEmail,
 * mErrorDialog and mBuildErrorDialog.
 */
abstract class SignInTask extends StatelessAsyncTask {
    static final String TAG = SignInTask.class.getSimpleName();
    final String mAuthToken;
    /**
     * Weak, so a task outliving the activity does not keep it in memory; get() can return null at
     * any later step.
     */
    final WeakReference<SocialSignInActivity> mContextRef;
    /**
     * Shown only when mAuthResponse is null, and it takes priority over mBuildErrorDialog.
     */
    Dialog mErrorDialog;
    String mAccountEmail;
    private SocialAuthResponse mAuthResponse;
    boolean mBuildErrorDialog;

    SignInTask(String authToken, SocialSignInActivity context) {
        mAuthToken = authToken;
        mContextRef = new WeakReference<>(context);
    }

    @Override
    public void doTask() {
        // The email is fetched first because handleSuccessfulLogin refuses to log in with an empty
        // mAccountEmail.
        getAccountEmail();
        obtainApiAuthResponse();
    }

    abstract void getAccountEmail();

    /**
     * Empty hook; it runs before any conflict dialog, even if the activity is already gone.
     */
    void sendSignInAccountCollisionEvent(String existingAccountProviderName) {}

    void sendSignInError() {}

    void sendAuthToken(String authTokenForRequest) {
        // When cancelled, the request is skipped and mAuthResponse stays null.
        if(!isCancelled()) {
            mAuthResponse = OneStore.getInstance().sendAuthenticationToken(authTokenForRequest, getProvider(), needsLongTermToken());
        }
    }

    private void handleConflictResponse(final Runnable loadRedirectUrlAction) {
        String identityProviderId = mAuthResponse.getIdentityProviderId();
        String identityProviderName = null;

        // Lookup in the activity's table uses the upper-cased ID, so the table's keys must be
        // upper-case. If the ID is missing or unknown, the name sent in the reply is used. If that
        // is null too, "" selects the no-provider message below.
        if(identityProviderId != null) {
            identityProviderId = identityProviderId.toUpperCase();
            identityProviderName = SocialSignInActivity.IDENTITY_PROVIDER_NAMES.get(identityProviderId);
        }
        if(identityProviderName == null) {
            identityProviderName = mAuthResponse.getIdentityProviderName();
        }
        if(identityProviderName == null) {
            identityProviderName = "";
        }

        sendSignInAccountCollisionEvent(identityProviderName);

        final SocialSignInActivity context = mContextRef.get();
        if (context != null) {
            String conflictErrorDialogTitle = getAccountCollisionDialogTitle(context);
            String conflictErrorDialogMessage;
            if(TextUtils.isEmpty(identityProviderName)) {
                conflictErrorDialogMessage = context.getString(R.string.google_sign_in_conflict_error_message_no_provider);
            } else {
                conflictErrorDialogMessage = context.getString(R.string.google_sign_in_conflict_error_message_with_provider, identityProviderName);
            }
            // The positive button runs the redirect loader; the negative button and a cancel both
            // finish the activity without setting a result.
            DialogFactory.getTwoButtonDialog(
                        conflictErrorDialogTitle,
                        conflictErrorDialogMessage,
                        context.getString(R.string.sign_in_all_caps), context.getString(R.string.cancel),
                        loadRedirectUrlAction,
                        new Runnable() {
                            @Override
                            public void run() {
                                context.finish();
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                context.finish();
                            }
                        }
                )
                    .show(context);
        }
    }

    private void handleSuccessfulLogin() {
        // createResult runs off the UI thread and does the session work; onPostExecute runs
        // afterwards with its result.
        new AsyncResultTask<Boolean>() {
            @Override
            protected Boolean createResult() {
                boolean authenticated = false;
                final String userId = mAuthResponse.getUserId();
                final String userKey = mAuthResponse.getUserKey();
                // All three values must be non-empty. For example, an empty email leaves
                // authenticated false, and the general error dialog is shown.
                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userKey) && !TextUtils.isEmpty(mAccountEmail)) {
                    final User user = new User(userId, userKey, mAccountEmail, false);
                    // valueOf throws IllegalArgumentException unless getProvider returns the exact
                    // name of a LoginType constant.
                    SessionManager.getInstance().login(user, AnalyticsConstants.LoginType.valueOf(getProvider()));
                    UserTracking.INSTANCE.trackLogin(userId);
                    SettingsProvider.BooleanPrefs.SETTING_BLOCK_TASTE_PROFILE.put(false);
                    authenticated = true;
                }
                return authenticated;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                final SocialSignInActivity context = mContextRef.get();
                if (context != null) {
                    // Null-checked before unboxing, so a null result falls through to the error
                    // dialog.
                    if (result != null && result) {
                        context.setResult(Activity.RESULT_OK, context.getIntent());
                        context.finish();
                    } else {
                        DialogFactory.showGoogleSignInGeneralErrorDialog(context);
                    }
                }
            }
        }.submit();
    }

    /**
     * Only marks the error when no reply was stored; onPostExecute then shows the general dialog,
     * unless mErrorDialog is set.
     */
    void handleNullAuthResponse() {
        if(mAuthResponse == null) {
            mBuildErrorDialog = true;
            sendSignInError();
        }
    }

    @Override
    protected void onPostExecute() {
        if(mAuthResponse != null) {
            // A non-empty redirect URL means the server wants the web flow; without one, the reply
            // is treated as a completed login.
            if(!TextUtils.isEmpty(mAuthResponse.getRedirectUrl())) {
                final Runnable loadRedirectUrlAction = new Runnable() {
                    @Override
                    public void run() {
                        final SocialSignInActivity context = mContextRef.get();
                        if (context != null) {
                            // The redirect URL gets the authenticate and create parameters
                            // appended before the activity loads it.
                            context.loadUrl(URIFactory.getInstance().appendUserAuthenticateAndCreateParamsToURL(mAuthResponse.getRedirectUrl()));
                        }
                    }
                };

                if(mAuthResponse.hasConflict()) {
                    handleConflictResponse(loadRedirectUrlAction);
                } else {
                    loadRedirectUrlAction.run();
                }
            } else {
                handleSuccessfulLogin();
            }
        } else if(mErrorDialog != null) {
            // Made cancelable before showing, so the user can dismiss it with back.
            mErrorDialog.setCancelable(true);
            final SocialSignInActivity context = mContextRef.get();
            if (context != null) {
                UIHelper.INSTANCE.showDialogOnUIThread(context, mErrorDialog);
            }
        } else if(mBuildErrorDialog) {
            final SocialSignInActivity context = mContextRef.get();
            if (context != null) {
                DialogFactory.showGoogleSignInGeneralErrorDialog(context);
            }
        }
    }

    abstract void obtainApiAuthResponse();

    abstract String getProvider();

    abstract String getAccountCollisionDialogTitle(SocialSignInActivity activity);

    abstract boolean needsLongTermToken();
}
