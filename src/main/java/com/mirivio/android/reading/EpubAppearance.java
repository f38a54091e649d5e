/*
 * Lists the three reading colour modes offered as a setting, each pairing a label string resource
 * with an icon. toString resolves the label through the application context on every call, and
 * getSettingText returns that same text.
 */
package com.mirivio.android.reading;

import com.mirivio.android.Application;
import com.mirivio.android.settings.SettingEnum;
import com.mirivio.android.tw.R;

public enum EpubAppearance implements SettingEnum {
    DAY_MODE(R.string.day_mode, R.drawable.appearance_classic),
    NIGHT_MODE(R.string.night_mode, R.drawable.appearance_night),
    SEPIA_MODE(R.string.sepia_mode, R.drawable.appearance_sepia);

    private int displayString;
    private int icon;

    EpubAppearance(int displayString, int icon) {
        this.displayString = displayString;
        this.icon = icon;
    }

    public String toString() {
        return Application.getContext().getString(displayString);
    }

    @Override
    public int getSettingIcon() {
        return icon;
    }

    @Override
    public CharSequence getSettingText() {
        return toString();
    }
}
