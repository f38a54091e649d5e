/*
 * Tracks a font size as an index into the device's size steps for the viewer's font category. init
 * reads the saved size. changeFontSizeIndex moves relative to that starting index, clamped to 0
 * through getMaxIndex. For example, start 3 with delta -5 gives 0. commit saves the chosen size
 * and reloads the content only when the index differs from the start.
 */
package com.mirivio.android.reading.epub3;

import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.util.FontCategory;

public class FontSizeManager{

    private int previousIndex;
    private int currentIndex;
    private EPub3Viewer viewer;
    private SettingsHelper mSettingsHelper;

    public FontSizeManager(EPub3Viewer viewer){
        this.viewer = viewer;
        mSettingsHelper = SettingsHelper.getInstance();
    }

    public void init(){
        previousIndex = DeviceFactory.INSTANCE.getFontSizeIndex(getFontCategory(), mSettingsHelper.getFontSize(getFontCategory()));
        currentIndex = previousIndex;
    }

    public void changeFontSizeIndex(int delta) {
        int newIndex = previousIndex + delta;
        currentIndex = Math.max(0, Math.min(getMaxIndex(), newIndex));
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void commit(){

        if (previousIndex != currentIndex){
            mSettingsHelper.setFontSize(getFontCategory(), DeviceFactory.INSTANCE.getFontSizeFromIndex(getFontCategory(), currentIndex));
            viewer.reloadCurrentContent();
        }
    }

    private FontCategory getFontCategory(){
        return viewer.getFontCategory();
    }

    public int getMaxIndex() {
        return DeviceFactory.INSTANCE.fontSizeMaxValue(getFontCategory());
    }

}
