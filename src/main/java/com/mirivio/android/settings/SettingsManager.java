/*
 * Defines the contract the settings UI uses to read and change reader settings, and to load and
 * store them. Each setting has a getter and a setter, and many also have a list of allowed options
 * or min and max bounds. Setting components in this package call these methods; for example, the
 * text preview component reads the font category, size and appearance mode from here.
 */
package com.mirivio.android.settings;

import android.content.Context;

import com.mirivio.android.reading.EpubAppearance;
import com.mirivio.android.reading.FontFamily;
import com.mirivio.android.reading.LandscapeLayout;
import com.mirivio.android.reading.OrientationType;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.epub3.transitions.PageTransitionType;
import com.mirivio.android.util.FontCategory;

import java.util.List;

public interface SettingsManager {

    void addComponents(Context context, SettingController controller, List<AnchoredSettingComponent> anchoredSettingComponents);

    /**
     * Pairs with store(): load reads settings in and store writes them out.
     */
    void load();

    void store();

    /**
     * TextPreviewSettingComponent sets this to true in onShow, but only when it has a preview
     * view. It sets it back to false in every onClose.
     */
    boolean isPreviewActive();

    void setPreviewActive(boolean previewActive);

    int getFontSize();

    int getFontSizeMax();

    void setFontSize(int fontSize);

    /**
     * The preview passes this category to SettingsHelper to look up the matching font family and
     * size.
     */
    FontCategory getFontCategory();

    FontFamily getFontFamily();

    void setFontFamily(FontFamily fontFamily);

    FontFamily[] getFontFamilies();

    void setLandscapeLayout(int landscapeLayout);

    int getLandscapeLayout();

    LandscapeLayout[] getLandscapeLayoutOptions();

    void setOrientationType(OrientationType orientationType);

    OrientationType getOrientationType();

    OrientationType[] getOrientationTypeOptions();

    void setPageTransition(PageTransitionType pageTransition);

    PageTransitionType getPageTransition();

    PageTransitionType[] getPageTransitionOptions();

    void setAutoPageTurn(boolean autoPageTurn);

    boolean isAutoPageTurn();

    void setPageWithVolumeKeys(boolean pageWithVolumeKeys);

    boolean getPageWithVolumeKeys();

    void setBubbleDetectionEnabled(boolean enabled);

    boolean isBubbleDetectionEnabled();

    int getBrightnessLevel();

    int getBrightnessLevelMin();

    int getBrightnessLevelMax();

    /**
     * ZAveSettingsManager also pushes the new level to the viewer's screen after storing it.
     */
    void setBrightnessLevel(int brightnessLevel);

    boolean isAutoBrightness();

    int getSystemBrightnessLevel();

    EpubAppearance getAppearanceMode();

    EpubAppearance[] getAppearanceModes();

    void setAppearanceMode(EpubAppearance mode);

    boolean showBrightnessFeedback();

    void setShowBTB(boolean showBTB);

    boolean getShowBTB();

    boolean shouldDisplayComments();

    void setShouldDisplayComments(boolean displayComments);

    void setUseKoboStyling(boolean useKoboStyling);

    boolean getUseKoboStyling();

    AbstractContentViewer<?> getViewerIfPossible();

    void setSuppressNotificationsInRx(boolean suppressNotificationsInRx);

    boolean suppressNotificationsInRx();

    /**
     * Lets an implementation hide individual settings. settingId is checked together with the
     * anchor it sits under; ZAveSettingsManager narrows this by excluding specific ids.
     */
    boolean canShowSetting(int settingAnchorId, int settingId);
}
