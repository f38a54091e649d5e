/*
 * Persists reader and library preferences through one protected load/save pair per setting, each
 * reading or writing either a SettingsProvider preference key or SettingsHelper. The constructor
 * calls load(), so those load methods, and any subclass overrides of them, run before subclass
 * fields are initialized. Every save method reads its value back through the public getter, which
 * returns the active snapshot, so store() writes the edits rather than the old stored values. Font
 * size and family go through getFontCategory(), which lets a subclass redirect both to another
 * category.
 */
package com.mirivio.android.settings;

import android.app.Activity;

import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.reading.EpubAppearance;
import com.mirivio.android.reading.FontFamily;
import com.mirivio.android.reading.LandscapeLayout;
import com.mirivio.android.reading.OrientationType;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.epub3.transitions.PageTransitionType;
import com.mirivio.android.screens.TabViewType;
import com.mirivio.android.util.FontCategory;
import com.mirivio.android.util.Helper;

/**
 * Keeps two snapshots. stored holds the values last read from or written to preferences, and active holds the
 * values being edited. Getters and setters touch only active, and store() writes only the fields
 * that differ.
 */
public abstract class AbstractSettingsManager implements SettingsManager {

    /**
     * Indexed by libraryLayout: index 0 is GridView and index 1 is ListView, so library layout
     * values must stay in the range 0..1.
     */
    protected static final TabViewType[] tabViewTypes = {TabViewType.GridView, TabViewType.ListView};

    protected final SettingData active, stored;
    /**
     * Kept outside both snapshots, so load() and store() never change or persist it.
     */
    private boolean isPreviewActive;

    public AbstractSettingsManager() {
        active = new SettingData();
        stored = new SettingData();
        load();
    }

    public abstract Activity getHostActivity();

    @Override
    public AbstractContentViewer<?> getViewerIfPossible() {
        // Returns null when the host activity is not a content viewer, so callers must handle that
        // case.
        return getHostActivity() instanceof AbstractContentViewer ? (AbstractContentViewer<?>) getHostActivity() : null;
    }

    /**
     * A field added to SettingData must be loaded here and compared in store(), or it will never
     * be read from or written to preferences.
     */
    protected void loadInto(SettingData settingData) {
        settingData.appearance = loadAppearance();
        settingData.autoPageTurn = loadAutoPageTurn();
        settingData.pageWithVolumeKeys = loadPageWithVolumeKeys();
        settingData.bubbleDetectionEnabled = loadBubbleDetectionEnabled();
        settingData.brightnessLevel = loadBrightnessLevel();
        settingData.fontFamily = loadFontFamily();
        settingData.fontSize = loadFontSize();
        settingData.landscapeLayout = loadLandscapeLayout();
        settingData.orientationType = loadOrientationType();
        settingData.pageTransition = loadPageTransition();
        settingData.showBTB = loadShowBTB();
        settingData.shouldDisplayComments = loadShouldDisplayComments();
        settingData.libraryLayout = loadLibraryLayout();
        settingData.sendRecommendationNotification = loadSendRecommendationNotification();
        settingData.useKoboStyling = loadUseKoboStyling();
        settingData.suppressNotificationsInRx = loadSuppressNotificationsInRx();
    }

    @Override
    public void load() {
        loadInto(stored);
        // Any unsaved edits in active are overwritten by the freshly read values.
        active.copyFrom(stored);
    }

    /**
     * Only changed fields are written; for example, after setFontSize(3) and setShowBTB(true) on a
     * freshly loaded manager, only saveFontSize and saveShowBTB run, assuming both values
     * differed.
     */
    @Override
    public void store() {
        // For object-typed fields, != compares references, so a distinct but equal object still
        // counts as a change. stored is updated at the end, so later calls compare against the
        // values last written.
        if(active.appearance != stored.appearance) {
            saveAppearance();
        }
        if(active.autoPageTurn != stored.autoPageTurn) {
            saveAutoPageTurn();
        }
        if(active.pageWithVolumeKeys != stored.pageWithVolumeKeys) {
            savePageWithVolumeKeys();
        }
        if(active.bubbleDetectionEnabled != stored.bubbleDetectionEnabled) {
            saveBubbleDetectionEnabled();
        }
        if(active.brightnessLevel != stored.brightnessLevel) {
            saveBrightnessLevel();
        }
        if(active.fontFamily != stored.fontFamily) {
            saveFontFamily();
        }
        if(active.fontSize != stored.fontSize) {
            saveFontSize();
        }
        if (active.landscapeLayout != stored.landscapeLayout) {
            saveLandscapeLayout();
        }
        if (active.orientationType != stored.orientationType) {
            saveOrientationType();
            OrientationType type;
            if (getOrientationType() == OrientationType.AUTOMATIC) {
                type = OrientationType.AUTOMATIC;
            } else {
                if (getOrientationType() == OrientationType.LANDSCAPE) {
                    type = OrientationType.LANDSCAPE;
                } else {
                    type = OrientationType.PORTRAIT;
                }
            }
        }
        if (active.pageTransition != stored.pageTransition) {
            savePageTransition();
        }
        if (active.showBTB != stored.showBTB) {
            saveShowBTB();
        }
        if (active.shouldDisplayComments != stored.shouldDisplayComments) {
            saveShouldDisplayComments();
        }
        if (active.suppressNotificationsInRx != stored.suppressNotificationsInRx) {
            saveSuppressNotificationsInRx();
        }
        if (active.libraryLayout != stored.libraryLayout) {
            saveLibraryLayout();
        }
        if (active.sendRecommendationNotification != stored.sendRecommendationNotification) {
            saveSendRecommendationNotification();
        }
        if (active.useKoboStyling != stored.useKoboStyling) {
            saveUseKoboStyling();
        }
        // If a save method throws, this copy is skipped, so the next store() retries every field
        // that still differs, including ones already written.
        stored.copyFrom(active);
    }

