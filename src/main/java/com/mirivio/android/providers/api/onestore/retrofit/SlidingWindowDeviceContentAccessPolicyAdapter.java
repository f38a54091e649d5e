/*
 * Deserializes an access policy in two passes: the shared basic Gson fills the object, then the
 * raw JSON's SyncSpecifications member is read again so that its IntervalUnitType string becomes
 * an enum through AdapterUtil.getEnum. The enum is set only when the plain pass produced a sync
 * specification and the JSON member is an object.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirivio.android.providers.api.onestore.enums.IntervalUnitType;
import com.mirivio.android.providers.api.onestore.responses.entitlements.subs.SlidingWindowDeviceContentAccessPolicy;

import java.lang.reflect.Type;

import javax.inject.Inject;

/**
 * Reads an access policy and the "IntervalUnitType" string of its sync specification.
 */
final class SlidingWindowDeviceContentAccessPolicyAdapter implements JsonDeserializer<SlidingWindowDeviceContentAccessPolicy> {

    @Inject SlidingWindowDeviceContentAccessPolicyAdapter() { }

    @Override
    public SlidingWindowDeviceContentAccessPolicy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final SlidingWindowDeviceContentAccessPolicy policy = RetrofitFactory.BASIC_GSON.fromJson(json, SlidingWindowDeviceContentAccessPolicy.class);
        final JsonElement syncSpecifications = json.getAsJsonObject().get("SyncSpecifications");
        // Both checks are needed: the parsed object must exist to receive the value, and the cast
        // below requires a JSON object rather than a JSON null or a primitive.
        if (policy.mSyncSpecifications != null && syncSpecifications.isJsonObject()) {
            policy.mSyncSpecifications.mIntervalUnitType = AdapterUtil.getEnum((JsonObject) syncSpecifications, "IntervalUnitType", IntervalUnitType.class);
        }
        return policy;
    }
}
