/*
 * Reads a subscription's Id and its publisher-given prices from the JSON. The getters return the
 * parsed values unchanged.
 */
package com.mirivio.android.providers.api.onestore.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A magazine subscription offered for a publication.
 */
public class Subscription {
    @SerializedName("Id") String id;
    @SerializedName("PublisherProvidedPrices") List<PublisherProvidedPrices> publisherProvidedPrices;

    public String getId() {
        return id;
    }

    /**
     * Null when the JSON has no PublisherProvidedPrices key, since the field has no default list.
     */
    public List<PublisherProvidedPrices> getPublisherProvidedPrices() {
        return publisherProvidedPrices;
    }
}
