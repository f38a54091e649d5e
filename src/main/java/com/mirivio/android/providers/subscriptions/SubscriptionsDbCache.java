package com.mirivio.android.providers.subscriptions;

/**
 * The last answer of SubscriptionDbProvider.hasValidSubscription; null until it is known or after
 * invalidate.
 */
final class SubscriptionsDbCache {
    private Boolean hasValidSubscription;

    synchronized Boolean getHasValidSubscription() {
        return hasValidSubscription;
    }

    synchronized boolean updateHasValidSubscription(boolean hasValidSubscription) {
        this.hasValidSubscription = hasValidSubscription;
        return hasValidSubscription;
    }

    synchronized void invalidate() {
        hasValidSubscription = null;
    }
}