    @Override
    public int getLandscapeLayout() {
        // Getters return the active snapshot, so they reflect edits not yet passed to store().
        return active.landscapeLayout;
    }

    @Override
    public OrientationType getOrientationType() {
        return active.orientationType;
    }

    @Override
    public PageTransitionType getPageTransition() {
        return active.pageTransition;
    }

    @Override
    public boolean isAutoPageTurn() {
        return active.autoPageTurn;
    }

    @Override
    public boolean getPageWithVolumeKeys() {
        return active.pageWithVolumeKeys;
    }

    @Override
    public boolean isBubbleDetectionEnabled() {
        return active.bubbleDetectionEnabled;
    }

    @Override
    public int getFontSize() {
        return this.active.fontSize;
    }

    @Override
    public FontFamily getFontFamily() {
        return this.active.fontFamily;
    }

    @Override
    public int getBrightnessLevel() {
        return this.active.brightnessLevel;
    }

    @Override
    public boolean getShowBTB() {
        return this.active.showBTB;
    }

    @Override
    public boolean shouldDisplayComments() {
        return this.active.shouldDisplayComments;
    }

    @Override
    public boolean suppressNotificationsInRx() {
        return this.active.suppressNotificationsInRx;
    }

    @Override
    public boolean getUseKoboStyling() {
        return active.useKoboStyling;
    }

    @Override
    public void setLandscapeLayout(int landscapeLayout) {
        // Setters only change active and do no validation; nothing reaches preferences until
        // store() runs.
        this.active.landscapeLayout = landscapeLayout;
    }


    @Override
    public void setOrientationType(OrientationType orientationType) {
        this.active.orientationType = orientationType;
    }

    @Override
    public void setPageTransition(PageTransitionType pageTransition) {
        this.active.pageTransition = pageTransition;
    }

    @Override
    public void setAutoPageTurn(boolean autoPageTurnOn) {
        this.active.autoPageTurn = autoPageTurnOn;
    }

    @Override
    public void setPageWithVolumeKeys(boolean pageWithVolumeKeys) {
        this.active.pageWithVolumeKeys = pageWithVolumeKeys;
    }

    @Override
    public void setBubbleDetectionEnabled(boolean isEnabled) {
        this.active.bubbleDetectionEnabled = isEnabled;
    }

    @Override
    public void setFontSize(int size) {
        this.active.fontSize = size;
    }

    @Override
    public void setFontFamily(FontFamily fontFamily) {
        this.active.fontFamily = fontFamily;
    }

    @Override
    public void setBrightnessLevel(int brightnessLevel) {
        this.active.brightnessLevel = brightnessLevel;
    }

    @Override
    public void setAppearanceMode(EpubAppearance appearance) {
        this.active.appearance = appearance;
    }

    @Override
    public void setShowBTB(boolean showBTB) {
        this.active.showBTB = showBTB;
    }

    @Override
    public void setShouldDisplayComments(boolean displayComments) {
        this.active.shouldDisplayComments = displayComments;
    }

    @Override
    public void setSuppressNotificationsInRx(boolean suppressNotificationsInRx) {
        this.active.suppressNotificationsInRx = suppressNotificationsInRx;
    }

    @Override
    public LandscapeLayout[] getLandscapeLayoutOptions() {
        // Each call returns a fresh array from values(), so callers may modify it.
        return LandscapeLayout.values();
    }

    @Override
    public void setUseKoboStyling(boolean useKoboStyling) {
        this.active.useKoboStyling = useKoboStyling;
    }

    public int getLibraryLayout() {
        return active.libraryLayout;
    }

