package com.mirivio.android.widget;

/**
 * Provider for the small widget that shows the book being read.
 */
public class CurrentlyReading1x1WidgetProvider extends BaseWidgetProvider {

    @Override
    protected WidgetType getWidgetType() {
        return WidgetType.CURRENTLY_READING_SMALL;
    }
}
