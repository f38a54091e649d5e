package com.mirivio.android.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;

/**
 * Reads an auto-complete answer in the OpenSearch suggestions form, [query, [suggestion, ...], ...],
 * into the String[] of suggestions; a request value is sent as plain text.
 */
public class AutoCompleteConverter<F, T> implements Converter<F, T> {

    @SuppressWarnings("unchecked")
    @Override
    public T convert(F value) throws IOException {
        if (value instanceof ResponseBody) {
            return (T) readSuggestions(((ResponseBody) value).string());
        }
        return (T) RequestBody.create(MediaType.parse("text/plain; charset=UTF-8"), String.valueOf(value));
    }

    private static String[] readSuggestions(String body) {
        final JsonElement root = JsonParser.parseString(body);
        if (!root.isJsonArray() || root.getAsJsonArray().size() < 2 || !root.getAsJsonArray().get(1).isJsonArray()) {
            return new String[0];
        }
        final JsonArray suggestions = root.getAsJsonArray().get(1).getAsJsonArray();
        final String[] result = new String[suggestions.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = suggestions.get(i).getAsString();
        }
        return result;
    }
}
