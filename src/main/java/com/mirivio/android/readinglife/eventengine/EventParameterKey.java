package com.mirivio.android.readinglife.eventengine;

import java.util.Map;

/**
 * Keys of the data that goes with an event. Award texts name them as |-KEY-| placeholders.
 */
public enum EventParameterKey {
    EVENT_PARAMETER_CONTENT_ID,
    EVENT_PARAMETER_CONTENT_TYPE,
    EVENT_PARAMETER_TITLE,
    EVENT_PARAMETER_AUTHOR,
    EVENT_PARAMETER_ELAPSED_TIME,
    EVENT_PARAMETER_DATE,
    EVENT_PARAMETER_HIGHLIGHT,
    EVENT_PARAMETER_NOTE,
    EVENT_PARAMETER_SHARE_STAT_TYPE,
    EVENT_PARAMETER_AWARD_TYPE,
    EVENT_PARAMETER_TRIGGER_SEND_STATS,
    EVENT_PARAMETER_TITLE_1,
    EVENT_PARAMETER_TITLE_2,
    EVENT_PARAMETER_TITLE_3,
    EVENT_PARAMETER_TITLE_4,
    EVENT_PARAMETER_TITLE_5;

    private String getPlaceholder() {
        return "|-" + name() + "-|";
    }

    /**
     * Replaces each |-KEY-| placeholder of the format with the value the data holds for that key.
     * Placeholders without a value stay as they are.
     */
    public static String filledString(String format, Map<EventParameterKey, Object> data) {
        String result = format;
        if (result != null && data != null) {
            for (Map.Entry<EventParameterKey, Object> entry : data.entrySet()) {
                if (entry.getValue() != null) {
                    result = result.replace(entry.getKey().getPlaceholder(), String.valueOf(entry.getValue()));
                }
            }
        }
        return result;
    }
}
