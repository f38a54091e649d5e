package com.mirivio.android.settings;

import android.view.View;
import android.view.Window;

/**
 * Runs the setting components of a setting view: which is active, the bubble that shows content.
 */
public interface SettingController {
    SettingsManager getSettingsManager();

    void handleConfigChange();

    Window getWindow();

    void createUI();

    void unbindListeners();

    void closeBubble();

    /**
     * @return whether the task is run (now or once the bubble closed)
     */
    boolean closeBubble(Runnable task);

    /** Closes what is open and shows next anchored to the view; next null only closes. */
    void showSettings(View anchor, SettingComponent next);

    AnchoredSettingComponent getActive();

    AnchoredSettingComponent[] getSettingComponents();

    void unselectActive();

    AnchoredSettingComponent findComponent(int anchorID);

    void onUserCloseRequest();

    boolean isTablet();

    boolean isBubbleViewAnimating();

    boolean isActionEnabled();
}
