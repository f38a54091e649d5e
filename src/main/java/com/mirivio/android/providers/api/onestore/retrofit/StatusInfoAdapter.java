/*
 * Converts StatusInfo to and from JSON with Gson. Date strings become long values through
 * DateUtil, and the Status name becomes a ReadingStatus constant. deserialize first lets a plain
 * Gson fill the whole object, then replaces the three date fields and the status with converted
 * values. It reads them through getStringSafely, which treats absent and JSON null fields alike.
 * serialize builds the object by hand: it skips null dates and a null status but always writes
 * TimesStartedReading.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import com.google.common.base.Enums;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.StatusInfo;
import com.mirivio.android.providers.api.onestore.responses.metadata.ReadingStatus;

import java.lang.reflect.Type;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
final class StatusInfoAdapter
        implements JsonDeserializer<StatusInfo>, JsonSerializer<StatusInfo> {

    @Inject StatusInfoAdapter() { }

    @Override
    public StatusInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Fills every field the plain Gson mapping knows about; the four assignments below then
        // overwrite whatever it produced for the date and status fields.
        final StatusInfo statusInfo = RetrofitFactory.BASIC_GSON.fromJson(json, StatusInfo.class);

        // Throws if the element is not a JSON object, for example an array or a bare string.
        final JsonObject jsonObject = json.getAsJsonObject();

        final String dateLastModified = getStringSafely(jsonObject, "LastModified");
        final String lastTimeStartedReading = getStringSafely(jsonObject, "LastTimeStartedReading");
        final String lastTimeFinished = getStringSafely(jsonObject, "LastTimeFinished");
        final String statusString = getStringSafely(jsonObject, "Status");

        // Missing dates default to 0, a missing or unknown status to Undefined.
        long dateLastModifiedLong = (dateLastModified == null ? 0 : DateUtil.parseDateStringToLong(dateLastModified));
        long lastTimeStartedReadingLong = (lastTimeStartedReading == null ? 0 : DateUtil.parseDateStringToLong(lastTimeStartedReading));
        long lastTimeFinishedLong = (lastTimeFinished == null ? 0 : DateUtil.parseDateStringToLong(lastTimeFinished));
        // getIfPresent rejects null, so a missing status is passed as the empty string, which no
        // constant can match. Matching is by exact, case-sensitive constant name, and anything
        // else gives Undefined.
        final ReadingStatus status = Enums.getIfPresent(ReadingStatus.class, (statusString == null ? "" : statusString)).or(ReadingStatus.Undefined);

        // From here on the date fields are never null. A missing date is therefore serialized back
        // as the date string for 0 rather than being left out.
        statusInfo.mDateLastModified = dateLastModifiedLong;
        statusInfo.mLastTimeStartedReading = lastTimeStartedReadingLong;
        statusInfo.mLastTimeFinished = lastTimeFinishedLong;
        statusInfo.mReadingStatus = status;

        return statusInfo;
    }

    @Override
    public JsonElement serialize(StatusInfo src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject statusInfo = new JsonObject();

        if (src.mDateLastModified != null) {
            statusInfo.addProperty("LastModified", DateUtil.getDateStringForRequest(src.mDateLastModified.longValue()));
        }
        if (src.mLastTimeStartedReading != null) {
            statusInfo.addProperty("LastTimeStartedReading", DateUtil.getDateStringForRequest(src.mLastTimeStartedReading.longValue()));
        }
        if (src.mLastTimeFinished != null) {
            statusInfo.addProperty("LastTimeFinished", DateUtil.getDateStringForRequest(src.mLastTimeFinished.longValue()));
        }
        if (src.mReadingStatus != null) {
            statusInfo.addProperty("Status", src.mReadingStatus.name());
        }

        // Written with no null check, unlike the fields above.
        statusInfo.addProperty("TimesStartedReading", src.mTimesStartedReading);

        return statusInfo;
    }

    /**
     * Returns null when the field is absent or an explicit JSON null. An explicit JSON null is a
     * JsonNull element, and getAsString on it would throw.
     */
    private String getStringSafely(JsonObject jsonObject, String fieldName) {
        final JsonElement jsonElement = jsonObject.get(fieldName);
        final String out;
        if (jsonElement == null || jsonElement.isJsonNull()) {
            out = null;
        } else {
            out = jsonElement.getAsString();
        }
        return out;
    }
}
