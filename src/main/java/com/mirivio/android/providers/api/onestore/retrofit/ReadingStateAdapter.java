/*
 * Deserializes and serializes a reading state through a private Gson that has the status-info,
 * bookmark and location adapters registered, so nested objects go through those adapters while
 * this class fixes up the top-level fields itself. On reading, the plain pass fills the object
 * first; then the timestamp string is parsed separately from the raw JSON, a missing status info
 * is replaced, and the state is flagged as synced. On writing, the plain tree is built first and
 * the timestamp is then written into it as a request date string.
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
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.ReadingState;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.StatusInfo;

import java.lang.reflect.Type;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Converts a reading state with its status info, bookmark and location adapters, and its
 * "PriorityTimestamp" string. A state read from the server is already synced; a state without
 * status info gets an empty one.
 */
@Singleton
final class ReadingStateAdapter implements JsonDeserializer<ReadingState>, JsonSerializer<ReadingState> {

    /**
     * Built once per adapter; no adapter for ReadingState is registered on it, so the state's own
     * fields are handled by Gson's default conversion.
     */
    private final Gson mGson;

    @Inject ReadingStateAdapter(StatusInfoAdapter statusInfoAdapter, CurrentBookmarkAdapter currentBookmarkAdapter, LocationAdapter locationAdapter) {
        mGson = new GsonBuilder()
                .registerTypeAdapter(StatusInfo.class, statusInfoAdapter)
                .registerTypeAdapter(CurrentBookmark.class, currentBookmarkAdapter)
                .registerTypeAdapter(Location.class, locationAdapter)
                .create();
    }

    @Override
    public ReadingState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final ReadingState readingState = mGson.fromJson(json, ReadingState.class);
        // getDate can give null, as the check below shows; a null is stored as 0 instead of being
        // unboxed, which would throw.
        final Long priorityTimestamp = AdapterUtil.getDate(json.getAsJsonObject(), "PriorityTimestamp");
        readingState.mPriorityTimestamp = priorityTimestamp == null ? 0 : priorityTimestamp;
        if (readingState.mStatusInfo == null) {
            readingState.mStatusInfo = new StatusInfo();
        }
        // Set on every state read here; serialize leaves this flag alone.
        readingState.mIsSynced = true;
        return readingState;
    }

    @Override
    public JsonElement serialize(ReadingState src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject readingState = mGson.toJsonTree(src).getAsJsonObject();
        // addProperty replaces any member of the same name already in the tree, so the date string
        // form of the long is what gets sent.
        readingState.addProperty("PriorityTimestamp", DateUtil.getDateStringForRequest(src.mPriorityTimestamp));
        return readingState;
    }
}
