/*
 * Exposes typed app settings through a lazily created singleton that converts between domain types
 * (enums, font families, sort types, filters) and the raw keys held by SettingsProvider's
 * IntPrefs, StringPrefs, BooleanPrefs and related holders. Enums are stored by name or by an int
 * code and rebuilt on read, so stored strings must still match current enum constants. Server
 * addresses and client IDs are picked from resource arrays using the position of the debug server
 * name. Downloaded-font flags are cached in a set that the constructor loads once from
 * PREFERENCES, and each later change rewrites every flag.
 */
package com.mirivio.android.providers.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.content.SortType;
import com.mirivio.android.content.filters.FilterType;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.dictionary.DictionaryInfo;
import com.mirivio.android.fontdownload.FontDownloadInfo;
import com.mirivio.android.library.LibraryListType;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.enums.ReviewSort;
import com.mirivio.android.providers.settings.SettingsProvider.BooleanPrefs;
import com.mirivio.android.providers.settings.SettingsProvider.IntPrefs;
import com.mirivio.android.providers.settings.SettingsProvider.LongPrefs;
import com.mirivio.android.providers.settings.SettingsProvider.StringMapPrefs;
import com.mirivio.android.providers.settings.SettingsProvider.StringPrefs;
import com.mirivio.android.providers.settings.SettingsProvider.StringSetPrefs;
import com.mirivio.android.reading.EpubAppearance;
import com.mirivio.android.reading.FontFamily;
import com.mirivio.android.reading.ReadingSettings;
import com.mirivio.android.reading.epub3.transitions.PageTransitionType;
import com.mirivio.android.screens.RateAppDialog;
import com.mirivio.android.tasteprofile2014.TasteProfileQuestion;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.FontCategory;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import static com.mirivio.android.Application.APPLICATION_VERSION;
import static com.mirivio.android.Application.IS_BOL_APP;
import static com.mirivio.android.Application.IS_EBOOK_ASIA_APP;
import static com.mirivio.android.Application.IS_JAPAN_APP;
import static com.mirivio.android.Application.IS_ORBILE_APP;
import static com.mirivio.android.providers.settings.SettingsProvider.PREFERENCES;
import static com.mirivio.android.providers.settings.SettingsProvider.reset;

public class SettingsHelper {

    /**
     * Created on the first getInstance call; the constructor reads PREFERENCES, so font flags are
     * loaded at that moment.
     */
    private static SettingsHelper instance;

    /**
     * Captured once when the class initialises, so Application.getContext() must already return a
     * usable context by then.
     */
    public static final Context CONTEXT = Application.getContext();

    /**
     * In-memory mirror of the per-font boolean keys; only ids found in FontDownloadInfo.values()
     * are ever written back by saveDownloadedFonts.
     */
    private Set<String> downloadedFonts = new HashSet<String>();

    /**
     * Synchronized so that concurrent first callers cannot build two instances with separate font
     * caches.
     */
    public static synchronized SettingsHelper getInstance() {
        if ( instance == null ) {
            instance = new SettingsHelper();
        }
        return instance;
    }

    private SettingsHelper() {
        for (FontDownloadInfo fontDownloadInfo : FontDownloadInfo.values()) {
            // A missing key reads as false, so fonts never recorded are treated as not downloaded.
            boolean downloaded = PREFERENCES.getBoolean(getFontDownloadKey(fontDownloadInfo.getId()), false);
            if (downloaded) {
                downloadedFonts.add(fontDownloadInfo.getId());
            }
        }
    }

    /**
     * When resetToFirstTimeUse is false, the first-time-use flag is cleared and the current app
     * version is recorded after the reset, so the user does not restart as a new install.
     */
    public void resetUserPreferences(boolean alsoResetFte, boolean resetToFirstTimeUse) {
        reset(alsoResetFte);
        if (!resetToFirstTimeUse) {
            BooleanPrefs.SETTINGS_FIRST_TIME_USE.put( false );
            StringPrefs.SETTINGS_LAST_VERSION.put(APPLICATION_VERSION);
        }
    }

    public void writeCurrentValuesToSharedPrefFile() {
        SettingsProvider.writeCurrentValuesToSharedPrefFile();
    }

