/*
 * Connects the app's account type to the Android account framework. addAccount and getAuthToken
 * answer either with a result bundle or with an intent bundle that makes AccountManager open a
 * sign-in screen or a dialog. Both routes go through createAuthenticatorIntentBundle, which
 * attaches the response so the launched screen can reply. Tokens are built from the user id and
 * user key that AccountHelper stores as user data. Removal is refused on devices where the device
 * flag is on while a password is set, unless a debug preference overrides it.
 */
package com.mirivio.android.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.mirivio.android.Application;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.screens.AppLoading;
import com.mirivio.android.screens.ShowDialogActivity;
import com.mirivio.android.tw.R;

public class Authenticator extends AbstractAccountAuthenticator {
    /**
     * The Context passed in at construction; it supplies the account type, the AccountManager and
     * the intent targets.
     */
    protected Context context;

    public Authenticator(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * AccountHelper uses this same resource, so both classes agree on which accounts belong to the
     * app.
     */
    public static String getAccountType(Context context) {
        return context.getResources().getString(R.string.account_type);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // Three cases. When the device flag is on, the wizard login intent is always used and told
        // whether accounts exist. Otherwise an existing account of this type leads to the
        // multiple-accounts dialog. With no account, the sign-in screen opens.
        final boolean accountsExist = AccountHelper.doesKoboAccountExist();
        final Bundle bundle;
        if (Application.IS_KOBO_DEVICE) {
            Intent intent = NavigationHelper.INSTANCE.createWizardLoginIntent(accountsExist, true);
            bundle = createAuthenticatorIntentBundle(response, intent);
        } else if (accountsExist) {
            Intent intent = new Intent(context, ShowDialogActivity.class);
            // The dialog is chosen by an int resource id under this extra key.
            intent.putExtra("DIALOG_ID_INTENT_PARAM", R.id.multiple_accounts_dialog);
            bundle = createAuthenticatorIntentBundle(response, intent);
        } else {
            bundle = createAuthenticatorActivityIntentBundle(response);
        }

        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Editing properties is not supported; callers receive the exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
        // The password is the stored user key; AccountHelper.removeAccount clears it before
        // removing.
        String accountKey = AccountManager.get(context).getPassword(account);
        // For example, with the device flag on and a key set, removal is allowed only when the
        // debug preference returns true.
        boolean allowRemoval = accountKey == null || !Application.IS_KOBO_DEVICE;
        boolean overrideAllowRemoval = DebugPrefs.getInstance().allowRemoveAccount();
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, allowRemoval || overrideAllowRemoval);
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        final Bundle result;
        // Only this one token type is accepted; any other gets an error-message bundle instead of
        // a token.
        if (!authTokenType.equals("com.mirivio.android.account")) {
            result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
        } else {
            AccountManager am = AccountManager.get(context);
            String password = am.getPassword(account);
            String authToken = null;
            // A token needs a password plus non-empty UserID and UserKey entries; for example, id
            // 42 and key abc give "42_abc".
            if (password != null) {
                String userId = am.getUserData(account, "UserID");
                String userKey = am.getUserData(account, "UserKey");
                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userKey)) {
                    authToken = userId + "_" + userKey;
                }
            }
            if (authToken != null) {
                result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                // The type is taken from resources rather than from account.type.
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, getAccountType(context));
                result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            } else {
                // Without a usable token, the framework is sent the sign-in intent instead.
                result = createAuthenticatorActivityIntentBundle(response);
            }
        }

        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        final Bundle result = new Bundle();
        // Reports false for every account and feature list.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        return null;
    }

    /**
     * Targets AppLoading with its authentication action; used by addAccount when no account exists
     * and by getAuthToken when no token can be built.
     */
    protected Bundle createAuthenticatorActivityIntentBundle(AccountAuthenticatorResponse response) {
        Intent intent = new Intent(context, AppLoading.class);
        intent.setAction(AppLoading.LAUNCH_AUTHENTICATION_ACTION);
        return createAuthenticatorIntentBundle(response, intent);
    }

    protected Bundle createAuthenticatorIntentBundle(AccountAuthenticatorResponse response, Intent intent) {
        // The passed intent is changed in place. The response rides in it so the started activity
        // can return a result, and placing the intent under KEY_INTENT tells AccountManager to
        // launch it.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}
