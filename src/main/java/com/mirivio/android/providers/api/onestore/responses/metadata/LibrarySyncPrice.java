package com.mirivio.android.providers.api.onestore.responses.metadata;

import com.google.gson.annotations.SerializedName;

/**
 * A display price carried by sync metadata.
 */
class LibrarySyncPrice {
    @SerializedName("CurrencyCode")
    String mCurrencyCode;

    @SerializedName("TotalAmount")
    String mTotalAmount;
}