    /**
     * Writes a flag for every known font, true or false, and does not just add new ones, so
     * removed ids become false; apply() persists asynchronously.
     */
    private void saveDownloadedFonts() {
        SharedPreferences.Editor editor = PREFERENCES.edit();
        for (FontDownloadInfo fontDownloadInfo : FontDownloadInfo.values()) {
            editor.putBoolean(getFontDownloadKey(fontDownloadInfo.getId()), downloadedFonts.contains(fontDownloadInfo.getId()));
        }
        editor.apply();
    }

    /**
     * Only the Japanese category has its own size slot; every other category shares the common
     * one.
     */
    public int getFontSize(FontCategory fontCategory) {
        if (fontCategory == FontCategory.JAPANESE) {
            return IntPrefs.SETTINGS_FONT_SIZE_JAPANESE.get();
        } else {
            return IntPrefs.SETTINGS_FONT_SIZE_COMMON.get();
        }
    }

    public void setFontSize(FontCategory fontCategory, int fontSize) {
        if (fontCategory == FontCategory.JAPANESE) {
            IntPrefs.SETTINGS_FONT_SIZE_JAPANESE.put(fontSize);
        } else {
            IntPrefs.SETTINGS_FONT_SIZE_COMMON.put(fontSize);
        }
    }

    /**
     * Enum valueOf throws if the stored name matches no EpubAppearance constant or if it is null.
     */
    public EpubAppearance getAppearance() {
        String appearance = StringPrefs.SETTINGS_APPEARANCE.get();
        return EpubAppearance.valueOf(appearance);
    }

    public void setAppearance(EpubAppearance appearance) {
        StringPrefs.SETTINGS_APPEARANCE.put(appearance.name());
    }

    public boolean isNightModeOn() {
        return getAppearance() == EpubAppearance.NIGHT_MODE;
    }

    public float getBrightnessPercent() {
        // Scales a 0–255 level to a fraction, e.g. 128 / 255 ≈ 0.502.
        return IntPrefs.SETTINGS_BRIGHTNESS_LEVEL.get() / 255f;
    }

