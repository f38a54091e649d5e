// Stand-in for the Google Play services class of the same name (not served at the version called): plain, no Google services.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final AccountApi AccountApi = new AccountApi();

    private Plus() {
    }

    public static final class AccountApi {
        public void clearDefaultAccount(GoogleApiClient client) {
        }

        /** No account: the services are missing. */
        public String getAccountName(GoogleApiClient client) {
            return null;
        }
    }
}
