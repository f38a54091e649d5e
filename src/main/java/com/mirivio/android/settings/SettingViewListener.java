package com.mirivio.android.settings;

/**
 * Told by a setting view of what it shows, so the reader keeps its other overlays in step.
 */
public interface SettingViewListener {
    void onShowSettings(SettingView settings);

    void onHideSettings(SettingView settings);

    boolean isSettingActionEnabled(SettingView settings);

    void onSettingsRequestedScrubber(SettingView settings, boolean showScrubber);

    void onSettingsRequestedHideOverlays(SettingView settings);

    /** Nothing to bring back unless the reader hid its overlays for the settings. */
    default void onSettingsRequestedShowOverlays(SettingView settings) {
    }

    void requestScreenPriority();

    void onPopupChange(boolean hasPopup, boolean isDialog);
}