    /**
     * Returns the position of the debug server name in the server-type array, or 0 when nothing
     * matches, e.g. names [a, b, c] with "c" selected gives 2.
     */
    public int getSelectedServerNameIndex() {
        int index = 0;
        String[] serverNames = CONTEXT.getResources().getStringArray(R.array.page_settings_server_options_server_types);
        for (int i = 0; i < serverNames.length; i++) {
            if (DebugPrefs.getInstance().getServerName().equals(serverNames[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * The secure address array must run parallel to the server-type array, since both are read
     * with the same index.
     */
    public String getApi5SecureServerAddress() {
        String secureServerAddresses[] = CONTEXT.getResources().getStringArray(R.array.page_settings_api5_server_options_server_addresses_secure);
        String result = secureServerAddresses[getSelectedServerNameIndex()];
        result = addHDServerNumber(result);
        Log.d("SECURE API5 URL", result);
        return result;
    }

    /**
     * Uses the same server index as getApi5SecureServerAddress, so the OneStore array must share
     * that ordering.
     */
    public String getOneStoreApiServerAddress() {
        String serverAddresses[] = CONTEXT.getResources().getStringArray(R.array.page_settings_onestore_server_options_server_addresses);
        String result = serverAddresses[getSelectedServerNameIndex()];
        result = addHDServerNumber(result);
        Log.d("ONESTORE API URL", result);
        return result;
    }

    private String addHDServerNumber(final String serverFormat) {
        return serverFormat;
    }

    /**
     * Client ID array is indexed by the selected server, like the address arrays.
     */
    public String getGoogleSignInClientId() {
        String clientIds[] = CONTEXT.getResources().getStringArray(R.array.page_settings_server_google_signin_client_ids);
        return clientIds[getSelectedServerNameIndex()];
    }

    public FontFamily getFontFamily(FontCategory fontCategory) {
        if (fontCategory == FontCategory.JAPANESE) {
            return FontFamily.fromCSSValue(StringPrefs.SETTINGS_FONT_FAMILY_JAPANESE.get());
        } else {
            return FontFamily.fromCSSValue(StringPrefs.SETTINGS_FONT_FAMILY_COMMON.get());
        }
    }

    /**
     * Persists the CSS value that getFontFamily turns back into a FontFamily through fromCSSValue,
     * then reports the font's setting text to analytics.
     */
    public void setFontFamily(FontCategory fontCategory, FontFamily fontFamily) {
        if (fontCategory == FontCategory.JAPANESE) {
            StringPrefs.SETTINGS_FONT_FAMILY_JAPANESE.put(fontFamily.getFontSpec().getCSSValue());
        } else {
            StringPrefs.SETTINGS_FONT_FAMILY_COMMON.put(fontFamily.getFontSpec().getCSSValue());
        }
        final String font = fontFamily.getSettingText().toString();
        Analytics.trackFontChange(font);
    }

    /**
     * Sort types are stored as int codes through SortType.toInt and rebuilt through
     * SortType.fromInt; each library tab has its own key.
     */
    public SortType getDefaultSortTypePreference() {
        return SortType.fromInt(IntPrefs.SETTINGS_LIBRARY_SORT_TYPE.get());
    }

    public SortType getMagazineSortTypePreference() {
        return SortType.fromInt(IntPrefs.SETTINGS_LIBRARY_MAGAZINE_SORT_TYPE.get());
    }

    public SortType getBooksTabSortType() {
        return SortType.fromInt(IntPrefs.SETTINGS_LIBRARY_BOOKS_TAB_SORT_TYPE.get());
    }

    public SortType getAuthorsTabSortType() {
        return SortType.fromInt(IntPrefs.SETTINGS_LIBRARY_AUTHORS_TAB_SORT_TYPE.get());
    }

    public SortType getSeriesTabSortType() {
        return SortType.fromInt(IntPrefs.SETTINGS_LIBRARY_SERIES_TAB_SORT_TYPE.get());
    }

    public SortType getMagazinesTabSortType() {
        return SortType.fromInt(IntPrefs.SETTINGS_LIBRARY_MAGAZINES_TAB_SORT_TYPE.get());
    }

    public SortType getCustomShelvesSortTypePreference() {
        return SortType.fromInt(IntPrefs.SETTINGS_LIBRARY_CUSTOM_SHELVES_SORT_TYPE.get());
    }

    public void setDefaultSortTypePreference(SortType sortType) {
        IntPrefs.SETTINGS_LIBRARY_SORT_TYPE.put(SortType.toInt(sortType));
    }

    public void setMagazineSortTypePreference(SortType sortType) {
        IntPrefs.SETTINGS_LIBRARY_MAGAZINE_SORT_TYPE.put(SortType.toInt(sortType));
    }

    public void setBooksTabSortTypePreference(SortType sortType) {
        IntPrefs.SETTINGS_LIBRARY_BOOKS_TAB_SORT_TYPE.put(SortType.toInt(sortType));
    }

    public void setAuthorsTabSortTypePreference(SortType sortType) {
        IntPrefs.SETTINGS_LIBRARY_AUTHORS_TAB_SORT_TYPE.put(SortType.toInt(sortType));
    }

    public void setSeriesTabSortTypePreference(SortType sortType) {
        IntPrefs.SETTINGS_LIBRARY_SERIES_TAB_SORT_TYPE.put(SortType.toInt(sortType));
    }

    public void setMagazinesTabSortTypePreference(SortType sortType) {
        IntPrefs.SETTINGS_LIBRARY_MAGAZINES_TAB_SORT_TYPE.put(SortType.toInt(sortType));
    }

    public void setCustomShelvesSortTypePreference(SortType sortType) {
        IntPrefs.SETTINGS_LIBRARY_CUSTOM_SHELVES_SORT_TYPE.put(SortType.toInt(sortType));
    }

    /**
     * A null or empty stored name falls back to FilterType.NONE; a non-empty name that matches no
     * constant makes valueOf throw.
     */
    public FilterType getTabFilterType(LibraryListType tabType) {
        String filterName = StringMapPrefs.SETTINGS_TAB_FILTER_TYPE.get(tabType.name());
        if (TextUtils.isEmpty(filterName)) {
            return FilterType.NONE;
        } else {
            return FilterType.valueOf(filterName);
        }
    }

    /**
     * Filters are kept in one string map keyed by the tab enum's name, so each LibraryListType
     * holds its own filter.
     */
    public void saveTabFilterType(LibraryListType tabType, FilterType filterType) {
        StringMapPrefs.SETTINGS_TAB_FILTER_TYPE.put(tabType.name(), filterType.name());
    }

    /**
     * Builds a snapshot from five separate preference reads; appearance is parsed with valueOf, as
     * in getAppearance.
     */
    public ReadingSettings getReadingSettings() {
        String appearance = StringPrefs.SETTINGS_APPEARANCE.get();
        EpubAppearance epubAppearance = EpubAppearance.valueOf(appearance);
        int orientation = IntPrefs.SETTINGS_ORIENTATION_TYPE.get();
        int landscapeLayout = IntPrefs.SETTINGS_LANDSCAPE_LAYOUT.get();
        boolean turnPagesByVolumeButtons = BooleanPrefs.SETTINGS_TURN_PAGES_BY_VOLUME_BUTTONS.get();
        int brightnessLevel = IntPrefs.SETTINGS_BRIGHTNESS_LEVEL.get();

        return new ReadingSettings(epubAppearance,
                                   orientation,
                                   landscapeLayout,
                                   turnPagesByVolumeButtons,
                                   brightnessLevel
                                   );
    }

    /**
     * A stored sync time of 0 means no library sync has been recorded yet.
     */
    public boolean hasCompletedFirstLibrarySync() {
        return LongPrefs.SETTINGS_LAST_LIBRARY_SYNC_TIME.get() != 0;
    }

    public boolean hasCompletedSuccessfulLibrarySync() {
        return LongPrefs.SETTINGS_LAST_SUCCESSFUL_SYNC_TIME.get() != 0;
    }

    /**
     * Child users always get false, whatever the stored preference.
     */
    public boolean getSendRecommendationNotifications() {
        return !(UserProvider.getInstance().isUserChild()) && BooleanPrefs.SETTINGS_RECOMMENDATIONS_NOTIFICATIONS.get();
    }

    /**
     * Two routes enable quick buy, and both need the user preference on: a build outside the four
     * regional variants with the experiment flag set, or the debug force flag, which skips the
     * region and experiment checks.
     */
    public boolean isQuickBuyEnabled() {
        return (!IS_JAPAN_APP && !IS_BOL_APP && !IS_ORBILE_APP && !IS_EBOOK_ASIA_APP && BooleanPrefs.SETTINGS_QUICK_BUY_ENABLED.get() && BooleanPrefs.SETTINGS_IS_QUICK_BUY_EXPERIMENT_ENABLED.get()) ||
               (DebugPrefs.getInstance().shouldForceQuickBuy() && BooleanPrefs.SETTINGS_QUICK_BUY_ENABLED.get());
    }

    /**
     * Any debug dictionary download URL is cleared before the new id is stored.
     */
    public void setCurrentDictionary(String currentDictionary) {
        DebugPrefs.getInstance().clearCurrentDictionaryDownloadUrl();
        StringPrefs.SETTINGS_CURRENT_DICTIONARY.put(currentDictionary);
    }

    /**
     * On first use, defaults to the dictionary matching the device locale's language code, e.g.
     * "en" goes to DictionaryInfo.getById("en"), then stores it through setCurrentDictionary so
     * later calls read the saved value.
     */
    public String getCurrentDictionary() {
        if (TextUtils.isEmpty(StringPrefs.SETTINGS_CURRENT_DICTIONARY.get())) {
            String id = CONTEXT.getResources().getConfiguration().locale.getLanguage();
            DictionaryInfo dictionaryInfo = DictionaryInfo.getById(id);
            setCurrentDictionary(dictionaryInfo.getId());
        }
        return StringPrefs.SETTINGS_CURRENT_DICTIONARY.get();
    }

    public boolean hasDownloadedFonts(String id) {
        return downloadedFonts.contains(id);
    }

    /**
     * Updates the cache first, then rewrites all font flags.
     */
    public void markFontAsDownloaded(String id) {
        downloadedFonts.add(id);
        saveDownloadedFonts();
    }

    public void markFontAsUndownloaded(String id) {
        downloadedFonts.remove(id);
        saveDownloadedFonts();
    }

    /**
     * e.g. id "abc" gives key "SETTINGS_DOWNLOADED_FONTS_abc".
     */
    private String getFontDownloadKey(String id) {
        return "SETTINGS_DOWNLOADED_FONTS_" + id;
    }

    /**
     * Like getAppearance, throws if the stored name is not a ReviewSort constant.
     */
    public ReviewSort getSortOrderReviewsList() {
        String sort = StringPrefs.SETTINGS_SORT_ORDER_REVIEWS_LIST.get();
        return ReviewSort.valueOf(sort);
    }

    public void setSortOrderReviewsList(ReviewSort sortOrderReviewsList) {
        StringPrefs.SETTINGS_SORT_ORDER_REVIEWS_LIST.put(sortOrderReviewsList.name());
    }

    /**
     * Goes through PageTransitionType.safeValueOf, not plain enum valueOf.
     */
    public PageTransitionType getPageTransition() {
        return PageTransitionType.safeValueOf(StringPrefs.SETTINGS_PAGE_TRANSITION.get());
    }

    public void setPageTransition(PageTransitionType pageTransition) {
        StringPrefs.SETTINGS_PAGE_TRANSITION.put(pageTransition.name());
    }

    public void setRatingDialogStatus(RateAppDialog.RatingDialogStatus ratingDialogStatus) {
        IntPrefs.SETTINGS_RATING_STATUS.put(ratingDialogStatus.toInt());
    }

    /**
     * Refills the remaining set with the key set of every question in
     * TasteProfileQuestion.valuesMap().
     */
    public void resetTasteProfileQuestions() {
        StringSetPrefs.SETTINGS_REMAINING_TASTE_PROFILE_QUESTIONS.put(TasteProfileQuestion.valuesMap().keySet());
    }

    /**
     * Read-modify-write of the whole set; removing a name that is absent leaves the set unchanged,
     * and the set is still written back.
     */
    public void removeFromRemainingTasteProfileQuestions(String questionName) {
        Set<String> remainingQuestions = StringSetPrefs.SETTINGS_REMAINING_TASTE_PROFILE_QUESTIONS.get();
        remainingQuestions.remove(questionName);
        StringSetPrefs.SETTINGS_REMAINING_TASTE_PROFILE_QUESTIONS.put(remainingQuestions);
    }

    /**
     * Turns the stored names back into question objects through TasteProfileQuestion.getValues.
     */
    public LinkedHashMap<String, TasteProfileQuestion> getRemainingTasteProfileQuestions() {
        return TasteProfileQuestion.getValues(StringSetPrefs.SETTINGS_REMAINING_TASTE_PROFILE_QUESTIONS.get());
    }

    /**
     * Adds to the running total, e.g. 120 stored plus 30 gives 150; the Long is unboxed for the
     * addition.
     */
    public void incrementDailyReadingTime(long timeInSeconds) {
        Long totalTime = LongPrefs.SETTINGS_SECONDS_SPENT_READING.get();
        totalTime += timeInSeconds;
        LongPrefs.SETTINGS_SECONDS_SPENT_READING.put(totalTime);
    }

    public void resetTotalDailyReadingTime() {
        LongPrefs.SETTINGS_SECONDS_SPENT_READING.put(0L);
    }

    public void enableDailyReadingReward() {
        BooleanPrefs.SETTINGS_CHECK_DAILY_READING_REWARD.put(true);
    }

    public void disableFinishBookReward() {
        BooleanPrefs.SETTINGS_CHECK_CLOSE_BOOK_REWARD.put(false);
    }

    /**
     * Resets six reward preferences to their defaults, sets the reading-seconds counter to 0,
     * turns the daily-reading check on and turns the finish-book check off.
     */
    public void resetAllRakutenRewardsPreferences() {
        BooleanPrefs.SETTINGS_NEEDS_FTE_FOR_RAKUTEN_REWARD.reset();
        BooleanPrefs.SETTINGS_ENABLE_RAKUTEN_REWARDS.reset();
        BooleanPrefs.SETTINGS_ENABLE_RAKUTEN_REWARD_NOTIFICATIONS.reset();
        BooleanPrefs.SETTINGS_IS_LOGGED_INTO_REWARDS.reset();
        StringPrefs.SETTINGS_REWARD_FINISHED_BOOK_ID.reset();
        IntPrefs.SETTINGS_NUM_PURCHASED_BOOKS_TO_REWARD.reset();
        resetTotalDailyReadingTime();
        enableDailyReadingReward();
        disableFinishBookReward();
    }
}
