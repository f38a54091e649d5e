/*
 * Settings manager for the article viewer, which serves as both the content viewer and the host
 * activity. It adds the anchored components for this viewer: a generic settings panel, a
 * brightness panel when brightness settings are shown, and a history-back button at a smallest
 * width of 600dp or more. It hides auto page turn, orientation lock and page transition.
 * Brightness changes are also applied to the viewer's screen.
 */
package com.mirivio.android.settings;

import android.app.Activity;
import android.content.Context;

import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.zave.ZAveViewer;
import com.mirivio.android.tw.R;

import java.util.List;

public class ZAveSettingsManager extends ContentViewerSettingsManager {

    /**
     * Returned both as the content viewer and as the host Activity.
     */
    private final ZAveViewer viewer;

    public ZAveSettingsManager(ZAveViewer viewer) {
        super();
        this.viewer = viewer;
    }

    @Override
    protected AbstractContentViewer getContentViewer() {
        return viewer;
    }

    @Override
    public Activity getHostActivity() {
        return viewer;
    }

    @Override
    public void addComponents(Context context, SettingController controller, List<AnchoredSettingComponent> anchoredSettingComponents) {

        // Anonymous subclass that only replaces the panel title with the generic settings string.
        final AdvancedSettingComponent advancedSettingsComponent = new AdvancedSettingComponent(context, controller, R.id.setting_main_tools_button, false, getContentViewer()) {
            @Override
            public int getTitleID() {
                return R.string.settings;
            }
        };
        advancedSettingsComponent.setAnchorToggle(true);
        anchoredSettingComponents.add(advancedSettingsComponent);

        // Components are added in a fixed order: settings, then brightness, then history.
        if (UIFactory.shouldShowBrightnessSettings()) {
            anchoredSettingComponents.add(new BrightnessSettingComponent(context, controller, R.id.setting_main_brightness_button, true).setAnchorToggle(true));
        }

        // Uses the same smallest-width test as ZAveSettingView.isTablet, so the history button
        // exists only where that view treats the device as a tablet.
        if (DeviceFactory.INSTANCE.isSmallestWidth600dp(context)) {
            anchoredSettingComponents.add(new HistoricalBackSettingComponent(context, controller, R.id.setting_main_history_button, viewer));
        }
    }

    /**
     * Any of the three excluded ids gives false without consulting the parent class. All other ids
     * take the parent's answer.
     */
    @Override
    public boolean canShowSetting(int settingAnchorId, int settingId) {
        // hide any settings not meaningful to zave
        return (settingId != R.id.setting_auto_page_turn) &&
               (settingId != R.id.setting_adv_orientation_lock) &&
               (settingId != R.id.setting_adv_page_transition) && super.canShowSetting(settingAnchorId, settingId);
    }

    /**
     * The parent class records the level first; then UIFactory applies brightness to the viewer
     * activity.
     */
    @Override
    public void setBrightnessLevel(int brightnessLevel) {
        super.setBrightnessLevel(brightnessLevel);
        UIFactory.setScreenBrightness(viewer);
    }
}
