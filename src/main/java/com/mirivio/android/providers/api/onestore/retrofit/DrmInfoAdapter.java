package com.mirivio.android.providers.api.onestore.retrofit;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirivio.android.providers.api.onestore.responses.DrmInfo;

import java.lang.reflect.Type;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the "Keys" list of a DRM response, each entry a {"Name", "Value"} pair, into the content
 * keys. No keys gives an empty map.
 */
@Singleton
final class DrmInfoAdapter implements JsonDeserializer<DrmInfo> {

    @Inject DrmInfoAdapter() { }

    @Override
    public DrmInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final DrmInfo drmInfo = new DrmInfo();
        final JsonElement keys = json.getAsJsonObject().get("Keys");
        if (keys != null && keys.isJsonArray()) {
            for (JsonElement key : (JsonArray) keys) {
                final JsonObject keyObject = key.getAsJsonObject();
                drmInfo.putContentKey(AdapterUtil.getString(keyObject, "Name"), AdapterUtil.getString(keyObject, "Value"));
            }
        }
        return drmInfo;
    }
}
