package com.mirivio.android.providers.api.onestore.responses.changes.readingstate;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Body of a reading state update: several states in one request.
 */
public class ReadingStates {
    @SerializedName("ReadingStates")
    final List<ReadingState> mReadingStates;

    public ReadingStates(Collection<ReadingState> readingStates) {
        mReadingStates = new ArrayList<ReadingState>(readingStates);
    }

    /**
     * The entitlement ids of the states, comma separated, for the request path.
     */
    public String getIdsForRequest() {
        List<String> ids = new ArrayList<String>(mReadingStates.size());
        for (ReadingState readingState : mReadingStates) {
            ids.add(readingState.mEntitlementId);
        }
        return TextUtils.join(",", ids);
    }
}
