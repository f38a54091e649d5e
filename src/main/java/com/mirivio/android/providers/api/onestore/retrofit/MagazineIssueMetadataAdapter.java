/*
 * Deserializes magazine metadata with a private Gson that has the DownloadUrlAdapter registered,
 * then fills in the transient issue date.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.mirivio.android.providers.api.onestore.responses.metadata.DownloadUrl;
import com.mirivio.android.providers.api.onestore.responses.metadata.MagazineIssueMetadata;

import java.lang.reflect.Type;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads magazine metadata with its downloads through the DownloadUrlAdapter, and its "IssueDate"
 * string. A missing date reads as 0.
 */
@Singleton
final class MagazineIssueMetadataAdapter implements JsonDeserializer<MagazineIssueMetadata> {

    private final Gson mGson;

    /**
     * Built once per adapter instance. The context is not used, so nested downloads go only
     * through this Gson.
     */
    @Inject MagazineIssueMetadataAdapter(DownloadUrlAdapter downloadUrlAdapter) {
        mGson = new GsonBuilder().registerTypeAdapter(DownloadUrl.class, downloadUrlAdapter).create();
    }

    @Override
    public MagazineIssueMetadata deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final MagazineIssueMetadata metadata = mGson.fromJson(json, MagazineIssueMetadata.class);
        // Read from the raw tree, because the field is transient and Gson skipped it on the line
        // above.
        final Long issueDate = AdapterUtil.getDate(json.getAsJsonObject(), "IssueDate");
        // The null check is needed before unboxing; assigning a null Long to the long field would
        // throw.
        metadata.mIssueDate = issueDate == null ? 0 : issueDate;
        return metadata;
    }
}
