/*
 * Starts social sign-in from an activity, asking first for the accounts permission when Google is
 * the provider. The activity must forward permission results to onRequestPermissionsResult. A
 * grant continues the Google sign-in, while a denial shows either a rationale dialog, whose
 * positive button retries the whole check, or a dialog asking the user to enable the permission
 * manually. The request code saved by checkPermissionsAndLogin is reused by login and by that
 * retry.
 */
package com.mirivio.android.util;

import android.app.Activity;
import android.content.Intent;

import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.social.signin.SocialSignInActivity;
import com.mirivio.android.tw.R;

public class LoginPermissionsDelegate {

    private final Activity mActivity;
    /**
     * -1 means no result is expected, so login falls back to startActivity.
     */
    private int mRequestCode = -1;
    private final String mContentId;

    public LoginPermissionsDelegate(Activity activity, String contentId) {
        mActivity = activity;
        mContentId = contentId;
    }

    public void checkPermissionsAndLogin(SocialSignInActivity.SignInProvider provider, int requestCode) {
        mRequestCode = requestCode;
        // Only Google sign-in requires the accounts permission; every other provider goes straight
        // to login.
        if ((provider == SocialSignInActivity.SignInProvider.GOOGLE) &&
                !PermissionsHelper.INSTANCE.hasAccountsPermission(mActivity)) {
            PermissionsHelper.INSTANCE.requestAccountsPermissionForGoogleSignIn(mActivity);
        } else {
            login(provider);
        }
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = true;
        switch (requestCode) {
            // Only request code 1 is handled. Any other code returns false so the caller can deal
            // with it.
            case 1:
                if (PermissionsHelper.INSTANCE.grantedAccountsPermission(permissions, grantResults)) {
                    // if the permission is granted, continue the Google sign-in process
                    login(SocialSignInActivity.SignInProvider.GOOGLE);
                } else {
                    // The rationale dialog lets the user retry. Otherwise the user is shown a
                    // dialog to enable the permission manually.
                    if (PermissionsHelper.INSTANCE.shouldShowAccountsPermissionRationale(mActivity)) {
                        showPermissionRationaleDialog();
                    } else {
                        String accountsMessage = StringUtil.INSTANCE.getStringWithAppName(R.string.get_accounts_permission_rationale_google);
                        PermissionsHelper.INSTANCE.showEnablePermissionManuallyDialog(mActivity, accountsMessage);
                    }
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    private void showPermissionRationaleDialog() {
        String message = StringUtil.INSTANCE.getStringWithAppName(R.string.get_accounts_permission_rationale_google);
        String positive = mActivity.getString(R.string.permission_dialog_allow_access);
        String negative = mActivity.getString(R.string.cancel_camelcase);
        Runnable positiveAction = new Runnable() {
            @Override
            public void run() {
                // The retry runs the full permission check again with the request code saved
                // earlier.
                checkPermissionsAndLogin(SocialSignInActivity.SignInProvider.GOOGLE, mRequestCode);
            }
        };
        Runnable negativeAction = null;
        // The dialog stays open after the positive button is pressed, and the negative button has
        // no action.
        final boolean dismissOnPositive = false;
        DialogFactory.getTwoButtonDialog(null /*title*/,
                message, positive, negative, positiveAction, negativeAction, dismissOnPositive).show(mActivity);
    }

    /**
     * With a content id, the intent is built here and started for a result only when a request
     * code is set. Without one, NavigationHelper starts the activity and receives the request
     * code, which may be -1.
     */
    private void login(SocialSignInActivity.SignInProvider provider) {
        if (mContentId != null) {
            Intent intent = NavigationHelper.INSTANCE.createSocialSignInActivityIntent(mActivity, mContentId, provider);
            if (mRequestCode != -1) {
                mActivity.startActivityForResult(intent, mRequestCode);
            } else {
                mActivity.startActivity(intent);
            }
        } else {
            NavigationHelper.INSTANCE.launchSocialSignInActivity(mActivity, provider, mRequestCode);
        }
    }
}
