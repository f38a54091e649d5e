/*
 * Shows a brightness panel with a checkbox that hands brightness back to the system and a slider
 * that sets a custom level, both backed by the SettingsManager. onViewCreated wires the two
 * controls, and updateBrightnessControls rebuilds their state from the stored level there and
 * again on every onShow. Slider progress is stored relative to the manager's minimum, so it is
 * shifted by that minimum on the way in and out. The live preview sets the window's
 * screenBrightness to the level divided by the manager's maximum. When auto brightness is on, both
 * controls are hidden and only the explanation text is shown.
 */
package com.mirivio.android.settings;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;
import com.mirivio.android.views.AbstractSeekbar;
import com.mirivio.android.views.CustomSeekbar;

/**
 * A generic brightness control component.
 * Has a checkbox to enable/disable using system brightness, and a slider to adjust.
 */
public class BrightnessSettingComponent extends TextPreviewSettingComponent {
    private boolean isMagazine = false;
    
    protected CheckboxSettingView systemBrightness;
    protected SliderSettingView brightnessSlider;
    private CustomSeekbar brightnessSeekBar;
    private TextView systemBrightnessExplanation;

    public BrightnessSettingComponent(Context context, SettingController controller, int anchorID, boolean isMagazine){
        super(context, controller, anchorID, R.drawable.reading_setting_bar_brightness, R.drawable.settings_menu_level_list_brightness);
        this.isMagazine = isMagazine;
    }
    
