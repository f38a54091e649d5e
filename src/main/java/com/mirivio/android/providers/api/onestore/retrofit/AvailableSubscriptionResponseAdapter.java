/*
 * Builds an AvailableSubscriptionResponse by hand from the JSON tree instead of letting Gson map
 * it. Only the subscription id, cross-revision id and tier id of the first entries are kept.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirivio.android.providers.api.onestore.responses.AvailableSubscriptionResponse;

import java.lang.reflect.Type;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The server lists its subscriptions under "Subscriptions", each with its "Tiers". The first
 * subscription and its first tier are the available one. An empty list gives null.
 */
@Singleton
final class AvailableSubscriptionResponseAdapter implements JsonDeserializer<AvailableSubscriptionResponse> {

    /**
     * Takes no dependencies; the injected constructor lets the container build the singleton.
     */
    @Inject AvailableSubscriptionResponseAdapter() { }

    @Override
    public AvailableSubscriptionResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A missing key and a non-array value both give null here, and the method then returns
        // null rather than an empty response.
        final JsonArray subscriptions = getArray(json.getAsJsonObject(), "Subscriptions");
        if (subscriptions == null || subscriptions.size() == 0) {
            return null;
        }
        // getAsJsonObject throws if the first entry is not an object; later subscriptions are
        // ignored.
        final JsonObject subscription = subscriptions.get(0).getAsJsonObject();
        final AvailableSubscriptionResponse response = new AvailableSubscriptionResponse();
        response.mSubscriptionId = AdapterUtil.getString(subscription, "SubscriptionId");
        response.mSubscriptionCrossRevisionId = AdapterUtil.getString(subscription, "CrossRevisionId");
        final JsonArray tiers = getArray(subscription, "Tiers");
        // With no tiers, the tier id stays unset while the subscription ids are still returned.
        if (tiers != null && tiers.size() > 0) {
            response.mTierId = AdapterUtil.getString(tiers.get(0).getAsJsonObject(), "TierId");
        }
        return response;
    }

    private JsonArray getArray(JsonObject jsonObject, String fieldName) {
        final JsonElement element = jsonObject.get(fieldName);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }
}
