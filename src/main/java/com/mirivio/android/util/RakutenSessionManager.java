/*
 * A session manager variant whose account hooks do nothing: adding, removing and switching
 * accounts are empty overrides. Logout hands off to the delegate provider instead of the base
 * class.
 */
package com.mirivio.android.util;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.rakuten.RakutenDelegateProvider;

public class RakutenSessionManager extends SessionManager {

    RakutenSessionManager(UserTracking userTracking,
                          SaxLiveContentProvider contentProvider,
                          UserProvider userProvider,
                          ReadingSessionManager readingSessionManager) {
        super(userTracking, contentProvider, userProvider, readingSessionManager);
    }

    @Override
    protected void switchAccounts(User user, User prevUser) {
    }

    /**
     * Does not call the base logout. It logs, ends the delegate's session, then stops the reward
     * session, in that order.
     */
    @Override
    public void logout(final AnalyticsConstants.SignOutOrigin signOutOrigin) {
        Log.i(getClass().getName(), "Logout.");
        RakutenDelegateProvider.getSessionDelegate().logout();
        RakutenDelegateProvider.getRakutenRewardDelegate().stopRewardSession();
    }

    @Override
    protected void removeAccount(User currentUser) {
    }

    @Override
    protected void addAccount( User user) {
    }
}
