/*
 * Keeps the system AccountManager in step with the app's current user. At startup initAccounts
 * either writes a signed-in user into a system account or, when no one is signed in, rebuilds the
 * user and device id from the first stored account; it then registers a listener that signs the
 * user out once their account disappears. Accounts are matched by email address as the account
 * name and by the account type read from resources. User id, user key and device id travel in the
 * account's user data, and the user key is also stored as the account password.
 */
package com.mirivio.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.os.Bundle;
import android.text.TextUtils;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.ActivitiesManager;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.User;
import com.mirivio.android.helpers.DemoHelper;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.util.SessionManager;

public class AccountHelper {
    private static final String LOG_TAG = AccountHelper.class.getSimpleName();

    private AccountHelper() {
    }

    public static void initAccounts() {
        // In the demo build nothing is read or written and no listener is registered.
        if (!DemoHelper.isDemoVersion()) {
            final AccountManager accountManager = AccountManager.get(Application.getContext());
            Account[] accounts = accountManager.getAccountsByType(Authenticator.getAccountType(Application.getContext()));
            User user = UserProvider.getInstance().getUser();
            if (isLoggedInUser(user)) {
                // The lookup needs the email to equal the account name exactly (case-sensitive)
                // and the type to match.
                Account userAccount = findUserAccount(user, accounts);
                if (userAccount == null) {
                    addAccount(user);
                } else {
                    String userKey = accountManager.getPassword(userAccount);
                    // An existing account with no password gets the user key back, because
                    // Authenticator.getAuthToken returns no token while the password is null.
                    if (userKey == null) {
                        accountManager.setPassword(userAccount, user.getUserKey());
                    }
                }
            } else {
                // With no signed-in user, only the first account of the type restores the session;
                // any further accounts are ignored.
                if (accounts.length > 0) {
                    Account account = accounts[0];
                    // These keys must match the ones written in addAccount; getUserData gives null
                    // for a missing entry, so the restored user or device id may hold nulls.
                    String userId = accountManager.getUserData(account, "UserID");
                    String userKey = accountManager.getUserData(account, "UserKey");
                    String deviceId = accountManager.getUserData(account, "DEVICE_ID_KEY");
                    User userFromAccount = new User(userId, userKey, account.name, false);
                    UserProvider.getInstance().setUser(userFromAccount);
                    SaxLiveContentProvider.getInstance().setDeviceId(deviceId);
                }
            }
            // Registered on every non-demo call, whether or not an account exists.
            addAccountsListener();
        }
    }

    /**
     * Does nothing for null, anonymous or not-yet-signed-in users. Because the email is the
     * account name, addAccountExplicitly returns false rather than replacing an existing account
     * of the same name and type.
     */
    public static void addAccount(User user) {
        if (isLoggedInUser(user)) {
            String accountName = user.getEmailAddress();
            String accountType = Authenticator.getAccountType(Application.getContext());
            String accountPassword = user.getUserKey();

            final Account account = new Account(accountName, accountType);
            Bundle userdata = new Bundle();
            userdata.putString("UserID", user.getUserID());
            userdata.putString("UserKey", user.getUserKey());
            userdata.putString("EmailAddress", user.getEmailAddress());
            // The stored device id is saved with the account so initAccounts can hand it back to
            // the content provider later.
            String deviceId = SaxLiveContentProvider.getInstance().getStoredDeviceId();
            userdata.putString("DEVICE_ID_KEY", deviceId);
            try {
                final AccountManager accountManager = AccountManager.get(Application.getContext());
                accountManager.addAccountExplicitly(account, accountPassword, userdata);
            } catch (Exception e) {
                Log.e(LOG_TAG, "problem adding account", e);
            }
        }
    }

    public static void removeAccount(User user) {
        // Unlike addAccount, this needs only a non-anonymous user, not a successful sign-in; the
        // Account is rebuilt from the email rather than looked up.
        if (user != null && !user.isAnonymous()) {
            String accountName = user.getEmailAddress();
            String accountType = Authenticator.getAccountType(Application.getContext());
            final Account account = new Account(accountName, accountType);
            AccountManager accountManager = AccountManager.get(Application.getContext());
            // The password is cleared first, so Authenticator.getAccountRemovalAllowed sees a null
            // key and permits removal even when the device flag is set.
            accountManager.clearPassword(account);
            // With a null callback and handler, removal runs asynchronously and its result is not
            // awaited.
            accountManager.removeAccount(account, null, null);
        }
    }

    public static boolean doesKoboAccountExist() {
        AccountManager accountManager = AccountManager.get(Application.getContext());
        Account[] accounts = accountManager.getAccountsByType(Authenticator.getAccountType(Application.getContext()));
        // True when at least one account of this app's type exists, whatever its name.
        return accounts.length > 0;
    }

    public static boolean doUsersHaveSameAccountKey(User user1, User user2) {
        return user1 != null && user2 != null && !TextUtils.isEmpty(user1.getEmailAddress()) && !TextUtils.isEmpty(user2.getEmailAddress())
                && user1.getEmailAddress().equalsIgnoreCase(user2.getEmailAddress());
    }

    private static boolean isLoggedInUser(User user) {
        // A user counts as signed in only if non-null, not anonymous and flagged as having logged
        // in successfully.
        return user != null && !user.isAnonymous() && user.loggedInSuccessfully();
    }

    /**
     * Returns null when the user has no email or no account matches.
     */
    private static Account findUserAccount(User user, Account[] accounts) {
        String accountName = user.getEmailAddress();
        for (Account account : accounts) {
            if (accountName != null && account.name.equals(accountName)
                    && account.type.equals(Authenticator.getAccountType(Application.getContext()))) {
                return account;
            }
        }
        return null;
    }

    // Logs the user out when their account has been removed from the system accounts.
    private static void addAccountsListener() {
        AccountManager accountManager = AccountManager.get(Application.getContext());
        // A null handler puts callbacks on the main thread, and false means the listener is not
        // called at once with the current accounts; it fires only on later changes.
        accountManager.addOnAccountsUpdatedListener(new OnAccountsUpdateListener() {
            @Override
            public void onAccountsUpdated(Account[] accounts) {
                User user = UserProvider.getInstance().getUser();
                // Only a signed-in user whose own account is gone triggers sign-out; changes to
                // other accounts are ignored.
                if (isLoggedInUser(user) && findUserAccount(user, accounts) == null) {
                    // Activities are closed first, and the logout then runs through a
                    // StatelessAsyncTask instead of directly in the callback.
                    ActivitiesManager.INSTANCE.finishAllActivities();
                    new StatelessAsyncTask() {
                        @Override
                        protected void doTask() {
                            SessionManager.getInstance().logout(AnalyticsConstants.SignOutOrigin.Accounts);
                        }
                    }.submit();
                }

            }
        }, null, false);
    }

}
