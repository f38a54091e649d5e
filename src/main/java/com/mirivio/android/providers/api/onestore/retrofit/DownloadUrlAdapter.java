package com.mirivio.android.providers.api.onestore.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirivio.android.providers.api.onestore.enums.DRMType;
import com.mirivio.android.providers.api.onestore.enums.Platforms;
import com.mirivio.android.providers.api.onestore.enums.UrlFormat;
import com.mirivio.android.providers.api.onestore.responses.metadata.DownloadUrl;

import java.lang.reflect.Type;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the platform, DRM type and format of a download from their strings. A name that matches
 * no constant leaves the field null, so the download is never chosen.
 */
@Singleton
final class DownloadUrlAdapter implements JsonDeserializer<DownloadUrl> {

    @Inject DownloadUrlAdapter() { }

    @Override
    public DownloadUrl deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final DownloadUrl downloadUrl = RetrofitFactory.BASIC_GSON.fromJson(json, DownloadUrl.class);
        final JsonObject jsonObject = json.getAsJsonObject();
        downloadUrl.mPlatform = AdapterUtil.getEnum(jsonObject, "Platform", Platforms.class);
        downloadUrl.mDrmType = AdapterUtil.getEnum(jsonObject, "DrmType", DRMType.class);
        downloadUrl.mUrlFormat = AdapterUtil.getEnum(jsonObject, "Format", UrlFormat.class);
        return downloadUrl;
    }
}