    protected int loadLandscapeLayout() {
        // Landscape layout is kept as a raw int preference, with no conversion to or from
        // LandscapeLayout in this class.
        return SettingsProvider.IntPrefs.SETTINGS_LANDSCAPE_LAYOUT.get();
    }

    protected void saveLandscapeLayout() {
        SettingsProvider.IntPrefs.SETTINGS_LANDSCAPE_LAYOUT.put(getLandscapeLayout());
    }

    @Override
    public OrientationType[] getOrientationTypeOptions() {
        return OrientationType.values();
    }

    protected OrientationType loadOrientationType() {
            // The preference holds an int code, which OrientationType.valueOf turns back into the
            // enum.
            int orientationType = SettingsProvider.IntPrefs.SETTINGS_ORIENTATION_TYPE.get();
        return OrientationType.valueOf(orientationType);
    }

    protected void saveOrientationType() {
        // Writes getType(), the same int code that loadOrientationType reads back.
        SettingsProvider.IntPrefs.SETTINGS_ORIENTATION_TYPE.put(getOrientationType().getType());
    }

    @Override
    public PageTransitionType[] getPageTransitionOptions() {
        // Offers only the enabled transition types, copied into a new array.
        return PageTransitionType.enabledValues().toArray(new PageTransitionType[0]);
    }

    protected PageTransitionType loadPageTransition() {
        // Read and written through SettingsHelper rather than through a raw preference key.
        return SettingsHelper.getInstance().getPageTransition();
    }

    protected void savePageTransition() {
        SettingsHelper.getInstance().setPageTransition(getPageTransition());
    }

    protected boolean loadAutoPageTurn() {
        // Each boolean setting follows this pattern: load reads a BooleanPrefs key, and save
        // writes the getter's active value to the same key.
        return SettingsProvider.BooleanPrefs.SETTINGS_ENABLE_AUTO_PAGE_TURN.get();
    }

    protected void saveAutoPageTurn() {
        SettingsProvider.BooleanPrefs.SETTINGS_ENABLE_AUTO_PAGE_TURN.put(isAutoPageTurn());
    }

    protected boolean loadPageWithVolumeKeys() {
        return SettingsProvider.BooleanPrefs.SETTINGS_TURN_PAGES_BY_VOLUME_BUTTONS.get();
    }

    protected void savePageWithVolumeKeys() {
        SettingsProvider.BooleanPrefs.SETTINGS_TURN_PAGES_BY_VOLUME_BUTTONS.put(getPageWithVolumeKeys());
    }

    protected boolean loadBubbleDetectionEnabled() {
        return SettingsProvider.BooleanPrefs.SETTINGS_IS_BUBBLE_DETECTION_ENABLED.get();
    }

    protected void saveBubbleDetectionEnabled() {
        SettingsProvider.BooleanPrefs.SETTINGS_IS_BUBBLE_DETECTION_ENABLED.put(isBubbleDetectionEnabled());
    }

    @Override
    public int getFontSizeMax() {
        // The maximum depends on the font category, so a subclass that changes getFontCategory
        // also changes this bound.
        return DeviceFactory.INSTANCE.fontSizeMaxValue(getFontCategory());
    }

    protected int loadFontSize() {
        SettingsHelper settings = SettingsHelper.getInstance();
        // The preference holds an actual size per category, converted here to an index;
        // active.fontSize is therefore an index, and saveFontSize converts it back with
        // getFontSizeFromIndex.
        return DeviceFactory.INSTANCE.getFontSizeIndex(getFontCategory(), settings.getFontSize(getFontCategory()));
    }

    protected void saveFontSize() {
        SettingsHelper settings = SettingsHelper.getInstance();
        settings.setFontSize(getFontCategory(),
                DeviceFactory.INSTANCE.getFontSizeFromIndex(getFontCategory(), getFontSize()));
    }

    @Override
    public FontCategory getFontCategory() {
        // Used by every font load, save and bound in this class, since all of them pass this
        // category to SettingsHelper or DeviceFactory.
        return FontCategory.DEFAULT;
    }

    @Override
    public FontFamily[] getFontFamilies() {
        return FontFamily.getValueArray();
    }

    protected FontFamily loadFontFamily() {
        SettingsHelper settings = SettingsHelper.getInstance();
        // The family is kept per category, like the font size.
        return settings.getFontFamily(getFontCategory());
    }

    protected void saveFontFamily() {
        SettingsHelper settings = SettingsHelper.getInstance();
        FontFamily family = getFontFamily();
        settings.setFontFamily(getFontCategory(), family);
    }

    @Override
    public boolean showBrightnessFeedback() {
        return true;
    }

