/*
 * Wraps a newly added subscription entitlement as a sync event; getSubscription returns the get()
 * object, so SubscriptionHoldingEvent handlers treat it like ChangedSubscriptionEvent.
 */
package com.mirivio.android.providers.api.onestore.sync.components.updates;

import com.mirivio.android.providers.api.onestore.responses.entitlements.subs.BookSubscriptionEntitlement;

/**
 * A subscription entitlement that is new to the library.
 */
public class NewSubscriptionEvent extends LibrarySyncEvent<BookSubscriptionEntitlement> implements SubscriptionHoldingEvent {

    public NewSubscriptionEvent(BookSubscriptionEntitlement subscription) {
        super(subscription);
    }

    @Override
    public BookSubscriptionEntitlement getSubscription() {
        return get();
    }
}
