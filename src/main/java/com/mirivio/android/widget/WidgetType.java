/*
 * Lists the four widget kinds, each paired with a fixed analytics name that WidgetHelper puts on
 * launch intents.
 */
package com.mirivio.android.widget;

public enum WidgetType {
    CURRENTLY_READING_SMALL("CurrentlyReadingSmall"),
    LIBRARY("CurrentlyReadingLarge"), //analytics name for the library
    RECOMMENDATIONS("KoboRecommends"),
    STORE("KoboStore");

    private String mAnalyticsName;

    WidgetType(String analyticsName) {
        mAnalyticsName = analyticsName;
    }

    public String getAnalyticsName() {
        return mAnalyticsName;
    }
}
