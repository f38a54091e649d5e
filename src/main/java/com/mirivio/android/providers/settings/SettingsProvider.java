/*
 * Gives typed, enum-keyed access to the app's persistent settings, one nested enum per value type
 * (boolean, string, int, float, long, string set, string map). Each constant builds its own
 * preference handler in its constructor from a storage key and a default value, and it carries a
 * flag that marks it as an FTE preference. The key is the constant's name, a literal string, or a
 * string resource. The get, put, reset and writeToFile calls on a constant all pass straight to
 * that handler. Defaults are worked out once, when each enum class is first loaded, and several of
 * them depend on device or build checks. The static reset and writeCurrentValuesToSharedPrefFile
 * methods collect every constant of every enum through collectAllPrefs and apply their operation
 * to each one.
 */
package com.mirivio.android.providers.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.mirivio.android.Application;
import com.mirivio.android.content.SortType;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.api.onestore.enums.ReviewSort;
import com.mirivio.android.providers.tags.DefaultTagIds;
import com.mirivio.android.reading.EpubAppearance;
import com.mirivio.android.reading.FontFamily;
import com.mirivio.android.reading.OrientationType;
import com.mirivio.android.reading.epub3.transitions.PageTransitionType;
import com.mirivio.android.screens.TabViewType;
import com.mirivio.android.tasteprofile2014.TasteProfileQuestion;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.FontCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;

public final class SettingsProvider {

