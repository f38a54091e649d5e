/*
 * Hosts social sign-in for the provider named in the intent's serializable extra. onCreate hides
 * the toolbar and web view. init then checks connectivity and builds the provider's client through
 * the factory, preparing and connecting it. A successful connection triggers signIn. For Facebook,
 * broadcasts are mapped onto the same connection callbacks. A Google Play services failure with a
 * resolution launches it, and onActivityResult reconnects or finishes. SignInTask calls loadUrl to
 * reveal the web view. The activity finishes when web loading reports finished or go-back, or sets
 * RESULT_OK when login completes. mApiClient stays null until init passes its connectivity check,
 * so each use is null-guarded.
 */
package com.mirivio.android.social.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.authenticator.LoginListener;
import com.mirivio.android.content.User;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.screens.WebActivity;
import com.mirivio.android.social.facebook.FacebookHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.web.KoboEventResult;

import java.util.HashMap;

public class SocialSignInActivity extends WebActivity implements GoogleApiClient.ConnectionCallbacks,
                                                        GoogleApiClient.OnConnectionFailedListener, LoginListener {

    /**
     * Keyed by upper-case IDs, since SignInTask upper-cases the reply's ID before lookup; several
     * keys may map to the same display name.
     */
    static final HashMap<String, String> IDENTITY_PROVIDER_NAMES = new HashMap<>();
    static
    {
        IDENTITY_PROVIDER_NAMES.put("00000000-0000-0000-0000-000000000001", "Kobo");
        IDENTITY_PROVIDER_NAMES.put("00000000-0000-0000-0000-000000000002", "Facebook");
        IDENTITY_PROVIDER_NAMES.put("F4541C7F-36EC-49F8-9F8D-20DFAFDEB177", "Google");
        IDENTITY_PROVIDER_NAMES.put("B566D896-7C04-483C-8AFB-26C174D9CEE0", "Rakuten");
        IDENTITY_PROVIDER_NAMES.put("EAB266A1-6469-41F5-8CD5-8B4D565F2501", "Rakuten");
        IDENTITY_PROVIDER_NAMES.put("E6637668-B74B-4AD3-B1D3-57CC1AC86466", "Yahoo");
        IDENTITY_PROVIDER_NAMES.put("C99AC71A-FD24-4ADE-BB4D-6B494CD9F744", "Bookworld");
        IDENTITY_PROVIDER_NAMES.put("CAA4641D-05DE-40EF-845D-77991E7EA144", "Angus & Robertson");
        IDENTITY_PROVIDER_NAMES.put("ABD22BAA-026C-4EF1-AC23-8114D705C0E2", "Whitcoulls");
        IDENTITY_PROVIDER_NAMES.put("A917E1CE-B86D-43B0-999E-86EBE6809376", "Livraria Cultura");
        IDENTITY_PROVIDER_NAMES.put("82A6DA27-6DD0-4941-85EB-AD38590548CB", "Feltrinelli");
        IDENTITY_PROVIDER_NAMES.put("787551C7-B8D0-4CFF-83AB-CFD2B76C84F0", "bol.com");
        IDENTITY_PROVIDER_NAMES.put("913D7DCF-B823-4EBA-8A80-E8D1BC21BD20", "Fnac");
        IDENTITY_PROVIDER_NAMES.put("6018CD33-53C4-40E7-9AA0-F5A8599F56ED", "Fnac.pt");
        IDENTITY_PROVIDER_NAMES.put("E24F2800-9A4E-481E-92CD-6DD3729EBA40", "Orbile");
    }


    private static final String TAG = SocialSignInActivity.class.getSimpleName();
    private SocialApiInterface mApiClient;
    /**
     * Blocks a second resolution launch while one is pending. It is cleared on an OK result or
     * when the intent cannot be sent.
     */
    private boolean mSignInResolutionCheckIntentInProgress;
    private SignInProvider mProvider;
    private BroadcastReceiver mFacebookCallbacksReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        root.setBackgroundColor(Color.TRANSPARENT);
        mLoadingWebView.setBackgroundColor(Color.TRANSPARENT);
        mLoadingWebView.setVisibility(View.GONE);
        // If the extra is missing, mProvider is null, and sendPageView tracks nothing.
        mProvider = (SignInProvider) getIntent().getSerializableExtra("EXTRA_SIGN_IN_PROVIDER");
        sendPageView();
        init();
    }

    private void sendPageView() {
        if (mProvider == SignInProvider.GOOGLE) {
            Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.FTE_GoogleSignIn);
        } else if (mProvider == SignInProvider.FACEBOOK) {
            Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.FTE_FACEBOOK_SIGN_IN);
        }
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }

    final void init() {
        if (!LiveContentRepository.getInstance().isConnected()) {
            // Retry re-runs init, so connectivity is checked again each time; the dialog's other
            // action finishes the activity.
            final Runnable retry = this::init;
            DialogFactory.getRetryDialog(this, retry, this::finish).show(this);
        } else {
            // The receiver is registered before connect so that a login broadcast cannot arrive
            // before it exists.
            if (mProvider == SignInProvider.FACEBOOK) {
                setupFacebookCallbackReceiver();
            }
            mApiClient = SocialApiInterfaceFactory.createSocialApiInterface(this, mProvider);
            mApiClient.prepareClient();
            mApiClient.connect();
        }
    }

    private void setupFacebookCallbackReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FacebookHelper.FACEBOOK_LOGIN_SUCCESSFUL);
        intentFilter.addAction(FacebookHelper.FACEBOOK_LOGIN_FAILED);
        mFacebookCallbacksReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(FacebookHelper.FACEBOOK_LOGIN_SUCCESSFUL)) {
                    // Both callbacks accept null: onConnected ignores the bundle, and
                    // resolveSignInError does nothing on null, so a failed Facebook login is only
                    // logged.
                    onConnected(null);
                } else if (action.equals(FacebookHelper.FACEBOOK_LOGIN_FAILED)) {
                     onConnectionFailed(null);
                }
            }
        };
        registerBroadcastReciever(mFacebookCallbacksReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReceivers(mFacebookCallbacksReceiver);
        if (mApiClient != null) {
            mApiClient.disconnect();
        }
    }

    @Override
    public String getTrackingPageName() {
        return null;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "Connected");
        if (mApiClient != null) {
            // A null token is passed here; the request-184 result path passes a token read from
            // the returned intent.
            mApiClient.signIn(null);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e(TAG, "Connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(TAG, "Connection failed");
        if (!mSignInResolutionCheckIntentInProgress) {
            resolveSignInError(result);
        }
    }
    private void resolveSignInError(ConnectionResult result) {
        if (result != null) {
            if (result.hasResolution()) {
                try {
                    mSignInResolutionCheckIntentInProgress = true;
                    // Request code 179 brings the outcome back to onActivityResult.
                    startIntentSenderForResult(result.getResolution().getIntentSender(), 179, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    // The intent was canceled before it was sent.  Return to the default
                    // state and attempt to connect to get an updated ConnectionResult.
                    mSignInResolutionCheckIntentInProgress = false;
                    if (mApiClient != null) {
                        mApiClient.connect();
                    }
                }
            } else {
                int errorCode = result.getErrorCode();
                // getErrorDialog may return null when it has no dialog for the code, so nothing is
                // shown then.
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
                        this, 179);
                if(dialog != null) {
                    dialog.setCancelable(true);
                    UIHelper.INSTANCE.showDialogOnUIThread(this, dialog);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 179) {
            // After a successful resolution, connecting again yields a new connection callback;
            // any other result ends the flow.
            if (resultCode == RESULT_OK) {
                mSignInResolutionCheckIntentInProgress = false;
                if (mApiClient != null) {
                    mApiClient.connect();
                }
            } else {
                // user cancelled operation
                finish();
            }
        } else if(requestCode == 184) {
            if (resultCode == RESULT_OK) {
                // A missing data intent gives a null token, which is still passed to signIn.
                final String authToken = data != null ? data.getStringExtra(AccountManager.KEY_AUTHTOKEN) : null;
                if (mApiClient != null) {
                    mApiClient.signIn(authToken);
                }
            } else {
                finish();
            }
        } else if(requestCode == 99 && resultCode == RESULT_CANCELED) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onLoadingComplete(KoboEventResult result) {
        // A null result is ignored; either flag ends the activity without setting a result.
        if(result != null && (result.getFinished() || result.isGoBack()))
        {
            finish();
        }
    }

    @Override
    public void onFinishLogin(User user) {
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    @Override
    public boolean doHomeButtonAction() {
        if(mLoadingWebView != null) {
            UIHelper.INSTANCE.hideKeyboard(mLoadingWebView);
        }
        if(mApiClient != null) {
            // Pending sign-in work is cancelled before the home action returns.
            mApiClient.cancelSignIn();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if(mApiClient != null) {
            // Cancels before super so pending work stops before the activity closes.
            mApiClient.cancelSignIn();
        }
        super.onBackPressed();
    }

    void loadUrl(String url) {
        // Switches from the transparent startup look to a white, titled screen with the web view
        // visible.
        root.setBackgroundColor(Color.WHITE);
        getSupportActionBar().show();
        mLoadingWebView.setVisibility(View.VISIBLE);
        mLoadingWebView.loadUrl(url);
        getSupportActionBar().setTitle(R.string.sign_in);
    }

    public enum SignInProvider {
        GOOGLE, FACEBOOK
    }

    @SuppressWarnings("EnumSwitchStatementWhichMissesCases")
    public AnalyticsConstants.LoginType getLoginType() {
        switch (mProvider) {
            case GOOGLE:
                return AnalyticsConstants.LoginType.Google;
            case FACEBOOK:
                return AnalyticsConstants.LoginType.Facebook;
            // Unreachable for the two current constants; the default makes every path return or
            // throw, as the method requires.
            default:
                throw new IllegalStateException("Unsupported type of SignInProvider");
        }
    }
}
