/*
 * Fills the three enum fields of a ReadableEntitlement after the base adapter has read the shared
 * fields and dates.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import com.google.gson.JsonObject;
import com.mirivio.android.providers.api.onestore.enums.OriginCategory;
import com.mirivio.android.providers.api.onestore.enums.ReadableEntitlementAccessibility;
import com.mirivio.android.providers.api.onestore.enums.ReadableEntitlementStatus;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the "Status", "Accessibility" and "OriginCategory" strings of a book or magazine
 * entitlement. An unknown name leaves the field null.
 */
@Singleton
final class ReadableEntitlementAdapter extends EntitlementAdapter<ReadableEntitlement> {

    /**
     * Passes its own class to the base, so the base Gson builds ReadableEntitlement objects with
     * the period and reading state adapters applied.
     */
    @Inject ReadableEntitlementAdapter(PeriodAdapter periodAdapter, ReadingStateAdapter readingStateAdapter) {
        super(ReadableEntitlement.class, periodAdapter, readingStateAdapter);
    }

    @Override
    void fillTransientFields(ReadableEntitlement entitlement, JsonObject jsonObject) {
        // Set from the raw tree after Gson has run, replacing any values Gson put in these fields.
        entitlement.mStatus = AdapterUtil.getEnum(jsonObject, "Status", ReadableEntitlementStatus.class);
        entitlement.mAccessibility = AdapterUtil.getEnum(jsonObject, "Accessibility", ReadableEntitlementAccessibility.class);
        entitlement.mOriginCategory = AdapterUtil.getEnum(jsonObject, "OriginCategory", OriginCategory.class);
    }
}
