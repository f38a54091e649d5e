/*
 * Handles demo builds: it detects them from two Application fields, copies the demo database into
 * internal storage once behind a preference flag, and fires empty sync-finished notifications. All
 * methods are static, and the two check-and-copy methods synchronize on the class.
 */
package com.mirivio.android.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsProvider;

import java.util.ArrayList;

public class DemoHelper {

    public static synchronized void performDemoZipCheckAndCopy() {
    }

    public static synchronized void performDemoDatabaseCheckAndCopy() {
        if(isDemoVersion()){
            // Make sure the demo database is copied to the internal storage
            if(!SettingsProvider.BooleanPrefs.SETTINGS_COPIED_DEMO_DATABASE.get()) {
                // The flags are written only after the copy returns, so a copy that throws leaves
                // the flag false and the copy is tried again on the next call.
                Log.d(DemoHelper.class.getName(), "copying demo db");
                SaxLiveContentProvider.copyDemoDbToInternalDatabase();
                SettingsProvider.BooleanPrefs.SETTINGS_COPIED_DEMO_DATABASE.put(true);
                SettingsProvider.BooleanPrefs.SETTINGS_DATABASE_HAS_VALID_LIBRARY_DATA.put(true);
            }
        }
    }

    public static boolean isDemoVersion() {
        // Both a non-null DEMO_USER and a non-empty DEMO_DEVICE_ID are required.
        return Application.DEMO_USER != null && !TextUtils.isEmpty(Application.DEMO_DEVICE_ID);
    }

    public static void fireSyncIntents(Context context) {
        // The library notification carries a count of 0 and two empty lists, and the shelf
        // notification carries null.
        BookDataContentChangedNotifier.notifyLibrarySyncFinished(context, 0, new ArrayList<>(), new ArrayList<>(), true);
        BookDataContentChangedNotifier.notifyShelfSyncFinished(context, null);
    }

}
