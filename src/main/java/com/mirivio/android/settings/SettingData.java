/*
 * Holds one snapshot of the reader and library settings as public fields and compares two
 * snapshots. copyFrom overwrites every field from another instance, and equals checks the same
 * full set. needsChapterReload looks only at the fields that change how text is laid out, and
 * counts the landscape layout only while the device is in landscape. The class is Serializable, so
 * a snapshot can be written out and read back.
 */
package com.mirivio.android.settings;

import com.mirivio.android.reading.EpubAppearance;
import com.mirivio.android.reading.FontFamily;
import com.mirivio.android.reading.OrientationType;
import com.mirivio.android.reading.epub3.transitions.PageTransitionType;
import com.mirivio.android.util.DeviceUtil;

import java.io.Serializable;

public class SettingData implements Serializable {

    /**
     * Fixed so that Java serialization still accepts stored snapshots after the class is
     * recompiled. Renaming or retyping fields still changes what can be read back.
     */
    private static final long serialVersionUID = -252108107906636312L;
    public int landscapeLayout;
    public OrientationType orientationType;
    public PageTransitionType pageTransition;
    public boolean autoPageTurn;
    public boolean pageWithVolumeKeys;
    public boolean bubbleDetectionEnabled;
    public int fontSize;
    public FontFamily fontFamily;
    public int brightnessLevel;
    public EpubAppearance appearance;
    public boolean showBTB;
    public boolean shouldDisplayComments;
    public int libraryLayout;
    public int libraryShelfStyle;
    public boolean sendRecommendationNotification;
    public boolean useKoboStyling;
    public boolean suppressNotificationsInRx;

    /**
     * Makes a shallow copy: object-typed fields end up pointing at the same instances as
     * otherData. A null argument is ignored and leaves every field as it was.
     */
    public void copyFrom(SettingData otherData) {
        if (otherData != null) {
            landscapeLayout = otherData.landscapeLayout;
            orientationType = otherData.orientationType;
            pageTransition = otherData.pageTransition;
            autoPageTurn = otherData.autoPageTurn;
            pageWithVolumeKeys = otherData.pageWithVolumeKeys;
            fontSize = otherData.fontSize;
            fontFamily = otherData.fontFamily;
            brightnessLevel = otherData.brightnessLevel;
            appearance = otherData.appearance;
            showBTB = otherData.showBTB;
            shouldDisplayComments = otherData.shouldDisplayComments;
            libraryLayout = otherData.libraryLayout;
            libraryShelfStyle = otherData.libraryShelfStyle;
            sendRecommendationNotification = otherData.sendRecommendationNotification;
            useKoboStyling = otherData.useKoboStyling;
            suppressNotificationsInRx = otherData.suppressNotificationsInRx;
            bubbleDetectionEnabled = otherData.bubbleDetectionEnabled;
        }
    }

    /**
     * otherData must be non-null, because its fields are read straight away. Example: when only
     * brightnessLevel or showBTB differ, the result is false. When landscapeLayout differs, the
     * result is true only if DeviceUtil.isLandscape() is true at the moment of the call.
     */
    public boolean needsChapterReload(SettingData otherData) {
        return fontSize != otherData.fontSize // Font size changed
               || fontFamily != otherData.fontFamily // Font family changed
               || appearance != otherData.appearance // Appearance changed
               || ((landscapeLayout != otherData.landscapeLayout) && DeviceUtil.isLandscape()) // landscape layout changed AND we're in landscape mode
               || useKoboStyling != otherData.useKoboStyling; // useKoboStyling changed
    }

    /**
     * Compares all seventeen fields with ==, so the object-typed fields match only when they are
     * the same instance. Any non-SettingData argument, including null, gives false.
     */
    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof SettingData) {
            SettingData otherData = (SettingData) other;
            result = (landscapeLayout == otherData.landscapeLayout && orientationType == otherData.orientationType && pageTransition == otherData.pageTransition
                      && autoPageTurn == otherData.autoPageTurn && pageWithVolumeKeys == otherData.pageWithVolumeKeys
                      && bubbleDetectionEnabled == otherData.bubbleDetectionEnabled
                      && fontSize == otherData.fontSize && fontFamily == otherData.fontFamily && brightnessLevel == otherData.brightnessLevel && appearance == otherData.appearance && showBTB == otherData.showBTB && shouldDisplayComments == otherData.shouldDisplayComments && libraryLayout == otherData.libraryLayout && libraryShelfStyle == otherData.libraryShelfStyle && sendRecommendationNotification == otherData.sendRecommendationNotification && suppressNotificationsInRx == otherData.suppressNotificationsInRx && useKoboStyling == otherData.useKoboStyling);
        }
        return result;
    }

}
