package com.mirivio.android.readinglife.awardsengine;

import com.mirivio.android.readinglife.eventengine.EventParameterKey;

import java.util.Map;

/**
 * Adds to an award's completion data the fields its texts need that no event carries.
 */
interface DynamicDataInjector {
    void injectCompletionData(AwardType type, Map<EventParameterKey, Object> data);
}
