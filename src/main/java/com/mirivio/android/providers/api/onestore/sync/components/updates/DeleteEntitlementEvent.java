package com.mirivio.android.providers.api.onestore.sync.components.updates;

/**
 * Carries the id of an entitlement deleted from the library.
 */
public class DeleteEntitlementEvent extends LibrarySyncEvent<String> {

    public DeleteEntitlementEvent(String entitlementId) {
        super(entitlementId);
    }
}
