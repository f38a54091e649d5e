/*
 * Settings manager for the fixed-layout EPUB viewer. It adds a brightness anchor when UIFactory
 * allows one, always adds a tools anchor, and hides the page-transition and auto-page-turn fields.
 * Brightness and orientation changes first go through the superclass and are then pushed to the
 * viewer, which also serves as the host activity.
 */
package com.mirivio.android.settings;

import android.app.Activity;
import android.content.Context;

import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.reading.AbstractEPubViewer;
import com.mirivio.android.reading.OrientationType;
import com.mirivio.android.tw.R;

import java.util.List;

public class FLEPubSettingsManager extends ContentViewerSettingsManager {
    private final AbstractEPubViewer viewer;

    public FLEPubSettingsManager(AbstractEPubViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    protected AbstractEPubViewer getContentViewer() {
        return viewer;
    }

    /**
     * Brightness, when shown, is added before the tools component, and a subclass that calls this
     * first appends its own anchors after both.
     */
    @Override public void addComponents(Context ctx, SettingController controller, List<AnchoredSettingComponent> anchoredSettingComponents) {
        if (UIFactory.shouldShowBrightnessSettings()) {
            anchoredSettingComponents.add(new BrightnessSettingComponent(ctx, controller, R.id.setting_main_brightness_button).setAnchorToggle(true));
        }
        anchoredSettingComponents.add(new AdvancedSettingComponent(ctx, controller, R.id.setting_main_tools_button, false, getContentViewer()).setAnchorToggle(true));
    }

    @Override
    public boolean canShowSetting(int anchorID, int fieldID) {
        // These two fields are hidden for every anchor, and any other field falls back to the
        // superclass rule.
        if (fieldID == R.id.setting_adv_page_transition || fieldID == R.id.setting_auto_page_turn) return false;
        return super.canShowSetting(anchorID, fieldID);
    }

    @Override
    public void setBrightnessLevel(int level) {
        super.setBrightnessLevel(level);
        // The level is applied to the viewer only after the superclass has handled it.
        UIFactory.setScreenBrightness(viewer);
    }

    @Override
    public Activity getHostActivity() {
       return viewer;
    }

    @Override
    public void setOrientationType(OrientationType orientationType) {
        super.setOrientationType(orientationType);
        viewer.onOrientationSettingChange();
    }
}
