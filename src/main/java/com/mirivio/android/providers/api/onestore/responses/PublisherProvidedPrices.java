package com.mirivio.android.providers.api.onestore.responses;

import com.google.gson.annotations.SerializedName;

/**
 * One price of a subscription as the publisher gave it.
 */
public class PublisherProvidedPrices {
    @SerializedName("Currency") String currency;
    @SerializedName("Amount") String amount;

    public String getCurrency() {
        return currency;
    }

    public String getAmount() {
        return amount;
    }
}