    /**
     * Convenience form that passes false for isMagazine.
     */
    public BrightnessSettingComponent(Context context, SettingController controller, int anchorID) {
        this(context, controller, anchorID, false);
    }
    
    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);

        systemBrightness = (CheckboxSettingView)prepareOption(R.id.setting_brightness_use_system_brightness);
        brightnessSlider = (SliderSettingView) prepareOption(R.id.setting_brightness_slider);
        brightnessSeekBar = brightnessSlider.getSeekBar();
        systemBrightnessExplanation = (TextView) view.findViewById(R.id.setting_brightness_explanation_text);

        // The selected state is flipped first because setBrightnessSliderVisibility and
        // setUseSystemBrightness both act on the new state.
        systemBrightness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                setBrightnessSliderVisibility();
                setUseSystemBrightness(v.isSelected());
            }
        });
        
        // Only onProgressChanged does anything, and it ignores fromTouch, so any progress change
        // reported here is stored as the chosen level.
        brightnessSeekBar.setOnAbstractSeekbarChangeListener(new AbstractSeekbar.OnAbstractSeekbarChangeListener() {
            @Override
            public void onThumbMoved(AbstractSeekbar seekbar, double progress) {
            }
            @Override
            public void onStopTrackingTouch(AbstractSeekbar seekbar) {
            }
            @Override
            public void onStartTrackingTouch(AbstractSeekbar seekbar) {
            }
            @Override
            public void onProgressChanged(AbstractSeekbar seekbar, int progress, boolean fromTouch) {
                setBrightnessFromProgress(progress);
            }
        });

        // Syncs the new controls with the stored settings once all views are found.
        updateBrightnessControls();
    }

    /**
     * Rebuilds the panel from SettingsManager. Under auto brightness it only swaps which views are
     * visible and returns before touching the checkbox or slider. Otherwise it restores the
     * checkbox state, the title, the slider visibility, the range and the position, in that order.
     */
    protected void updateBrightnessControls() {
        SettingsManager mgr = getSettingsManager();
        boolean autoBrightness = mgr.isAutoBrightness();
        Helper.setViewVisibility(systemBrightness, autoBrightness ? View.GONE : View.VISIBLE);
        Helper.setViewVisibility(brightnessSlider, autoBrightness ? View.GONE : View.VISIBLE);
        Helper.setViewVisibility(systemBrightnessExplanation, autoBrightness ? View.VISIBLE : View.GONE);
        if (autoBrightness) {
            return;
        }

        // A stored level equal to getSystemBrightnessLevel marks "use system brightness". In that
        // case the slider is placed at the current system screen brightness rather than at the
        // marker value.
        int brightness = mgr.getBrightnessLevel();
        boolean isSystemBrightness = brightness == mgr.getSystemBrightnessLevel();
        if(isSystemBrightness) {
            brightness = Helper.getSystemScreenBrightness();
        }
        // The checkbox title switches to the reading-mode wording while the reading mode
        // preference is on.
        systemBrightness.setTitle(SettingsProvider.BooleanPrefs.SETTINGS_READING_MODE_STATUS.get() ?
                R.string.reading_mode_brightness:R.string.system_brightness);
        systemBrightness.setSelected(isSystemBrightness);
        setBrightnessSliderVisibility();
        // The seekbar runs from 0 to the width of the range. For example, min 10 and max 255 give
        // a max progress of 245.
        brightnessSeekBar.setMax(mgr.getBrightnessLevelMax() - mgr.getBrightnessLevelMin());
        updateSliderProgress(brightness);
    }

    /**
     * Reads the checkbox's current selected state, so callers must change that state before
     * calling this.
     */
    protected void setBrightnessSliderVisibility() {
        brightnessSlider.setVisibility(systemBrightness.isSelected()?View.GONE : View.VISIBLE);
    }

    @Override
    public int getLayoutID() {
        return R.layout.setting_brightness;
    }

    @Override
    public int getTitleID() {
        return R.string.brightness_title;
    }

    /**
     * Turning system brightness on stores the marker level and removes the window override.
     * Turning it off seeds the custom level with the current system brightness, moves the slider
     * there and previews it, so the screen starts from the same brightness.
     */
    private void setUseSystemBrightness(boolean useSystem) {
        brightnessSlider.setEnabled(!useSystem);
        SettingsManager mgr = getSettingsManager();
        if (useSystem) {
            SettingController controller = getController();
            Window window = controller.getWindow();
            mgr.setBrightnessLevel(mgr.getSystemBrightnessLevel());
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                // With no override the window follows the system brightness again.
                params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                window.setAttributes(params);
            }
        } else {
            int brightness = Helper.getSystemScreenBrightness();
            mgr.setBrightnessLevel(brightness);
            updateSliderProgress(brightness);
            updateScreenBrightness(brightness);
        }
    }

    /**
     * Converts slider progress back to an absolute level. For example, min 10 and progress 50 give
     * level 60. Changes are ignored while the system checkbox is selected, so the stored marker
     * level is not overwritten.
     */
    private void setBrightnessFromProgress(int progress) {
        progress += getSettingsManager().getBrightnessLevelMin();
        if (!systemBrightness.isSelected()) {
            getSettingsManager().setBrightnessLevel(progress);
            updateScreenBrightness(progress);
        }
    }

    /**
     * Worked example: with min 10, level 60 gives progress 50, and level 5 gives max(0, -5) = 0.
     */
    private void updateSliderProgress(int brightness) {
        // Clip brightness to the valid minimum
        brightness = Math.max(0, brightness - getSettingsManager().getBrightnessLevelMin());
        
        brightnessSlider.getSeekBar().setProgress(brightness);
    }

    /**
     * The level is previewed on the window only when a controller exists and
     * showBrightnessFeedback is true. In every other case nothing on the window changes.
     */
    private void updateScreenBrightness(int brightness) {
        SettingController controller = getController();
        if (controller != null && getSettingsManager().showBrightnessFeedback()) {
            Window window = controller.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.screenBrightness = calculateBrightnessPercent(brightness);
                window.setAttributes(params);
            }
        }
    }

    /**
     * Divides by the maximum, not by the range, so the minimum is not subtracted. For example,
     * level 128 with max 255 gives about 0.50.
     */
    private float calculateBrightnessPercent(int brightnessLevel) {
        return ((float)brightnessLevel) / ((float)getSettingsManager().getBrightnessLevelMax());
    }

    /**
     * Re-reads the settings each time the panel is shown, then logs the menu-open and page-view
     * analytics events.
     */
    @Override
    public void onShow(SettingComponent prev) {
        super.onShow(prev);
        updateBrightnessControls();
        Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.OPEN_READING_SETTING_MENU_APPEARANCE);
        Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.READING_SETTINGS);
    }
}
