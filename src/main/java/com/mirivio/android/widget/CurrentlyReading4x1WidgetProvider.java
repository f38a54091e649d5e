package com.mirivio.android.widget;

/**
 * Provider for the library widget: a stack of the most recently read books.
 */
public class CurrentlyReading4x1WidgetProvider extends BaseWidgetProvider {

    @Override
    protected WidgetType getWidgetType() {
        return WidgetType.LIBRARY;
    }
}
