/*
 * Reads and writes the reader's screen brightness, which is kept in a settings preference, and
 * asks UIFactory to apply it to the activity. Values written through setBrightness or
 * changeBrightness are clamped to 30..255. A stored -1 means the system brightness is in use, and
 * canChangeBrightness refuses manual changes in that case or when automatic system brightness is
 * on.
 */
package com.mirivio.android.reading.epub3;

import android.app.Activity;

import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.util.Helper;

public class BrightnessManager {

    private Activity activity;

    public BrightnessManager(Activity activity) {
        this.activity = activity;
    }

    public int getCurrentBrightness() {
        return SettingsProvider.IntPrefs.SETTINGS_BRIGHTNESS_LEVEL.get();
    }

    public int getMaxBrightness(){
        return 255;
    }

    public int getMinBrightness(){
        return 30;
    }

    /**
     * The delta is added to the stored value; if that value is -1, a delta of +10 gives 9, which
     * is clamped up to 30.
     */
    public void changeBrightness(int delta){
        setBrightness(getCurrentBrightness()+delta);
    }

    /**
     * The clamped value is stored before it is applied, so 300 is saved as 255 and 10 as 30.
     */
    public void setBrightness(int brightness){
        SettingsProvider.IntPrefs.SETTINGS_BRIGHTNESS_LEVEL.put(clipBrightness(brightness));
        UIFactory.setScreenBrightness(activity);
    }

    private int clipBrightness(int brightness) {
        return Math.min(getMaxBrightness(), Math.max(getMinBrightness(), brightness));
    }

    public boolean isAutoBrightness() {
        return UIFactory.shouldCheckForAutomaticSystemScreenBrightnessMode() && Helper.isSystemScreenBrightnessModeAutomatic();
    }

    public boolean isSystemBrightness() {
        return getCurrentBrightness() == -1;
    }

    public boolean canChangeBrightness(){
        return !(isAutoBrightness() || isSystemBrightness());
    }

}
