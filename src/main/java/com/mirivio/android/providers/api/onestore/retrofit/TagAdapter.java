/*
 * Deserializes a tag with the shared basic Gson, then sets its created and last-modified fields
 * from the raw JSON date strings through AdapterUtil.getDate.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.Tag;

import java.lang.reflect.Type;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads a tag's "Created" and "LastModified" date strings; the rest comes from the plain pass.
 */
@Singleton
final class TagAdapter implements JsonDeserializer<Tag> {

    @Inject TagAdapter() { }

    @Override
    public Tag deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final Tag tag = RetrofitFactory.BASIC_GSON.fromJson(json, Tag.class);
        final JsonObject jsonObject = json.getAsJsonObject();
        // These two assignments always overwrite whatever the plain pass put in the fields,
        // including when getDate gives null.
        tag.mDateCreated = AdapterUtil.getDate(jsonObject, "Created");
        tag.mDateLastModified = AdapterUtil.getDate(jsonObject, "LastModified");
        return tag;
    }
}
