/*
 * Decides which reading-setting entries are shown for a content viewer and makes each setter
 * persist its value right after setting it. Visibility is filtered first by platform, then by what
 * the viewer from the abstract getContentViewer allows, and anything else is shown. Each
 * overridden setter calls the superclass setter first so that the matching save call writes the
 * new value. The font category comes from the viewer when one exists.
 */
package com.mirivio.android.settings;

import com.mirivio.android.Application;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.reading.EpubAppearance;
import com.mirivio.android.reading.FontFamily;
import com.mirivio.android.reading.OrientationType;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.epub3.transitions.PageTransitionType;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.FontCategory;

public abstract class ContentViewerSettingsManager extends AbstractSettingsManager {

    /**
     * Returns true if the passed in option is to be visible.
     */
    @Override
    public boolean canShowSetting(int groupFieldID, int itemFieldID) {
        //Check if the button generally is to be shown.
        if (Application.IS_BLACKBERRY) {
            // On BlackBerry these entries are hidden, the orientation lock only on a Q10 device;
            // because this returns before the checks below, volume-key paging stays hidden there
            // even when the viewer allows it.
            if ((itemFieldID == R.id.setting_adv_orientation_lock && DeviceFactory.INSTANCE.isDeviceQ10())
                    || itemFieldID == R.id.setting_adv_page_transition
                    || itemFieldID == R.id.setting_page_with_volume_keys
                    || itemFieldID == R.id.setting_reading_options_suppress_notifications_in_rx
                    || itemFieldID == R.id.navigation_settings) {
                return false;
            }
        }

        //Some setting items may only appear when the content viewer allows them.
        if (itemFieldID == R.id.setting_page_with_volume_keys) {
            // These two entries follow the viewer's capability flags, so their visibility can
            // differ from one viewer to another.
            return getContentViewer().allowVolumeKeyPaging();
        }
        
        if (itemFieldID == R.id.setting_reading_options_allow_bubble_detection) {
            return getContentViewer().allowBubbleDetection();
        }

        //Default is that we can show it.
        return true;
    }
    
    @Override
    public void setSuppressNotificationsInRx(boolean newValue) {
        // Set first, then save, so the saved value is the new one; every setter below follows this
        // order.
        super.setSuppressNotificationsInRx(newValue);
        saveSuppressNotificationsInRx();
    }

    @Override
    public void setOrientationType(OrientationType type) {
        super.setOrientationType(type);
        saveOrientationType();
    }

    @Override
    public void setPageTransition(PageTransitionType transition) {
        super.setPageTransition(transition);
        savePageTransition();
    }

    @Override
    public void setBrightnessLevel(int value) {
        super.setBrightnessLevel(value);
        saveBrightnessLevel();
    }

    @Override
    public void setAppearanceMode(EpubAppearance value) {
        super.setAppearanceMode(value);
        saveAppearance();
    }

    @Override
    public void setFontFamily(FontFamily fontFamily) {
        super.setFontFamily(fontFamily);
        saveFontFamily();
    }

    @Override
    public void setFontSize(int value) {
        super.setFontSize(value);
        saveFontSize();
    }

    @Override
    public void setLandscapeLayout(int value) {
        super.setLandscapeLayout(value);
        saveLandscapeLayout();
    }

    @Override
    public void setUseKoboStyling(boolean value) {
        super.setUseKoboStyling(value);
        saveUseKoboStyling();
    }

    @Override
    public void setPageWithVolumeKeys(boolean pageWithVolumeKeys) {
        super.setPageWithVolumeKeys(pageWithVolumeKeys);
        savePageWithVolumeKeys();
    }

    @Override
    public void setShowBTB(boolean showBTB) {
        super.setShowBTB(showBTB);
        saveShowBTB();
    }

    @Override
    public void setShouldDisplayComments(boolean shouldDisplayComments) {
        super.setShouldDisplayComments(shouldDisplayComments);
        saveShouldDisplayComments();
    }
    
    @Override
    public void setBubbleDetectionEnabled(boolean enableBubbleDetection) {
        super.setBubbleDetectionEnabled(enableBubbleDetection);
        saveBubbleDetectionEnabled();
    }

    @Override
    public FontCategory getFontCategory() {
        AbstractContentViewer<?> contentViewer = getContentViewer();
        // Falls back to the superclass category when there is no viewer.
        return contentViewer != null ? contentViewer.getFontCategory() : super.getFontCategory();
    }

    /**
     * Subclasses supply the viewer that the visibility checks and the font category read from.
     */
    protected abstract AbstractContentViewer<?> getContentViewer();

}
