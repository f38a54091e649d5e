/*
 * Holds the loyalty balance and tag data that Gson fills from a store response, exposed through
 * read-only getters.
 */
package com.mirivio.android.providers.api.onestore.responses.loyalty;

import com.google.gson.annotations.SerializedName;

public class LoyaltyDetails {

    /**
     * Gson leaves these primitive ints at 0 when the JSON omits them.
     */
    @SerializedName ("LoyaltyCurrentBalance")
    int loyaltyCurrentBalance;

    @SerializedName ("LoyaltyTagString")
    String loyaltyTagString;

    @SerializedName ("LoyaltyTags")
    int loyaltyTags;

    public String getLoyaltyTagString() {
        return this.loyaltyTagString;
    }

    public int getLoyaltyCurrentBalance() {
        return this.loyaltyCurrentBalance;
    }

    public int getLoyaltyTags() {
        return this.loyaltyTags;
    }
}
