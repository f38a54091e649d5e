package com.mirivio.android.providers.api.onestore.retrofit;

import com.google.common.base.Enums;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garridex.readerlibrary.util.DateUtil;

/**
 * Reading helpers shared by the adapters: absent or JSON-null fields read as null.
 */
final class AdapterUtil {

    static String getString(JsonObject jsonObject, String fieldName) {
        final JsonElement element = jsonObject.get(fieldName);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    static Long getDate(JsonObject jsonObject, String fieldName) {
        final String date = getString(jsonObject, fieldName);
        return date == null ? null : DateUtil.parseDateStringToLong(date);
    }

    /**
     * The match is exact against the constant name; anything else gives null.
     */
    static <T extends Enum<T>> T getEnum(JsonObject jsonObject, String fieldName, Class<T> enumClass) {
        final String name = getString(jsonObject, fieldName);
        return name == null ? null : Enums.getIfPresent(enumClass, name).orNull();
    }

    private AdapterUtil() {
    }
}
