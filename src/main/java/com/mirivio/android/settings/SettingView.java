package com.mirivio.android.settings;

import com.mirivio.android.ui.InteractionType;

/**
 * The settings of a reader, as the reader sees them.
 */
public interface SettingView {
    void setup(SettingViewListener listener, SettingsManager settingsManager);

    void unregisterBroadcastReceivers();

    void onConfigurationChanged();

    void onImmersiveMode(boolean isImmersiveMode);

    void onShowOverlay(InteractionType interactionType);

    void onHide();

    boolean isActive();

    void setNightMode(boolean nightMode);

    /** Opens the scrubber; true when it was opened. */
    boolean linkScrubber();

    boolean handleBackPressed();

    boolean containsLocation(int xInScreen, int yInScreen);

    boolean isShowingPanel();

    boolean isShowingPopup();
}
