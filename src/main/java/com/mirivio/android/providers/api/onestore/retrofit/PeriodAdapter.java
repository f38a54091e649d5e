/*
 * Builds a Period by hand from the JSON tree, so any keys other than "From" and "To" are ignored.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirivio.android.providers.api.onestore.responses.products.Period;

import java.lang.reflect.Type;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads a period's "From" and "To" date strings. A missing date reads as 0.
 */
@Singleton
final class PeriodAdapter implements JsonDeserializer<Period> {

    @Inject PeriodAdapter() { }

    @Override
    public Period deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Throws if the element is not a JSON object.
        final JsonObject jsonObject = json.getAsJsonObject();
        final Long from = AdapterUtil.getDate(jsonObject, "From");
        final Long to = AdapterUtil.getDate(jsonObject, "To");
        final Period period = new Period();
        // Null dates are replaced by 0 before unboxing, since assigning a null Long to the long
        // field would throw.
        period.mStartDate = from == null ? 0 : from;
        period.mEndDate = to == null ? 0 : to;
        return period;
    }
}
