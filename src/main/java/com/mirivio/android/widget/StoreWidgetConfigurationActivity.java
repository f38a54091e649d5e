package com.mirivio.android.widget;

/**
 * Configures a new store widget; on its own (tablets) the widget starts on its first category, the
 * phone version asks for one.
 */
public class StoreWidgetConfigurationActivity extends WidgetConfigurationActivity {

    @Override
    protected WidgetType getWidgetType() {
        return WidgetType.STORE;
    }
}
