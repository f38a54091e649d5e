/*
 * Wraps a subscription entitlement as a sync event; getSubscription returns the get() object, so
 * code that takes any SubscriptionHoldingEvent handles this event and the new-subscription event
 * the same way.
 */
package com.mirivio.android.providers.api.onestore.sync.components.updates;

import com.mirivio.android.providers.api.onestore.responses.entitlements.subs.BookSubscriptionEntitlement;

/**
 * A subscription entitlement already in the library whose state changed.
 */
public class ChangedSubscriptionEvent extends LibrarySyncEvent<BookSubscriptionEntitlement> implements SubscriptionHoldingEvent {

    public ChangedSubscriptionEvent(BookSubscriptionEntitlement subscription) {
        super(subscription);
    }

    @Override
    public BookSubscriptionEntitlement getSubscription() {
        return get();
    }
}
