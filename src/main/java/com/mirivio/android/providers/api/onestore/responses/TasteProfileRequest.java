package com.mirivio.android.providers.api.onestore.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the taste profile call: the ids of the products the user selected.
 */
public class TasteProfileRequest {
    @SerializedName("ProductIds") List<String> productIds;

    public TasteProfileRequest(List<String> productIds) {
        this.productIds = productIds;
    }
}
