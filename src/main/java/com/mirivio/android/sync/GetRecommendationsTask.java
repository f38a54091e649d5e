package com.mirivio.android.sync;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.providers.RecommendationProvider;

/**
 * Syncs the recommendations off the main thread, as the sync service does on its schedule.
 */
public class GetRecommendationsTask extends StatelessAsyncTask {

    @Override
    protected void doTask() {
        RecommendationProvider.getInstance().syncRecommendations(false);
    }
}
