/*
 * Lets listeners read the subscription from new and changed subscription events through one
 * interface.
 */
package com.mirivio.android.providers.api.onestore.sync.components.updates;

import com.mirivio.android.providers.api.onestore.responses.entitlements.subs.BookSubscriptionEntitlement;

public interface SubscriptionHoldingEvent {
    BookSubscriptionEntitlement getSubscription();
}