    @Override
    public boolean isAutoBrightness() {
        // The system brightness mode is queried only when the factory says to check it; otherwise
        // this returns false.
        return UIFactory.shouldCheckForAutomaticSystemScreenBrightnessMode() &&
                Helper.isSystemScreenBrightnessModeAutomatic();
    }

    @Override
    public int getBrightnessLevelMax() {
        // Together with getBrightnessLevelMin, this gives the range 30 to 255; setBrightnessLevel
        // itself does not clamp to it.
        return 255;
    }

    @Override
    public int getBrightnessLevelMin() {
        return 30;
    }

    protected int loadBrightnessLevel() {
        return SettingsProvider.IntPrefs.SETTINGS_BRIGHTNESS_LEVEL.get();
    }

    protected void saveBrightnessLevel() {
        SettingsProvider.IntPrefs.SETTINGS_BRIGHTNESS_LEVEL.put(getBrightnessLevel());
    }

    @Override
    public int getSystemBrightnessLevel() {
        return -1;
    }

    @Override
    public EpubAppearance[] getAppearanceModes() {
        return EpubAppearance.values();
    }

    @Override
    public EpubAppearance getAppearanceMode() {
        return active.appearance;
    }

    protected EpubAppearance loadAppearance() {
        // Appearance is read and written through SettingsHelper.
        return SettingsHelper.getInstance().getAppearance();
    }

    protected void saveAppearance() {
        SettingsHelper.getInstance().setAppearance(getAppearanceMode());
    }

    protected boolean loadShowBTB() {
        return SettingsProvider.BooleanPrefs.SETTINGS_SHOW_BTB.get();
    }

    protected void saveShowBTB() {
        SettingsProvider.BooleanPrefs.SETTINGS_SHOW_BTB.put(getShowBTB());
    }

    protected boolean loadShouldDisplayComments() {
        return SettingsProvider.BooleanPrefs.SETTINGS_DISPLAY_COMMENTS.get();
    }

    protected void saveShouldDisplayComments() {
        SettingsProvider.BooleanPrefs.SETTINGS_DISPLAY_COMMENTS.put(shouldDisplayComments());
    }

    protected boolean loadSuppressNotificationsInRx() {
        return SettingsProvider.BooleanPrefs.SETTINGS_SUPPRESS_NOTIFICATIONS_IN_RX.get();
    }

    protected void saveSuppressNotificationsInRx() {
        SettingsProvider.BooleanPrefs.SETTINGS_SUPPRESS_NOTIFICATIONS_IN_RX.put(suppressNotificationsInRx());
    }

    protected int loadLibraryLayout() {
        // Maps the stored view type to its position in tabViewTypes: for a stored ListView the
        // loop stops at i = 1 and returns 1, and a value matching neither entry falls back to 0,
        // GridView.
        TabViewType currentTabViewType = TabViewType.fromInt(SettingsProvider.IntPrefs.SETTINGS_VIEW_TYPE.get());

        int currentViewType = 0; // default
        for (int i = 0; i < tabViewTypes.length; i++) {
            if (tabViewTypes[i] == currentTabViewType) {
                currentViewType = i;
                break;
            }
        }
        return currentViewType;
    }

    protected void saveLibraryLayout() {
        int displayType = getLibraryLayout();

        // Stores the enum ordinal of tabViewTypes[libraryLayout]; for example, 1 writes
        // ListView.ordinal(), and a value outside 0..1 throws ArrayIndexOutOfBoundsException.
        SettingsProvider.IntPrefs.SETTINGS_VIEW_TYPE.put(tabViewTypes[displayType].ordinal());
    }

    public boolean getSendRecommendationNotification() {
        return active.sendRecommendationNotification;
    }

    protected void saveSendRecommendationNotification() {
        // Writes the preference key directly, while loadSendRecommendationNotification reads
        // through SettingsHelper.
        SettingsProvider.BooleanPrefs.SETTINGS_RECOMMENDATIONS_NOTIFICATIONS.put(getSendRecommendationNotification());
    }

    protected boolean loadSendRecommendationNotification() {
        return SettingsHelper.getInstance().getSendRecommendationNotifications();
    }

    @Override
    public boolean isPreviewActive() {
        // A plain in-memory flag that is not part of either snapshot.
        return isPreviewActive;
    }

    @Override
    public void setPreviewActive(boolean previewActive) {
        isPreviewActive = previewActive;
    }

    protected void saveUseKoboStyling() {
        // Paired with loadUseKoboStyling on the same boolean key.
        SettingsProvider.BooleanPrefs.SETTINGS_USE_KOBO_STYLE.put(getUseKoboStyling());
    }

    protected boolean loadUseKoboStyling() {
        return SettingsProvider.BooleanPrefs.SETTINGS_USE_KOBO_STYLE.get();
    }
}
