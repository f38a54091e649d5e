package com.mirivio.android.providers.api.onestore.responses.entitlements.subs;

import com.mirivio.android.providers.api.onestore.responses.products.Period;

/**
 * The currently active phase of a subscription: its period and its access policy.
 */
public final class Phases {
    public Period mPeriod;
    public SlidingWindowDeviceContentAccessPolicy mSlidingWindowDeviceContentAccessPolicy;
}
