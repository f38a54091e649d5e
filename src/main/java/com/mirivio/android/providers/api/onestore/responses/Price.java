package com.mirivio.android.providers.api.onestore.responses;

import com.google.gson.annotations.SerializedName;

/**
 * A product price as the store gives it: a currency and an amount.
 */
public class Price {
    @SerializedName("Currency") String currency;
    @SerializedName("Price") String price;

    public String getCurrency() {
        return currency;
    }

    public String getPrice() {
        return price;
    }

    public String getAmount() {
        return price;
    }
}
