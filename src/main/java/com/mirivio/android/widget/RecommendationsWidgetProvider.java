/*
 * Catches the two recommendation broadcast actions and sends them to WidgetHelper's
 * recommendations refresh. Any other action goes to BaseWidgetProvider's normal handling.
 */
package com.mirivio.android.widget;

import android.content.Context;
import android.content.Intent;

import com.mirivio.android.providers.RecommendationProvider;

/**
 * Receives broadcasts for the recommendations widget and refreshes it when
 * recommendations are updated or changed.
 */
public class RecommendationsWidgetProvider extends BaseWidgetProvider {
    @Override
    protected WidgetType getWidgetType() {
        return WidgetType.RECOMMENDATIONS;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Either recommendation action bypasses super.onReceive entirely, so the base provider
        // never sees these broadcasts.
        if (RecommendationProvider.RECOMMENDATIONS_WIDGET_UPDATE_ACTION.equals(action) ||
                "com.mirivio.android.tw.RecommendationsChangedAction".equals(action)) {
            handleRecommendationsWidgetUpdateAction();
        } else {
            super.onReceive(context, intent);
        }
    }

    private void handleRecommendationsWidgetUpdateAction() {
        WidgetHelper.INSTANCE.updateRecommendationsWidget();
    }

}
