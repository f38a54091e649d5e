/*
 * Holds one book subscription entitlement, adding subscription, tier and billing data to the
 * shared entitlement fields. Storage goes through the package transformer, which flattens the
 * object, including the nested Phases data, into ContentValues and rebuilds it.
 */
package com.mirivio.android.providers.api.onestore.responses.entitlements.subs;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.providers.api.onestore.enums.SubscriptionStatus;
import com.mirivio.android.providers.api.onestore.responses.entitlements.Entitlement;

public final class BookSubscriptionEntitlement extends Entitlement {

    @SerializedName ("SubscriptionId")
    public String mSubscriptionId;

    /**
     * Gson skips transient fields under its default settings, despite the annotation, so this
     * value comes from fromContentValues or a direct assignment.
     */
    @SerializedName ("EndDate")
    public transient Long mEndDate;

    @SerializedName ("CrossRevisionId")
    public String mCrossRevisionId;

    @SerializedName ("NextBillingDate")
    public transient Long mNextBillingDate;

    @SerializedName ("TierId")
    public String mTierId;

    public transient SubscriptionStatus mSubscriptionStatus;
    public transient Phases mPhases;

    public ContentValues toContentValues() {
        return SubscriptionEntitlementTransformer.toContentValues(this);
    }

    public static BookSubscriptionEntitlement fromContentValues(ContentValues values) {
        return SubscriptionEntitlementTransformer.fromContentValues(values);
    }

    /**
     * Only an Inactive status or a true lock flag invalidates; a null status with a null mIsLocked
     * returns true.
     */
    public boolean isValid() {
        return mSubscriptionStatus != SubscriptionStatus.Inactive && (mIsLocked == null || !mIsLocked);
    }

    public boolean isInactive() {
        return mSubscriptionStatus == SubscriptionStatus.Inactive;
    }
}
