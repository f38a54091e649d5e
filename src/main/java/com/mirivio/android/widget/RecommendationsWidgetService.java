/*
 * Supplies a widget's collection view with up to 20 of the local user's recommendations and asks
 * for each one's cover image while the list is built. The service hands out a new factory for each
 * binding. The factory refills its items list in populateItems and reads entries back by position
 * in getItemConfig. Drawing each row is left to the recommendations builder singleton.
 */
package com.mirivio.android.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import com.mirivio.android.content.Recommendation;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.providers.RecommendationProvider;

import java.util.List;

public class RecommendationsWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackRemoteViewsFactory(getApplicationContext(), intent);
    }

    protected static class StackRemoteViewsFactory extends ListRemoteViewsFactory<Recommendation, Recommendation> {

        public StackRemoteViewsFactory(Context context, Intent intent) {
            super(context, intent);
        }

        @Override
        protected Recommendation getItemConfig(int position) {
            return items.get(position);
        }

        @Override
        protected void populateItems() {
            items.clear();
            // The list stays empty after the clear when the debug empty-state flag is set or the
            // provider returns null. Otherwise it becomes the first 20 entries, e.g. 7 of 7 or 20
            // of 35.
            if (!DebugPrefs.getInstance().shouldForceWidgetEmptyStates()) {
                List<Recommendation> all = RecommendationProvider.getInstance().getLocalUserRecommendations();
                if (all != null) {
                    items = all.subList(0, Math.min(20, all.size()));
                    for (Recommendation rec : items) {
                        RecommendationsWidgetUtil.getRecommendationImage(rec);
                    }
                }
            }
        }

        @Override
        protected DatasetWidgetBuilder<Recommendation> getBuilder() {
            return RecommendationsWidgetBuilder.INSTANCE;
        }
    }
}
