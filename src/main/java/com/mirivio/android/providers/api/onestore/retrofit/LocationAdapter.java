/*
 * Maps Location with the shared plain Gson and converts its type by hand. The "Type" string
 * becomes a BookmarkType on read, and the constant name is written back on write.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mirivio.android.content.bookmark.BookmarkType;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.Location;

import java.lang.reflect.Type;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Converts a location's "Type" string to and from its bookmark type.
 */
@Singleton
final class LocationAdapter implements JsonDeserializer<Location>, JsonSerializer<Location> {

    @Inject LocationAdapter() { }

    @Override
    public Location deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final Location location = RetrofitFactory.BASIC_GSON.fromJson(json, Location.class);
        // Replaces anything the plain Gson set, so an unknown or missing name ends as null.
        location.mType = AdapterUtil.getEnum(json.getAsJsonObject(), "Type", BookmarkType.class);
        return location;
    }

    @Override
    public JsonElement serialize(Location src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject location = RetrofitFactory.BASIC_GSON.toJsonTree(src).getAsJsonObject();
        // A null type writes no "Type" key. A set type writes name(), the same form that getEnum
        // reads back.
        if (src.mType != null) {
            location.addProperty("Type", src.mType.name());
        }
        return location;
    }
}
