/*
 * Reads the Benefits object from the server response. The nested class holds two benefits items,
 * one for the basic loyalty level and one for the VIP level, and each is null when its key is
 * absent.
 */
package com.mirivio.android.providers.api.onestore.responses.loyalty;

import com.google.gson.annotations.SerializedName;

public class LoyaltyBenefitsResponse {
    @SerializedName("Benefits") LoyaltyBenefits benefits;

    public LoyaltyBenefits getLoyaltyBenefits() {
        return benefits;
    }

    public static class LoyaltyBenefits {
        @SerializedName("KoboLoveBasic") LoyaltyBenefitsItem basic;
        @SerializedName("KoboLoveVIP") LoyaltyBenefitsItem vip;

        public LoyaltyBenefitsItem getKoboLoveBasicBenefitsItem() {
            return basic;
        }

        public LoyaltyBenefitsItem getKoboLoveVIPBenefitsItem() {
            return vip;
        }
    }
}
