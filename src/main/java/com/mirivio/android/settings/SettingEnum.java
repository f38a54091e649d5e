package com.mirivio.android.settings;

/**
 * A value chosen in a setting list: its text and icon (0 for none).
 */
public interface SettingEnum {
    CharSequence getSettingText();

    int getSettingIcon();

    interface OnSettingEnumSelectedListener<T> {
        void onSettingEnumSelected(int index, T selection);
    }
}
