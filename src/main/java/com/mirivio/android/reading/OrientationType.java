/*
 * Lists the orientation setting choices, each mapping a label to an ActivityInfo
 * screen-orientation constant.
 */
package com.mirivio.android.reading;

import android.content.pm.ActivityInfo;

import com.mirivio.android.Application;
import com.mirivio.android.settings.SettingEnum;
import com.mirivio.android.tw.R;

public enum OrientationType implements SettingEnum {
    AUTOMATIC(R.string.orientation_automatic, ActivityInfo.SCREEN_ORIENTATION_USER),
    PORTRAIT(R.string.orientation_portrait, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT),
    LANDSCAPE(R.string.orientation_landscape, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

    private int displayId;
    private String displayString;
    private int type;

    OrientationType(int displayId, int type) {
        this.displayId = displayId;
        // The label is resolved when the enum class initialises, so the application context must
        // already exist the first time OrientationType is used.
        this.displayString = Application.getContext().getResources().getString(displayId);
        this.type = type;
    }

    /**
     * Finds a constant by a linear search on its orientation constant, so
     * SCREEN_ORIENTATION_SENSOR_PORTRAIT gives PORTRAIT, and any unmatched value gives AUTOMATIC.
     */
    public static OrientationType valueOf(int type) {
        for (int i = 0; i < values().length; i++) {
            if (values()[i].getType() == type) {
                return values()[i];
            }
        }
        return AUTOMATIC;
    }

    public String getSettingText() {
        // The label is resolved again on every call, so it follows the current resources rather
        // than those in place at initialisation.
        this.displayString = Application.getContext().getResources().getString(displayId);
        return displayString;
    }

    public int getType() {
        return type;
    }

    public static int getDefaultOrientationType() {
        // The default is AUTOMATIC's type, SCREEN_ORIENTATION_USER.
        return AUTOMATIC.type;
    }

    @Override
    public int getSettingIcon() {
        return 0;
    }
}
