/*
 * Store profile of the account, read by Gson from @SerializedName keys: partner, affiliate,
 * region, child and library-migration flags, and optional loyalty details. The loyalty getters
 * turn a missing LoyaltyDetails object into neutral values instead of dereferencing null.
 */
package com.mirivio.android.providers.api.onestore.responses;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.content.LoyaltyType;
import com.mirivio.android.providers.api.onestore.responses.loyalty.LoyaltyDetails;

public class Profile {
    @SerializedName("PartnerId") String partnerId;
    @SerializedName("AffiliateName") String affiliate;
    @SerializedName("Geo") String geo;
    /**
     * Booleans absent from the JSON stay false.
     */
    @SerializedName("IsChildAccount") boolean isChildAccount;
    @SerializedName("LoyaltyDetails") LoyaltyDetails loyaltyDetails;
    @SerializedName("IsLibraryMigrated") boolean isLibraryMigrated;

    public boolean isUserChild() {
        return isChildAccount;
    }

    public String getAffiliate() {
        return affiliate;
    }

    public String getGeo() {
        return geo;
    }

    public String getPartnerId() {
        return this.partnerId;
    }

    /**
     * With no loyalty details, these return LoyaltyType.NONE, a balance of 0 and a null tag string
     * respectively.
     */
    public LoyaltyType getLoyaltyType() {
        return loyaltyDetails != null ? LoyaltyType.getLoyaltyType(loyaltyDetails.getLoyaltyTags()) : LoyaltyType.NONE;
    }
    public int getLoyaltyCurrentBalance() {
        return loyaltyDetails != null ? loyaltyDetails.getLoyaltyCurrentBalance() : 0;
    }

    public String getLoyaltyTagString() {
        return loyaltyDetails != null ? loyaltyDetails.getLoyaltyTagString() : null;
    }

    public boolean isLibraryMigrated() {
        return isLibraryMigrated;
    }

    @Override
    public String toString() {
        // Only isChildAccount is printed; the other fields are left out.
        StringBuilder out = new StringBuilder();
        out.append("Profile [")
            .append("isChildAccount=").append(isChildAccount)
            .append("]");
        return out.toString();
    }
}
