package com.mirivio.android.providers.subscriptions;

import android.text.format.DateUtils;

import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.AvailableSubscriptionResponse;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsProvider;

/**
 * This class is responsible for storing and retrieving the cache of available subscriptions.
 */

final class AvailableSubscriptionsProvider {

    AvailableSubscriptionsProvider() {

    }

    /*
     * Obtains the cached available subscription.
     */
    AvailableSubscriptionResponse getAvailableSubscription() {
        // Reads only the stored copy and never contacts the server. It returns whatever the last
        // successful update saved.
        return getFromCache();
    }

    /*
     *  If the cache is stale and the user is authenticated and online, try to update the cache.
     */
    void updateAvailableSubscriptionsIfNeeded() {
        if (!isCacheFresh()) {
            AvailableSubscriptionResponse response = getFromRemote();
            if (response != null) {
                saveResponseIfNonnull(response);
            }
        }
    }

    private boolean isCacheFresh() {
        final Long lastCacheTime = SettingsProvider.LongPrefs.SETTINGS_AVAILABLE_SUBSCRIPTION_CACHE_TIME.get();
        // The cache stays fresh for one day after the last save. With no stored time it always
        // counts as stale.
        return lastCacheTime != null && lastCacheTime + DateUtils.DAY_IN_MILLIS > System.currentTimeMillis();
    }

    private AvailableSubscriptionResponse getFromCache() {
        final String cache = SettingsProvider.StringPrefs.SETTINGS_AVAILABLE_SUBSCRIPTION_CACHE.get();
        return AvailableSubscriptionResponse.fromString(cache);
    }

    private AvailableSubscriptionResponse getFromRemote() {
        // Null when offline or not authenticated. That leaves the old cache and its timestamp as
        // they were, so the next call tries again.
        return SaxLiveContentProvider.getInstance().isOnlineAndAuthenticated() ?
                OneStore.getInstance().getAvailableBookSubscriptions() : null;
    }

    private void saveResponseIfNonnull(final AvailableSubscriptionResponse response) {
        if (response != null) {
            SettingsProvider.StringPrefs.SETTINGS_AVAILABLE_SUBSCRIPTION_CACHE.put(response.toString());
            // The time is written together with the response, so the cache age always matches the
            // stored data.
            SettingsProvider.LongPrefs.SETTINGS_AVAILABLE_SUBSCRIPTION_CACHE_TIME.put(System.currentTimeMillis());
        }
    }
}
