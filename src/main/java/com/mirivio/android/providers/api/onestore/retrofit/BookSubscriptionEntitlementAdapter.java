/*
 * Extends the entitlement base. After the base reads the shared fields and dates,
 * fillTransientFields adds the subscription's dates, status and current phase. It builds the
 * phase's period with the base Gson and its access policy with a private policy adapter.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirivio.android.providers.api.onestore.enums.SubscriptionStatus;
import com.mirivio.android.providers.api.onestore.responses.entitlements.subs.BookSubscriptionEntitlement;
import com.mirivio.android.providers.api.onestore.responses.entitlements.subs.Phases;
import com.mirivio.android.providers.api.onestore.responses.products.Period;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads a subscription's "EndDate" and "NextBillingDate" strings, its "Status", and the phase of
 * its "Phases" list whose "IsCurrentlyActivePhase" is true (the first phase when none is).
 */
@Singleton
final class BookSubscriptionEntitlementAdapter extends EntitlementAdapter<BookSubscriptionEntitlement> {

    /**
     * Created directly rather than injected, and called with a null type and context, so its
     * deserialize must not depend on them.
     */
    private final SlidingWindowDeviceContentAccessPolicyAdapter mPolicyAdapter = new SlidingWindowDeviceContentAccessPolicyAdapter();

    @Inject BookSubscriptionEntitlementAdapter(PeriodAdapter periodAdapter, ReadingStateAdapter readingStateAdapter) {
        super(BookSubscriptionEntitlement.class, periodAdapter, readingStateAdapter);
    }

    @Override
    void fillTransientFields(BookSubscriptionEntitlement entitlement, JsonObject jsonObject) {
        // A missing or JSON-null date stays null here, unlike in PeriodAdapter, which turns it
        // into 0.
        entitlement.mEndDate = AdapterUtil.getDate(jsonObject, "EndDate");
        entitlement.mNextBillingDate = AdapterUtil.getDate(jsonObject, "NextBillingDate");
        entitlement.mSubscriptionStatus = AdapterUtil.getEnum(jsonObject, "Status", SubscriptionStatus.class);

        // When there is no usable phase, mPhases is left as Gson set it.
        final JsonObject phase = findCurrentPhase(jsonObject.get("Phases"));
        if (phase != null) {
            final Phases phases = new Phases();
            final JsonElement period = phase.get("Period");
            if (period != null && period.isJsonObject()) {
                // Goes through mGson, which has the PeriodAdapter registered, so the "From" and
                // "To" strings become milliseconds.
                phases.mPeriod = mGson.fromJson(period, Period.class);
            }
            final JsonElement policy = phase.get("SlidingWindowDeviceContentAccessPolicy");
            if (policy != null && policy.isJsonObject()) {
                phases.mSlidingWindowDeviceContentAccessPolicy = mPolicyAdapter.deserialize(policy, null, null);
            }
            entitlement.mPhases = phases;
        }
    }

    private JsonObject findCurrentPhase(JsonElement phases) {
        JsonObject found = null;
        if (phases != null && phases.isJsonArray()) {
            for (JsonElement phase : phases.getAsJsonArray()) {
                final JsonObject phaseObject = phase.getAsJsonObject();
                // The first phase is taken as a fallback, then replaced by every phase flagged
                // active, so the last active phase wins. For example, [A, B(active), C(active)]
                // gives C, and [A, B] gives A.
                if (found == null || "true".equalsIgnoreCase(AdapterUtil.getString(phaseObject, "IsCurrentlyActivePhase"))) {
                    found = phaseObject;
                }
            }
        }
        return found;
    }
}
