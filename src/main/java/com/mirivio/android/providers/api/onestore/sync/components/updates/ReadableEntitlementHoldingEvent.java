/*
 * Lets listeners read the entitlement from any event that carries one, such as
 * ChangedEntitlementEvent.
 */
package com.mirivio.android.providers.api.onestore.sync.components.updates;

import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;

public interface ReadableEntitlementHoldingEvent {
    ReadableEntitlement getEntitlement();
}
