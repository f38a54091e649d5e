/*
 * Sync event that carries a changed readable entitlement; getEntitlement returns the get() object,
 * so listeners can handle it through ReadableEntitlementHoldingEvent.
 */
package com.mirivio.android.providers.api.onestore.sync.components.updates;

import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;

public class ChangedEntitlementEvent extends LibrarySyncEvent<ReadableEntitlement> implements ReadableEntitlementHoldingEvent {

    public ChangedEntitlementEvent(ReadableEntitlement entitlement) {
        super(entitlement);
    }

    @Override
    public ReadableEntitlement getEntitlement() {
        return get();
    }
}
