/*
 * Base for entitlement deserializers. deserialize maps the JSON with a Gson that knows the period
 * and reading state adapters, sets the two date fields, then calls the subclass hook with the same
 * object tree.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.ReadingState;
import com.mirivio.android.providers.api.onestore.responses.entitlements.Entitlement;
import com.mirivio.android.providers.api.onestore.responses.products.Period;

import java.lang.reflect.Type;

/**
 * Reads an entitlement with the period and reading state adapters, then its "Created" and
 * "LastModified" date strings; subclasses fill the transient fields of their own type.
 */
abstract class EntitlementAdapter<T extends Entitlement> implements JsonDeserializer<T> {

    /**
     * Package-visible so that subclasses can deserialize nested objects, such as a phase period,
     * with the same registered adapters.
     */
    final Gson mGson;
    private final Class<T> mEntitlementClass;

    EntitlementAdapter(Class<T> entitlementClass, PeriodAdapter periodAdapter, ReadingStateAdapter readingStateAdapter) {
        mEntitlementClass = entitlementClass;
        mGson = new GsonBuilder()
                .registerTypeAdapter(Period.class, periodAdapter)
                .registerTypeAdapter(ReadingState.class, readingStateAdapter)
                .create();
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Uses the stored class, not typeOfT, so each subclass gets its own entitlement type
        // whatever type the caller passed.
        final T entitlement = mGson.fromJson(json, mEntitlementClass);
        final JsonObject jsonObject = json.getAsJsonObject();
        entitlement.mDateCreated = AdapterUtil.getDate(jsonObject, "Created");
        entitlement.mDateLastModified = AdapterUtil.getDate(jsonObject, "LastModified");
        // Called last, so a subclass can still overwrite the dates.
        fillTransientFields(entitlement, jsonObject);
        return entitlement;
    }

    abstract void fillTransientFields(T entitlement, JsonObject jsonObject);
}