    /**
     * Read once when the outer class is initialized. Enum constructors that resolve resource keys
     * go through this field, so the application context must already be available when any
     * settings enum is first touched.
     */
    public static final Context CONTEXT = Application.getContext();
    /**
     * Handle to the app's private preferences file, named by
     * Application.SHARED_PREFERENCES_FILE_NAME and opened when the outer class loads.
     */
    public static final SharedPreferences PREFERENCES = CONTEXT.getSharedPreferences(Application.SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

    /**
     * Boolean settings. A constant with no arguments gets default false, is not FTE, and is stored
     * under its own name.
     */
    public enum BooleanPrefs implements TypedSettingsProvider<Boolean, BooleanPreferenceHandler> {
        SETTINGS_NIGHT_MODE,
        /**
         * Takes the (defaultValue, ftePreference) form, so it reads true until something is
         * stored, and reset also reverts it because it is not FTE.
         */
        SETTINGS_FIRST_TIME_USE(true, false),

        SETTING_BLOCK_TASTE_PROFILE,

        SETTINGS_DATABASE_HAS_VALID_LIBRARY_DATA,

        SETTINGS_SHOW_RESPONSES,

        SETTINGS_SHOW_WEBSTORE_LOGS,

        SETTINGS_TURN_PAGES_BY_VOLUME_BUTTONS,

        /**
         * This default is computed once, when the enum loads. On a phone device it starts true,
         * otherwise false, and it does not follow later changes to the device check.
         */
        SETTINGS_IS_BUBBLE_DETECTION_ENABLED(DeviceUtil.isPhoneDevice(), false),

        SETTINGS_ENABLE_AUTO_PAGE_TURN(true, false),

        SETTINGS_SHOW_BTB(true, false),

        SETTINGS_DISPLAY_COMMENTS(true, false),

        SETTINGS_NEEDS_FTE_FOR_PULSE(true, true),

        /**
         * Both the default and the FTE flag come from the build: for a Japan build it starts true,
         * and reset(false) leaves it alone.
         */
        SETTINGS_NEEDS_FTE_FOR_RAKUTEN_REWARD(Application.IS_JAPAN_APP, true),

        /**
         * Stored under the literal key passed here rather than under the constant's name, so
         * renaming the constant does not move the stored value.
         */
        SETTINGS_NEEDS_FTE_READING_MENU_HELP("SETTINGS_NEEDS_READING_MENU_HELP", true, true),

        SETTINGS_NEEDS_FTE_AUDIO_CONTROL(true, true),

        SETTINGS_NEEDS_FTE_GUIDED_READING(true, true),

        SETTINGS_NEEDS_FTE_FOR_BOOK_SEARCH(true, true),

        SETTINGS_REMIND_SPOILER_ALERT(true, true),

        // Indicates if demo database has been put on the file system once installed and opened
        SETTINGS_COPIED_DEMO_DATABASE,

        // Stored under its former key
        SETTINGS_COPIED_DEMO_DIR("SETTINGS_COPIED_DEMO_FILES"),
        /**
         * The key is resolved from a string resource through CONTEXT.getString when the enum
         * loads. The same resource key is therefore shared with whatever else reads that resource.
         */
        SETTINGS_RECOMMENDATIONS_NOTIFICATIONS(R.string.enable_recommendations_notifications_preference_key, true, false),

        /**
         * The key is taken exactly as this literal is written; changing the literal would leave
         * values saved under the old key unread.
         */
        SETTINGS_NEW_USER_WITHOUT_PURCHASE("SETTINGS_NEW_USER_WITHOUT_PRUCHASE"),

        SETTINGS_USE_KOBO_STYLE,

        SETTINGS_QUICK_BUY_ENABLED(R.string.enable_quick_buy_preference_key, true, false),

        SETTINGS_SUPPRESS_NOTIFICATIONS_IN_RX(R.string.suppress_notifications_preference_key, true, false),

        SETTINGS_ENABLE_PUSH_NOTIFICATIONS(R.string.enable_push_notifications_preference_key, true, false),

        SETTINGS_TASTE_PROFILE_FROM_OOB,

        SETTINGS_TASTE_PROFILE_NEW_USER("SETTINGS_TASTE_PROFILE_NEW_USER"),

        SETTINGS_SHOWN_DICTIONARY_DOWNLOAD_DIALOG(false, true),
        /**
         * The default depends on whether the current device meets the smallest-width-600dp check,
         * which is evaluated once during enum initialization.
         */
        SETTINGS_LIBRARY_SHELF_OPEN(DeviceFactory.INSTANCE.isSmallestWidth600dp(CONTEXT), false),

        SETTINGS_NEEDS_FTE_FOR_SAVE_LOGS_OPTION(true, true),
        SETTINGS_HAS_INIT_FIRST_DOWNLOADS_AS_QUEUED,
        SETTINGS_HAS_SHOWN_ANONYMOUS_FTE,
        SETTINGS_SHOULD_SHOW_TASTE_PROFILE_SEARCH_FTE(true, false),
        SETTINGS_HAS_COMPLETED_TASTE_PROFILE,
        SETTINGS_IS_TASTE_PROFILE_TILE_DISMISSED,
        SETTINGS_NEEDS_FTE_FOR_PICTURE_QUOTE(true, true),
        SETTINGS_CHECK_DAILY_READING_REWARD(true, false),
        SETTINGS_CHECK_CLOSE_BOOK_REWARD(false, false),
        /**
         * Resource-keyed, and enabled by default only in a Japan build; not an FTE preference, so
         * any reset reverts it.
         */
        SETTINGS_ENABLE_RAKUTEN_REWARDS(R.string.settings_enable_rakuten_rewards_key, Application.IS_JAPAN_APP, false),
        SETTINGS_ENABLE_RAKUTEN_REWARD_NOTIFICATIONS(R.string.settings_enable_rakuten_reward_notifications_key, Application.IS_JAPAN_APP, false),
        SETTINGS_IS_LOGGED_INTO_REWARDS(false, false),
        SETTINGS_HAS_SHOWN_ALL_ITEMS_FTE(false, true),
        SETTINGS_HAS_SHOWN_NEW_HOME_FTE(false, true),

        SETTINGS_IS_SIDELOADED_INFO_TRACKED(R.string.page_settings_sideloaded_tracking_key, true, false),
        SETTINGS_READING_MODE_STATUS,
        SETTINGS_BTB_PRELOADED,
        SETTINGS_HAS_BUILT_INITIAL_TILE_TABLE,
        SETTINGS_USE_RAKUEN_STAGING,
        SETTINGS_NEEDS_FTE_FOR_BUBBLE_DETECTION(Application.IS_JAPAN_APP, true),
        SETTINGS_IS_QUICK_BUY_EXPERIMENT_ENABLED(false, false),
        SETTINGS_HAS_SHOWN_FILTER_FTE(false, true),
        /**
         * This is the one constant that static reset always excludes, whatever alsoResetFte is.
         */
        SETTINGS_HAS_PLUS_ONED,
        SETTINGS_HAS_OFFLINE_DURATION_WARNING_SHOWN,
        SETTINGS_HAS_PENDING_PREVIEWS_CONVERSION_DIALOG,
        SETTINGS_HAS_PENDING_EXPIRED_SUBSCRIPTION_DIALOG,
        SETTINGS_HAS_PENDING_DELETION_OF_EXPIRED_SUBSCRIPTION_EPUBS,
        SETTINGS_HAS_DISMISSED_SUBSCRIPTION_FOOTER;

        /**
         * Owns reads, writes and the change stream for this constant; it is created once per
         * constant and never replaced.
         */
        private final BooleanPreferenceHandler preferenceHandler;
        /**
         * When true, the static reset skips this constant unless alsoResetFte is set.
         */
        private final boolean ftePreference;

        BooleanPrefs() {
            // Delegates with default false and not FTE, which in turn uses name() as the key.
            this(false, false);
        }

        /**
         * A key-only form: default false and not FTE, with the value stored under the given key
         * instead of name().
         */
        BooleanPrefs(String key) {
            preferenceHandler = createPreferenceHandler(key, false);
            ftePreference = false;
        }

        BooleanPrefs(Boolean defaultValue, boolean ftePreference) {
            // name() is used as the storage key, so renaming a constant that uses this form
            // changes where its value is stored.
            preferenceHandler = createPreferenceHandler(name(), defaultValue);
            this.ftePreference = ftePreference;
        }

        BooleanPrefs(String key, Boolean defaultValue, boolean ftePreference) {
            preferenceHandler = createPreferenceHandler(key, defaultValue);
            this.ftePreference = ftePreference;
        }

        BooleanPrefs(int keyStringId, Boolean defaultValue, boolean ftePreference) {
            // Resolving the resource here means a bad resource id fails during enum class
            // initialization, taking every constant of this enum with it.
            String key = CONTEXT.getString(keyStringId);
            preferenceHandler = createPreferenceHandler(key, defaultValue);
            this.ftePreference = ftePreference;
        }

        /**
         * A read-then-write of the stored value: a stored false becomes true, and a stored false
         * that has never been written takes the default first. SETTINGS_FIRST_TIME_USE with
         * nothing stored reads true and so becomes false.
         */
        public void flip() {
            put(!this.get());
        }

        @Override
        public BooleanPreferenceHandler createPreferenceHandler(String key, Boolean defaultValue) {
            return new BooleanPreferenceHandler(key, defaultValue);
        }

        @Override
        public Boolean get() {
            return preferenceHandler.get();
        }

        /**
         * Exposes changes of this preference as an RX Observable, optionally starting with the current value.
         */
        public Observable<Boolean> changes(boolean withPreviousOrDefaultValue) {
            if (withPreviousOrDefaultValue) {
                // Subscribers first receive the value read at the moment of this call, followed by
                // whatever the handler's valueChangeSubject emits afterwards.
                return preferenceHandler.valueChangeSubject.startWith(this.get());
            } else {
                // Without the starting value, subscribers see only later emissions of the subject.
                return preferenceHandler.valueChangeSubject;
            }
        }

        @Override
        public void put(Boolean value) {
            preferenceHandler.put(value);
        }

        @Override
        public void writeToFile() {
            preferenceHandler.writeToFile();
        }

        @Override
        public void reset() {
            preferenceHandler.reset();
        }

        @Override
        public boolean isFte() {
            return ftePreference;
        }
    }

    /**
     * String settings. The no-argument form defaults to an empty string, is not FTE and is keyed
     * by name().
     */
    public enum StringPrefs implements TypedSettingsProvider<String, StringPreferenceHandler> {
        /**
         * The default follows SETTINGS_NIGHT_MODE as read when StringPrefs loads: with night mode
         * stored true it is the NIGHT_MODE name, otherwise DAY_MODE. A later change to night mode
         * does not alter this default.
         */
        SETTINGS_APPEARANCE(BooleanPrefs.SETTINGS_NIGHT_MODE.get() ? EpubAppearance.NIGHT_MODE.name() : EpubAppearance.DAY_MODE.name(), false),
        /**
         * The key-only form keeps the value under the literal key with an empty default, separate
         * from SETTINGS_FONT_FAMILY_JAPANESE.
         */
        SETTINGS_FONT_FAMILY_COMMON("SETTINGS_FONT_FAMILY"),
        SETTINGS_FONT_FAMILY_JAPANESE(FontFamily.PUBLISHER_DEFAULT.getFontSpec().getCSSValue(), false),
        SETTINGS_PREVIOUS_USER_ID,

        SETTINGS_LAST_VERSION,

        /**
         * Both shelf and genre start out at the shared "all" tag id until something else is
         * stored.
         */
        SETTINGS_LIBRARY_SHELF(DefaultTagIds.ALL, false),
        SETTINGS_RAKUTEN_GENRE(DefaultTagIds.ALL, false),

        SETTINGS_FACEBOOK_DISPLAY_NAME,
        SETTINGS_FACEBOOK_IMAGE_URL,
        SETTINGS_FACEBOOK_USER_ID,
        SETTINGS_TASTE_PROFILE_COUNTRY,
        SETTINGS_CURRENT_DICTIONARY,
        SETTINGS_CURRENT_KOBO_NEWS_LANGUAGE,
        SETTINGS_SORT_ORDER_REVIEWS_LIST(ReviewSort.MOST_LIKES.name(), false),
        SETTINGS_INSTALL_CAMPAIGN,

        SETTINGS_INSTALL_SOURCE,

        SETTINGS_INSTALL_MEDIUM,

        /**
         * A Japan build defaults to no page transition; any other build defaults to the curl
         * transition, stored as the enum name.
         */
        SETTINGS_PAGE_TRANSITION(Application.IS_JAPAN_APP ? PageTransitionType.NONE.name() : PageTransitionType.CURL.name(), false),
        SETTINGS_REWARD_FINISHED_BOOK_ID,
        SETTINGS_PREVIOUS_SEARCH_TERM,
        SETTINGS_RAKUEN_PROXY,
        SETTINGS_LIBRARY_SYNC_CONTINUATION_TOKEN,
        SETTINGS_AVAILABLE_SUBSCRIPTION_CACHE;

        /**
         * One handler per constant, fixed at construction.
         */
        private final StringPreferenceHandler preferenceHandler;
        private final boolean ftePreference;

        StringPrefs() {
            this("", false);
        }

        StringPrefs(String defaultValue, boolean ftePreference) {
            preferenceHandler = createPreferenceHandler(name(), defaultValue);
            this.ftePreference = ftePreference;
        }

        StringPrefs(String key) {
            // A key-only constant always gets the empty string as its default and is never treated
            // as FTE.
            preferenceHandler = createPreferenceHandler(key, "");
            ftePreference = false;
        }

        @Override
        public StringPreferenceHandler createPreferenceHandler(String key, String defaultValue) {
            return new StringPreferenceHandler(key, defaultValue);
        }

        @Override
        public String get() {
            return preferenceHandler.get();
        }

        @Override
        public void put(String value) {
            preferenceHandler.put(value);
        }

        @Override
        public void writeToFile() {
            preferenceHandler.writeToFile();
        }

        @Override
        public void reset() {
            preferenceHandler.reset();
        }

        @Override
        public boolean isFte() {
            return ftePreference;
        }
    }

    /**
     * Integer settings. The no-argument form defaults to 0 and is not FTE. Defaults taken from
     * DeviceFactory are read once, when the enum loads.
     */
    public enum IntPrefs implements TypedSettingsProvider<Integer, IntPreferenceHandler> {
        /**
         * Stored under the literal key given here with the device's normal default font size. This
         * form always sets the FTE flag to false.
         */
        SETTINGS_FONT_SIZE_COMMON("SETTINGS_FONT_SIZE", DeviceFactory.INSTANCE.getNormalFontSize(FontCategory.DEFAULT)),
        SETTINGS_FONT_SIZE_JAPANESE(DeviceFactory.INSTANCE.getNormalFontSize(FontCategory.JAPANESE), false),
        SETTINGS_ORIENTATION_TYPE(OrientationType.getDefaultOrientationType(), false),
        /**
         * View and sort defaults are held as ints through toInt, so get returns the encoded int
         * rather than the enum; the caller must convert it back.
         */
        SETTINGS_VIEW_TYPE(TabViewType.toInt(TabViewType.GridView), false),
        SETTINGS_LIBRARY_SORT_TYPE(SortType.toInt(SortType.BY_RECENTLY_READ), false),
        SETTINGS_LIBRARY_MAGAZINE_SORT_TYPE(SortType.toInt(SortType.BY_PUBLISHER), false),
        SETTINGS_LIBRARY_BOOKS_TAB_SORT_TYPE(SortType.toInt(SortType.BY_RECENTLY_READ), false),
        /**
         * In a Japan build the authors tab sorts by full author name by default; in any other
         * build it sorts by last name.
         */
        SETTINGS_LIBRARY_AUTHORS_TAB_SORT_TYPE(SortType.toInt(Application.IS_JAPAN_APP ? SortType.BY_AUTHOR_FULL_NAME : SortType.BY_LAST_NAME), false),
        SETTINGS_LIBRARY_SERIES_TAB_SORT_TYPE(SortType.toInt(SortType.BY_SERIES), false),
        SETTINGS_LIBRARY_MAGAZINES_TAB_SORT_TYPE(SortType.toInt(SortType.BY_PUBLISHER), false),
        SETTINGS_LIBRARY_CUSTOM_SHELVES_SORT_TYPE(SortType.toInt(SortType.BY_RECENTLY_READ), false),
        SETTINGS_LANDSCAPE_LAYOUT(DeviceFactory.INSTANCE.getDefaultLandscapeLayoutSelectionIndex(), false),
        SETTINGS_BRIGHTNESS_LEVEL(-1, false),

        STATS_COLLAPSED_VIEWS,
        SETTINGS_NATIVE_STORE_SORT_REQ_CODE,
        /**
         * Stored under the literal key given here with an explicit default of 0, the same value
         * the no-argument form would give.
         */
        SETTINGS_RATING_STATUS("SETTINGS_HAS_RATED", 0),
        SETTINGS_APP_LAUNCH_COUNT_SINCE_RATING,

        SETTINGS_NUM_PURCHASED_BOOKS_TO_REWARD,

        SETTINGS_NUM_TASTE_PROFILE_QUESTIONS_ANSWERED,
        SETTINGS_APP_LAUNCH_COUNT_SINCE_TASTE_PROFILE;

        /**
         * Created in the constructor and kept for the constant's lifetime.
         */
        private final IntPreferenceHandler preferenceHandler;
        private final boolean ftePreference;

        IntPrefs() {
            this(0, false);
        }

        IntPrefs(Integer defaultValue, boolean ftePreference) {
            preferenceHandler = createPreferenceHandler(name(), defaultValue);
            this.ftePreference = ftePreference;
        }

        IntPrefs(String key, Integer defaultValue) {
            preferenceHandler = createPreferenceHandler(key, defaultValue);
            ftePreference = false;
        }

        @Override
        public IntPreferenceHandler createPreferenceHandler(String key, Integer defaultValue) {
            return new IntPreferenceHandler(key, defaultValue);
        }

        @Override
        public Integer get() {
            return preferenceHandler.get();
        }

        @Override
        public void put(Integer value) {
            preferenceHandler.put(value);
        }

        @Override
        public void writeToFile() {
            preferenceHandler.writeToFile();
        }

        @Override
        public void reset() {
            preferenceHandler.reset();
        }

        @Override
        public boolean isFte() {
            return ftePreference;
        }
    }

    /**
     * Declares no constants, so collectAllPrefs adds nothing from it. Its constructors fix how a
     * constant would be keyed if one were added: by name with default 0, or by a resource string.
     */
    public enum FloatPrefs implements TypedSettingsProvider<Float, FloatPreferenceHandler> {
        ;

        private final FloatPreferenceHandler preferenceHandler;

        FloatPrefs() {
            this(0.0F);
        }

        FloatPrefs(Float defaultValue) {
            preferenceHandler = createPreferenceHandler(name(), defaultValue);
        }

        FloatPrefs(int keyStringId, Float defaultValue) {
            String key = CONTEXT.getString(keyStringId);
            preferenceHandler = createPreferenceHandler(key, defaultValue);
        }

        @Override
        public FloatPreferenceHandler createPreferenceHandler(String key, Float defaultValue) {
            return new FloatPreferenceHandler(key, defaultValue);
        }

        @Override
        public Float get() {
            return preferenceHandler.get();
        }

        @Override
        public void put(Float value) {
            preferenceHandler.put(value);
        }

        @Override
        public void writeToFile() {
            preferenceHandler.writeToFile();
        }

        @Override
        public void reset() {
            preferenceHandler.reset();
        }

        @Override
        public boolean isFte() {
            // No FTE flag is kept for floats, so reset never skips a float preference.
            return false;
        }
    }

    /**
     * Long settings, mostly timestamps and durations. The no-argument form defaults to 0 and is
     * not FTE.
     */
    public enum LongPrefs implements TypedSettingsProvider<Long, LongPreferenceHandler> {
        SETTINGS_IMAGES_LAST_REFRESHED,

        // One week
        SETTINGS_IMAGE_REFRESH_INTERVAL(DateUtils.WEEK_IN_MILLIS, false),

        SETTINGS_NON_LIBRARY_ITEMS_LAST_PURGED,

        SETTINGS_LAST_AWARD_SYNC_TIME(-3L, false),
        SETTINGS_LAST_LIBRARY_SYNC_TIME,
        SETTINGS_LAST_SUCCESSFUL_SYNC_TIME,

        SETTINGS_LAST_RAKUTEN_APP_DIALOG_SHOWN_TIME,

        // Half an hour.
        SETTINGS_LIBRARY_SYNC_TIMEOUT(1800000L, false),

        SETTINGS_LAST_ANNOTATIONS_SYNC_TIME,
        SETTINGS_LAST_KOBO_NEWS_SYNC_TIME,
        /**
         * The time and reading counters from here on are FTE, so reset(false) keeps them and only
         * reset(true) clears them.
         */
        SETTINGS_TIME_SPENT_IN_MAIN_NAV(0L, true),

        SETTINGS_SECONDS_SPENT_READING(0L, true),
        SETTINGS_READING_START_TIME(0L, true),
        SETTINGS_CURRENT_READ_CUT_OFF_TIME,

        // Stored under its former key
        SETTINGS_LAST_USER_RATINGS_AND_REVIEWS_SYNC_TIME("SETTINGS_LAST_USER_RATINGS_SYNC_TIME"),

        SETTINGS_TILE_CUTOFF,
        SETTINGS_AVAILABLE_SUBSCRIPTION_CACHE_TIME;

        private final LongPreferenceHandler preferenceHandler;
        private final boolean ftePreference;

        LongPrefs() {
            this(0L, false);
        }

        /**
         * The key-only form always uses 0 as the default and is never FTE.
         */
        LongPrefs(String key) {
            preferenceHandler = createPreferenceHandler(key, 0L);
            ftePreference = false;
        }

        LongPrefs(Long defaultValue, boolean ftePreference) {
            preferenceHandler = createPreferenceHandler(name(), defaultValue);
            this.ftePreference = ftePreference;
        }

        LongPrefs(int keyStringId, Long defaultValue) {
            String key = CONTEXT.getString(keyStringId);
            preferenceHandler = createPreferenceHandler(key, defaultValue);
            ftePreference = false;
        }

        @Override
        public LongPreferenceHandler createPreferenceHandler(String key, Long defaultValue) {
            return new LongPreferenceHandler(key, defaultValue);
        }

        @Override
        public Long get() {
            return preferenceHandler.get();
        }

        @Override
        public void put(Long value) {
            preferenceHandler.put(value);
        }

        @Override
        public void writeToFile() {
            preferenceHandler.writeToFile();
        }

        @Override
        public void reset() {
            preferenceHandler.reset();
        }

        @Override
        public boolean isFte() {
            return ftePreference;
        }
    }

    /**
     * String set settings. The no-argument form defaults to an empty set, and no constant is FTE.
     */
    public enum StringSetPrefs implements TypedSettingsProvider<Set<String>, StringSetPreferenceHandler> {
        /**
         * The default is the key set of every taste-profile question, taken when the enum loads,
         * so before anything is stored all questions count as remaining.
         */
        SETTINGS_REMAINING_TASTE_PROFILE_QUESTIONS(TasteProfileQuestion.valuesMap().keySet()),
        SETTINGS_SUBSCRIPTION_SLIDING_WINDOW_SET;
        private final StringSetPreferenceHandler preferenceHandler;

        StringSetPrefs() {
            // Collections.emptySet() is immutable, so a caller that gets this default and tries to
            // add to it directly will fail; build a new set and put it instead.
            this(Collections.<String>emptySet());
        }

        StringSetPrefs(Set<String> defaultValue) {
            preferenceHandler = createPreferenceHandler(name(), defaultValue);
        }

        StringSetPrefs(int keyStringId, Set<String> defaultValue) {
            String key = CONTEXT.getString(keyStringId);
            preferenceHandler = createPreferenceHandler(key, defaultValue);
        }

        @Override
        public StringSetPreferenceHandler createPreferenceHandler(String key, Set<String> defaultValue) {
            return new StringSetPreferenceHandler(key, defaultValue);
        }

        @Override
        public Set<String> get() {
            return preferenceHandler.get();
        }

        @Override
        public void put(Set<String> value) {
            preferenceHandler.put(value);
        }

        @Override
        public void writeToFile() {
            preferenceHandler.writeToFile();
        }

        @Override
        public void reset() {
            preferenceHandler.reset();
        }

        @Override
        public boolean isFte() {
            return false;
        }
    }

    /**
     * String-to-string map settings, stored as one value per constant. The default is an empty
     * map, and no constant is FTE.
     */
    public enum StringMapPrefs implements TypedSettingsProvider<Map<String, String>, MapPreferenceHandler<String, String>> {
        SETTINGS_TAB_FILTER_TYPE,
        SETTINGS_CATEGORY_LAST_UPDATE_TIME;
        private final MapPreferenceHandler<String, String> preferenceHandler;

        StringMapPrefs() {
            this(Collections.<String, String>emptyMap());
        }

        StringMapPrefs(Map<String, String> defaultValue) {
            preferenceHandler = createPreferenceHandler(name(), defaultValue);
        }

        @Override
        @SuppressWarnings("unchecked")
        public MapPreferenceHandler<String, String> createPreferenceHandler(String key, Map<String, String> defaultValue) {
            return new MapPreferenceHandler<>(key, defaultValue);
        }

        @Override
        public Map<String, String> get() {
            return preferenceHandler.get();
        }

        public String get(String key) {
            // Looks up a single entry in the map returned by the handler; a missing entry gives
            // null, as Map.get does.
            return preferenceHandler.get().get(key);
        }

        @Override
        public void put(Map<String, String> value) {
            preferenceHandler.put(value);
        }

        @Override
        public void writeToFile() {
            preferenceHandler.writeToFile();
        }

        /**
         * Updates one entry by reading the whole map, inserting or replacing the key, and then
         * putting the whole map back through the handler. If the map returned is the immutable
         * empty default, Map.put throws.
         */
        public void put(String key, String value) {
            final Map<String, String> map = preferenceHandler.get();
            map.put(key, value);
            preferenceHandler.put(map);
        }

        @Override
        public void reset() {
            preferenceHandler.reset();
        }

        @Override
        public boolean isFte() {
            return false;
        }
    }

    /**
     * Resets every collected preference except the excluded set. When alsoResetFte is false, any
     * constant whose isFte is true keeps its value. For example, with false
     * SETTINGS_NEEDS_FTE_FOR_PULSE keeps its value while SETTINGS_FIRST_TIME_USE returns to its
     * default of true.
     */
    static void reset(boolean alsoResetFte) {
        final List<TypedSettingsProvider> prefs = collectAllPrefs();
        // The exclusion is applied before the FTE check, so SETTINGS_HAS_PLUS_ONED survives even
        // reset(true).
        final EnumSet<? extends TypedSettingsProvider> PREFS_TO_NOT_RESET = EnumSet.of(BooleanPrefs.SETTINGS_HAS_PLUS_ONED);
        // Removing entries is safe here because collectAllPrefs returns a new list on each call.
        // removeAll matches enum constants by equality.
        prefs.removeAll(PREFS_TO_NOT_RESET);

        for (final TypedSettingsProvider pref : prefs) {
            if (!alsoResetFte && pref.isFte()) {
                continue;
            }

            pref.reset();
        }
    }

    /**
     * Asks every preference of every type to write itself, in the order collectAllPrefs builds,
     * with no exclusions and no FTE filtering.
     */
    static void writeCurrentValuesToSharedPrefFile() {
        final List<TypedSettingsProvider> prefs = collectAllPrefs();

        for (final TypedSettingsProvider pref : prefs) {
            pref.writeToFile();
        }
    }

    // Every settings enum has to be listed here.
    private static List<TypedSettingsProvider> collectAllPrefs() {
        // A fresh mutable list is built on each call, so a caller may filter it without affecting
        // later calls. The order is boolean, int, long, float, string, string set, then map.
        final List<TypedSettingsProvider> prefs = new ArrayList<TypedSettingsProvider>();

        prefs.addAll(EnumSet.allOf(SettingsProvider.BooleanPrefs.class));
        prefs.addAll(EnumSet.allOf(SettingsProvider.IntPrefs.class));
        prefs.addAll(EnumSet.allOf(SettingsProvider.LongPrefs.class));
        prefs.addAll(EnumSet.allOf(SettingsProvider.FloatPrefs.class));
        prefs.addAll(EnumSet.allOf(SettingsProvider.StringPrefs.class));
        prefs.addAll(EnumSet.allOf(SettingsProvider.StringSetPrefs.class));
        prefs.addAll(EnumSet.allOf(SettingsProvider.StringMapPrefs.class));

        return prefs;
    }
}
