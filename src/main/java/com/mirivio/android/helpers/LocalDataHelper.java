/*
 * Wipes local user data for a content filter in one fixed sequence. It cancels the running sync,
 * then clears the repository and SD card. Next it resets the current read, preferences, widget
 * prefs, recommendations (only for ALL), awards, screens, widgets, magazine pile statuses and the
 * session delegate. Finally it broadcasts CLEAR_LOCAL_DATA_ACTION to this app's own package.
 * Callers use the shared INSTANCE.
 */
package com.mirivio.android.helpers;

import android.content.Intent;
import android.content.IntentFilter;

import com.garridex.readerlibrary.download.MagazinePileDownloadStatusProvider;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.ActivitiesManager;
import com.mirivio.android.Application;
import com.mirivio.android.content.ContentFilter;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.RecommendationProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.rakuten.RakutenDelegateProvider;
import com.mirivio.android.readinglife.awardsengine.AwardsEngine;
import com.mirivio.android.widget.WidgetHelper;
import com.mirivio.android.widget.WidgetPrefs;

public class LocalDataHelper {
    /**
     * Built from the package name when the class loads, so the Application context must already be
     * available the first time this class is used.
     */
    public static final String CLEAR_LOCAL_DATA_ACTION = Application.getContext().getPackageName()
            + ".helpers.LocalDataHelper.ClearLocalData";
    /**
     * Receivers register with this filter to hear the broadcast sent at the end of clearLocalData.
     */
    public static IntentFilter CLEAR_LOCAL_DATA_ACTION_FILTER = new IntentFilter(CLEAR_LOCAL_DATA_ACTION);
    public static LocalDataHelper INSTANCE = new LocalDataHelper();

    private LocalDataHelper() {
    }

    public void clearLocalData(ContentFilter contentFilter) {
        try {
            // The running sync is cancelled before the repository is cleared.
            LibrarySyncManager.INSTANCE.cancelCurrentSyncTask();
            SaxLiveContentProvider.getInstance().clearRepositoryAndSDCard(contentFilter);
            // Reset after the repository is cleared, so the next getCurrentRead recomputes from
            // the cleared provider.
            CurrentReadHelper.getInstance().resetCurrentRead();
            SettingsHelper.getInstance().resetUserPreferences(false, false);
            WidgetPrefs.getInstance().clear();
            if (contentFilter == ContentFilter.ALL) {
                RecommendationProvider.getInstance().deleteAllRecommendations();
            }
            // Awards get true only for ContentFilter.ALL, matching the recommendations wipe above.
            AwardsEngine.instance().reinitialize(contentFilter == ContentFilter.ALL);
            ActivitiesManager.INSTANCE.broadcastScreenRefreshFromRemote();
            WidgetHelper.INSTANCE.updateWidgets(true);
            MagazinePileDownloadStatusProvider.clear();

            RakutenDelegateProvider.getSessionDelegate().clearLocalData();

            final Intent clearDataIntent = new Intent(CLEAR_LOCAL_DATA_ACTION);
            // Setting the package limits delivery to receivers in this app.
            clearDataIntent.setPackage(Application.getContext().getPackageName());
            Application.getContext().sendBroadcast(clearDataIntent);
        } catch (Exception e) {
            Log.e(LocalDataHelper.class.getSimpleName(), "clearLocalData", e);
        }
    }
}
