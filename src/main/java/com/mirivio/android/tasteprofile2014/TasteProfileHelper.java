package com.mirivio.android.tasteprofile2014;

import android.content.Context;
import android.content.Intent;

import com.mirivio.android.Application;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.settings.SettingsProvider;

/**
 * Keeps the taste profile's state and its call-to-action tile in step: the tile is updated by a
 * broadcast that the tile receiver handles.
 */
public final class TasteProfileHelper {

    public static final String TASTE_PROFILE_QUESTIONS_ACTION = Application.getContext().getPackageName() + ".tasteProfileQuestionsAction";

    private TasteProfileHelper() {
    }

    /**
     * Asks for the tile to be removed (complete) or shown again (not complete, unless dismissed).
     */
    public static void updateCTATile(boolean isComplete) {
        Context context = Application.getContext();
        Intent intent = new Intent(TASTE_PROFILE_QUESTIONS_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("TASTE_PROFILE_QUESTIONS_IS_COMPLETE_INTENT_PARAM", isComplete);
        context.sendBroadcast(intent);
    }

    public static void tasteProfileComplete(boolean isComplete) {
        SettingsProvider.BooleanPrefs.SETTINGS_HAS_COMPLETED_TASTE_PROFILE.put(isComplete);
        updateCTATile(isComplete);
    }

    /**
     * After a library sync the user may have become eligible for the taste profile (or finished
     * it elsewhere): the tile follows.
     */
    public static void processPostLibrarySync() {
        if (SettingsProvider.BooleanPrefs.SETTINGS_HAS_COMPLETED_TASTE_PROFILE.get()) {
            updateCTATile(true);
        } else if (UserProvider.getInstance().shouldSeeTasteProfile()) {
            updateCTATile(false);
        }
    }
}
