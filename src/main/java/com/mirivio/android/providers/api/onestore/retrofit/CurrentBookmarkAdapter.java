/*
 * Reads and writes CurrentBookmark with a private Gson that routes Location through
 * LocationAdapter. It handles the last-modified date by hand on both sides, parsing the string on
 * read and formatting the Long on write.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.CurrentBookmark;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.Location;

import java.lang.reflect.Type;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Converts the bookmark's "LastModified" string; its location goes through the LocationAdapter.
 */
@Singleton
final class CurrentBookmarkAdapter implements JsonDeserializer<CurrentBookmark>, JsonSerializer<CurrentBookmark> {

    private final Gson mGson;

    @Inject CurrentBookmarkAdapter(LocationAdapter locationAdapter) {
        // Calling back through the context for CurrentBookmark would reenter this adapter wherever
        // it is registered for that type; the private Gson avoids that.
        mGson = new GsonBuilder().registerTypeAdapter(Location.class, locationAdapter).create();
    }

    @Override
    public CurrentBookmark deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final CurrentBookmark currentBookmark = mGson.fromJson(json, CurrentBookmark.class);
        // Overwrites whatever Gson set; a missing or null "LastModified" leaves the date null.
        currentBookmark.mDateLastModified = AdapterUtil.getDate(json.getAsJsonObject(), "LastModified");
        return currentBookmark;
    }

    @Override
    public JsonElement serialize(CurrentBookmark src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject currentBookmark = mGson.toJsonTree(src).getAsJsonObject();
        // A null date writes no "LastModified" key, rather than an empty or null value.
        if (src.mDateLastModified != null) {
            currentBookmark.addProperty("LastModified", DateUtil.getDateStringForRequest(src.mDateLastModified));
        }
        return currentBookmark;
    }
}
