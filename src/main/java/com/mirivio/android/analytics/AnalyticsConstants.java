/*
 * Declares the analytics vocabulary as nested enums whose constants carry the strings sent to
 * Google Analytics, to a separate big-data channel, or to both. AnalyticEvent and AnalyticPageView
 * hold, per constant, the GA category, action and label or page URL, the big-data event name,
 * fixed attribute values, and the names of attributes a sender must supply. The private EventType
 * records which channels a constant targets and backs hasGAEvent and hasBigDataEvent.
 * CustomDimensions applies the same split to dimensions keyed by GA index or big-data name.
 * Smaller enums such as Origin and ContentMonetization supply strings that fill labels and
 * attributes.
 */
package com.mirivio.android.analytics;

import android.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Has no members besides nested types, so every lookup goes through a nested enum such as
 * AnalyticsConstants.AnalyticEvent.SIGNED_IN; each nested enum is a separate class that the JVM
 * initialises on its first use.
 */
public class AnalyticsConstants {

    /**
     * Supports values for FailedToOpenBook Cause route param.
     */
    public enum FailedToOpenBookCause {
        /**
         * The reported string differs from the constant name, e.g. EXPIRED_SUBSCRIPTION_OFFLINE
         * reports SubscriptionEndedWhileOffline, so code that needs the reported text must call
         * getAnalyticsValue(); name() and the default toString() both return the constant name.
         */
        OFFLINE_TIME_LIMIT("SubscriptionOfflineTimeLimitReached"),
        OFFLINE_BOOK_LIMIT("SubscriptionOfflineBookLimitReached"),
        DATE_TAMPERING("SubscriptionDateTampering"),
        EXPIRED_SUBSCRIPTION_OFFLINE("SubscriptionEndedWhileOffline");

        private final String mAnalyticsValue;

        FailedToOpenBookCause(final String analyticsValue) {
            mAnalyticsValue = analyticsValue;
        }

        /**
         * Returns the string fixed at construction. AnalyticEvent.FAILED_TO_OPEN_BOOK has the
         * label template Cause:%s and a required Cause attribute; filled with DATE_TAMPERING's
         * value, that label would read Cause:SubscriptionDateTampering.
         */
        public String getAnalyticsValue() {
            return mAnalyticsValue;
        }
    }

    /**
     * With no stored string, each constant's text is its declared name through the default
     * toString(), so Facebook renders as Facebook; renaming a constant changes any text built from
     * it, including a LoginType:%s label of SIGNED_IN or CREATED_ACCOUNT if filled from it.
     */
    public static enum LoginType {
        Default,
        Google,
        Facebook
    }

    /**
     * Also rendered by declared name, so Settings and Accounts give exactly those strings, for
     * instance when formatted into the Origin:%s label of AnalyticEvent.SIGNED_OUT.
     */
    public static enum SignOutOrigin {
        Settings,
        Accounts
    }

    /**
     * Each constant stores a mixed-case display string. PREVIEW and SIDELOADED use the same
     * strings as the matching ContentMonetization constants, Preview and Sideloaded, while FULL
     * and NOT_IN_LIBRARY have no counterpart there.
     */
    public static enum Ownership {
        PREVIEW("Preview"),
        FULL("Full"),
        SIDELOADED("Sideloaded"),
        NOT_IN_LIBRARY("NotInLibrary");

        /**
         * Distinct from the enum's built-in name: the inherited final name() still returns
         * NOT_IN_LIBRARY, while getName() returns NotInLibrary for that constant.
         */
        private final String name;

        Ownership(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    };

    /**
     * The getName() strings double as GA labels: the OPENED_CONTENT_MONETIZATION_ constants of
     * AnalyticEvent call getName() in their constructor arguments, so editing a string here
     * changes those labels. SUBSCRIPTION reports SubscriptionItem rather than Subscription, and
     * UNKNOWN has no such event.
     */
    public static enum ContentMonetization {
        FREE("Free"),
        PREVIEW("Preview"),
        SIDELOADED("Sideloaded"),
        PAID("Paid"),
        INSTANT_PREVIEW("InstantPreview"),
        SUBSCRIPTION("SubscriptionItem"),
        UNKNOWN("Unknown");

        /**
         * Assigned only in the constructor and never exposed for writing, so each constant's
         * string is fixed once the enum is initialised, even though the field is not final.
         */
        private String mName;

        ContentMonetization(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * toString() is overridden to return the stored string, so concatenation or String.format with
     * an Origin yields it: HomeFlow gives Flow and NotApplicable gives NA, while every other
     * constant returns its own name. valueOf() still matches constant names, so
     * Origin.valueOf("Flow") throws IllegalArgumentException; convert back by constant name, not
     * by the reported string.
     */
    public static enum Origin {
        NotApplicable("NA"),
        MainNav("MainNav"),
        CurrentReads("CurrentReads"),
        Menu("Menu"),
        EndOfBookButton("EndOfBookButton"),
        StoreBanner("StoreBanner"),
        PullToRefresh("PullToRefresh"),
        ReadLater("ReadLater"),
        RelatedReads("RelatedReads"),
        HomeFlow("Flow"),
        Suggested("Suggested"),
        Top50("Top50"),
        Free("Free"),
        Subscribe("Subscribe"),
        BackIssue("BackIssue"),
        PreviousIssues("PreviousIssues"),
        Recommendations("Recommendations"),
        SubscriptionBanner("SubscriptionBanner");

        private String mName;

        Origin(String name) {
            this.mName = name;
        }

        /**
         * This is the text that fills Origin:%s templates such as those of GO_TO_HOME or
         * MANUAL_SYNC when an Origin is formatted in; with Origin.PullToRefresh that label would
         * read Origin:PullToRefresh.
         */
        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * Package-private, unlike the public enums here, so only code in this package reads it. The
     * constructor chosen fixes the channels: an index alone means GA only, a big-data name alone
     * means big data only, and both mean both; isGADimension() and isBigDataDimension() report
     * that choice.
     */
    static enum CustomDimensions {
        /**
         * The number is the index sent with the dimension to GA, so renumbering moves the value to
         * another dimension slot. Indices 9, 13, 15 to 19, 21, 23 and 35 are not used, and no two
         * constants share an index.
         */
        APPLICATION_VERSION(1, "ApplicationVersion"),
        PARTNER(2, "Partner"),
        AFFILIATE(3, "Affiliate"),
        CUSTOMER_TYPE(4, "CustomerType"),
        /**
         * Index only: sent to GA at index 5, while getBigDataName() returns null and
         * isBigDataDimension() is false.
         */
        USER_ID(5),
        /**
         * Name only: getIndex() returns Java's default 0, the value the field comment reserves for
         * big-data-only dimensions, and isGADimension() is false.
         */
        USER_KEY("UserKey"),
        STORE_GEO(6, "StoreGeo"),
        DEVICE_LOCALE(7, "DeviceLocale"),
        ACCOUNT_TYPE(8, "AccountType"),
        DEVICE_MODEL(10, "DeviceModel"),
        OS_VERSION(11, "OSVersion"),
        PLATFORM_ID(12, "PlatformID"),
        DICTIONARIES_INSTALLED(14, "DictionariesInstalled"),
        PLATFORM_TYPE(20, "PlatformType"),
        WIFI_STATUS(22, "WifiStatus"),
        TASTE_PROFILE(24, "TasteProfile"),
        IS_IN_NEW_LIBRARY_PILOT(25, "IsInNewLibraryPilot"),
        NUMBER_OF_ITEMS_ON_READING_LIST(26, "NumberOfItemsOnReadingList"),
        NUMBER_OF_DECAYED_ITEMS_ON_READING_LIST(27, "NumberOfDecayedItemsOnReadingList"),
        NUMBER_OF_ITEMS_ON_CURRENT_READS(28, "NumberOfItemsOnCurrentReads"),
        NUMBER_OF_DECAYED_ITEMS_ON_CURRENT_READS(29, "NumberOfDecayedItemsOnCurrentReads"),
        NUMBER_OF_PREVIEWS_IN_READING_LIST(30, "NumberOfPreviewsInReadingList"),
        NUMBER_OF_DECAYED_PREVIEWS_IN_READING_LIST(31, "NumberOfDecayedPreviewsInReadingList"),
        NATIVE_QUICK_BUY_SETTING(32, "NativeQuickBuySetting"),
        KOBO_SUPER_POINTS_STATUS(33, "KoboSuperPointsStatus"),
        KOBO_SUPER_POINTS_BALANCE(34, "KoboSuperPointsBalance"),
        LIBRARY_SIZE(36, "LibrarySize"),
        NUMBER_OF_PAID_BOOKS(37, "NumberOfPaidBooks"),
        NUMBER_OF_PREVIEWS(38, "NumberOfPreviews"),
        NUMBER_OF_FREE_BOOKS(39, "NumberOfFreeBooks"),
        NUMBER_OF_MAG_ISSUES(40, "NumberOfMagIssues"),
        NUMBER_OF_SHELVES(41, "NumberOfShelves"),
        DOWNLOADED_LIBRARY_SIZE(42, "DownloadedLibrarySize"),
        NUMBER_OF_DOWNLOADED_PAID_BOOKS(43, "NumberOfDownloadedPaidBooks"),
        NUMBER_OF_DOWNLOADED_MAG_ISSUES(44, "NumberOfDownloadedMagIssues"),
        NUMBER_OF_DOWNLOADED_FREE_BOOKS(45, "NumberOfDownloadedFreeBooks"),
        NUMBER_OF_DOWNLOADED_PREVIEWS(46, "NumberOfDownloadedPreviews"),
        NUMBER_OF_SIDELOADED_BOOKS(47, "NumberOfSideloadedBooks"),
        STORAGE_SIZE(48, "StorageSize"),
        IS_AUTHENTICATED(49, "IsAuthenticated"),
        IS_SIDELOADED_INFO_TRACKED(50, "IsSideloadedInfoTracked"),
        HAS_SUBSCRIPTION(51, "HasSubscription"),
        NUMBER_OF_SUBSCRIBED_ITEMS(52, "NumberOfSubscribedItems"),
        NUMBER_OF_DOWNLOADED_SUBSCRIBED_ITEMS(53, "NumberOfDownloadedSubscribedItems"),
        /**
         * These three, like USER_ID, are GA-only, with indices 54 to 56 and no big-data name.
         */
        SETTINGS_INSTALL_CAMPAIGN(54),
        SETTINGS_INSTALL_SOURCE(55),
        SETTINGS_INSTALL_MEDIUM(56);

        /**
         * The custom dimension index to use when sending custom dimensions to Google Analytics.
         * 0 if dimension is Big Data only.
         */
        private int mIndex;

        /**
         * The name of the custom dimension to send to Big Data.  Null if dimension is not supported
         * by big data.
         */
        private String mBigDataName;

        /**
         * EventType of this custom dimension.  Used for filtering out custom elements of the other type.
         */
        private EventType mType;

        /**
         * GA-only form; mBigDataName keeps its default null.
         */
        CustomDimensions(int index) {
            this.mIndex = index;
            this.mType = EventType.GOOGLE_ANALYTICS;

        }

        /**
         * Big-data-only form; mIndex keeps its default 0.
         */
        CustomDimensions(String bigDataName) {
            this.mBigDataName = bigDataName;
            this.mType = EventType.BIG_DATA;
        }

        /**
         * Dual-channel form, used by every constant except USER_ID, USER_KEY and the three
         * SETTINGS_INSTALL_ ones.
         */
        CustomDimensions(int index, String bigDataName) {
            this.mIndex = index;
            this.mBigDataName = bigDataName;
            this.mType = EventType.BOTH;
        }

        /**
         * Returns 0 for USER_KEY, the only constant without an index, so isGADimension() rather
         * than the number tells whether a dimension goes to GA.
         */
        public int getIndex() {
            return mIndex;
        }

        /**
         * Null for USER_ID and the three SETTINGS_INSTALL_ constants, which are built with an
         * index alone.
         */
        public String getBigDataName() {
            return mBigDataName;
        }

        /**
         * True for GOOGLE_ANALYTICS and BOTH: APPLICATION_VERSION and USER_ID pass, USER_KEY does
         * not.
         */
        public boolean isGADimension() {
            return (mType == EventType.GOOGLE_ANALYTICS) || (mType == EventType.BOTH);
        }

        /**
         * True for BIG_DATA and BOTH: APPLICATION_VERSION and USER_KEY pass, USER_ID does not.
         */
        public boolean isBigDataDimension() {
            return (mType == EventType.BIG_DATA) || (mType == EventType.BOTH);
        }

    }

    /**
     * Private to this class, so outside code learns a constant's channels only through
     * hasGAEvent()/hasBigDataEvent() and isGADimension()/isBigDataDimension(). Each of those
     * checks treats BOTH as matching, so a new value added here would match neither until those
     * checks are extended.
     */
    private static enum EventType {
        BIG_DATA,
        GOOGLE_ANALYTICS,
        BOTH
    }

    /**
     * Private, so callers never see these constants; AnalyticEvent.getGACategory() hands out the
     * stored string instead, e.g. AppRating for APP_RATING and ReadingExperience for
     * READING_EXPERIENCE.
     */
    private enum AnalyticCategory {
        ADMIN("Admin"),
        FTE("FTE"),
        LIBRARY("Library"),
        SEARCH("Search"),
        READING_EXPERIENCE("ReadingExperience"),
        STORE("Store"),
        HOME("Home"),
        APP_RATING("AppRating"),
        APP_FEEDBACK("AppFeedback"),
        WIDGET("Widget"),
        CONTENT_RATING("ContentRating"),
        RECOMMENDATIONS("Recommendations"),
        RX("RX"),
        SHARING("Sharing"),
        SYNC("Sync"),
        KOBO_SUPER_POINTS("KoboSuperPoints"),
        PUSH_NOTIFICATIONS("PushNotifications"),
        ITEM_DETAILS("ItemDetails"),
        AB_TESTING("ABTesting"),
        JP_SEARCH("JPSearch"),
        JP_PURCHASE("JPPurchase"),
        JP_DRAWER("JPDrawer"),
        JP_SOCIAL("JPSocial"),
        JP_RECOMMENDATIONS("JPRecommendations"),
        JP_REVIEWS("JPReviews"),
        JP_STORE("JPStore"),
        JP_REWARDS("JPRewards"),
        JP_BUBBLES("JPBubbles"),
        UPGRADE("Upgrade"),
        SETTINGS("Settings"),
        SUBSCRIPTIONS("Subscriptions"),
        APP_START("AppStart");

        private String mValue;

        AnalyticCategory(String val) {
            mValue = val;
        }

        /**
         * Overridden so that getGACategory(), which calls toString(), returns the GA category
         * string rather than the constant name.
         */
        @Override
        public String toString() {
            return mValue;
        }
    }

    /**
     * Each constant is one reportable event. The constructor overload picked by the argument list
     * sets the channels: five arguments give GA only, a name plus pairs gives big data only, and
     * the full list gives both. Many constants share a GA action and big-data name and differ only
     * in label or fixed attributes; RATE_APP_DIALOG and RATE_APP_OVERFLOW both send RateApp and
     * are told apart by label and the fixed origin value.
     */
    public static enum AnalyticEvent implements AnalyticBigData {


        //AUTHENTICATION EVENTS
        USER_METADATA_UPDATE("UserMetadataUpdate"),
        /**
         * requiresLabelParam is true and the label LoginType:%s is a template to fill; the
         * LoginType pair has a null value, so it goes into the required set rather than the fixed
         * map. Filled with LoginType.Google the label would read LoginType:Google.
         */
        SIGNED_IN(AnalyticCategory.FTE, "SignedIn", "LoginType:%s", true, false, "SignedIn", new Pair<String, String>("LoginType", null)),
        CREATED_ACCOUNT(AnalyticCategory.FTE, "CreatedAccount", "LoginType:%s", true, false, "CreatedAccount", new Pair<String, String>("LoginType", null)),


        //LIBRARY EVENTS
        REMOVE_CONTENT_ARCHIVE(AnalyticCategory.LIBRARY, "RemoveContent", "Archive", false, true, "RemoveContent"),
        REMOVE_CONTENT_DELETE(AnalyticCategory.LIBRARY, "RemoveContent", "Delete", false, true, "RemoveContent"),
        /**
         * Fixed label BookSize with requiresValue true; the Monetization pair has a null value, so
         * big data must be given it at send time.
         */
        DOWNLOAD_CONTENT(AnalyticCategory.LIBRARY, "DownloadContent", "BookSize", false, true, "DownloadContent", new Pair<String, String>("Monetization", null)),
        /**
         * GA action DownloadAll and big-data name DownloadApp differ; each channel's name is set
         * independently per constant, so searching for one name does not find the other.
         */
        DOWNLOAD_ALL_CONTENT(AnalyticCategory.LIBRARY, "DownloadAll", "DownloadAll", false, false, "DownloadApp"),
        /**
         * GA-only; each label is evaluated from ContentMonetization.getName() while this enum
         * initialises, so this constant's label is Free and the SUBSCRIPTION variant's is
         * SubscriptionItem.
         */
        OPENED_CONTENT_MONETIZATION_FREE(AnalyticCategory.READING_EXPERIENCE, "OpenedContentMonetization", ContentMonetization.FREE.getName(), false, false),
        OPENED_CONTENT_MONETIZATION_PREVIEW(AnalyticCategory.READING_EXPERIENCE, "OpenedContentMonetization", ContentMonetization.PREVIEW.getName(), false, false),
        OPENED_CONTENT_MONETIZATION_PAID(AnalyticCategory.READING_EXPERIENCE, "OpenedContentMonetization", ContentMonetization.PAID.getName(), false, false),
        OPENED_CONTENT_MONETIZATION_SIDELOADED(AnalyticCategory.READING_EXPERIENCE, "OpenedContentMonetization", ContentMonetization.SIDELOADED.getName(), false, false),
        OPENED_CONTENT_MONETIZATION_INSTANT_PREVIEW(AnalyticCategory.READING_EXPERIENCE, "OpenedContentMonetization", ContentMonetization.INSTANT_PREVIEW.getName(), false, false),
        OPENED_CONTENT_MONETIZATION_SUBSCRIPTION(AnalyticCategory.READING_EXPERIENCE, "OpenedContentMonetization", ContentMonetization.SUBSCRIPTION.getName(), false, false),

        /**
         * The five OPEN_CONTENT_ constants differ only in GA label and the fixed ContentFormat
         * value; the other eight pairs carry null and become required, so the sender must supply
         * Monetization, StartFile, StartSpan, volumeid, title, author, isbn and progress.
         */
        OPEN_CONTENT_EPUB3(AnalyticCategory.READING_EXPERIENCE, "OpenContent", "EPUB3", false, false, "OpenContent", new Pair<String, String>("ContentFormat", "EPUB3"), new Pair<String, String>("Monetization", null), new Pair<String, String>("StartFile", null), new Pair<String, String>("StartSpan", null), new Pair<String, String>("volumeid", null), new Pair<String, String>("title", null), new Pair<String, String>("author", null), new Pair<String, String>("isbn", null), new Pair<String, String>("progress", null)),
        OPEN_CONTENT_ZAVE(AnalyticCategory.READING_EXPERIENCE, "OpenContent", "ZAVE", false, false, "OpenContent", new Pair<String, String>("ContentFormat", "ZAVE"), new Pair<String, String>("Monetization", null), new Pair<String, String>("StartFile", null), new Pair<String, String>("StartSpan", null), new Pair<String, String>("volumeid", null), new Pair<String, String>("title", null), new Pair<String, String>("author", null), new Pair<String, String>("isbn", null), new Pair<String, String>("progress", null)),
        OPEN_CONTENT_FLEPUB(AnalyticCategory.READING_EXPERIENCE, "OpenContent", "FLEPUB", false, false, "OpenContent", new Pair<String, String>("ContentFormat", "FLEPUB"), new Pair<String, String>("Monetization", null), new Pair<String, String>("StartFile", null), new Pair<String, String>("StartSpan", null), new Pair<String, String>("volumeid", null), new Pair<String, String>("title", null), new Pair<String, String>("author", null), new Pair<String, String>("isbn", null), new Pair<String, String>("progress", null)),
        OPEN_CONTENT_SMILFLEPUB(AnalyticCategory.READING_EXPERIENCE, "OpenContent", "SMILFLEPUB", false, false, "OpenContent", new Pair<String, String>("ContentFormat", "SMILFLEPUB"), new Pair<String, String>("Monetization", null), new Pair<String, String>("StartFile", null), new Pair<String, String>("StartSpan", null), new Pair<String, String>("volumeid", null), new Pair<String, String>("title", null), new Pair<String, String>("author", null), new Pair<String, String>("isbn", null), new Pair<String, String>("progress", null)),
        OPEN_CONTENT_COMIC_FLEPUB(AnalyticCategory.READING_EXPERIENCE, "OpenContent", "COMICFLEPUB", false, false, "OpenContent", new Pair<String, String>("ContentFormat", "ComicFLEPUB"), new Pair<String, String>("Monetization", null), new Pair<String, String>("StartFile", null), new Pair<String, String>("StartSpan", null), new Pair<String, String>("volumeid", null), new Pair<String, String>("title", null), new Pair<String, String>("author", null), new Pair<String, String>("isbn", null), new Pair<String, String>("progress", null)),

        /**
         * Null GA label with requiresValue true: the event carries a value but no label, and big
         * data requires count.
         */
        OPEN_CONTENT_RELATED_PREVIEWS(AnalyticCategory.READING_EXPERIENCE, "OpenContentRelatedPreview", null, false, true, "OpenContentRelatedPreview", new Pair<String, String>("count", null)),
        /**
         * Both channels, but with no pairs the big-data side has empty collections and
         * requiresBigDataAttributes() is false.
         */
        GOOGLE_PLUS_ONE(AnalyticCategory.APP_RATING, "GooglePlusOne", null, false, false, "GooglePlusOne"),

        /**
         * LEAVE_CONTENT_ mirrors OPEN_CONTENT_ but sets requiresValue true and requires eleven
         * attributes: volumeid, SecondsRead, PagesTurned, StartFile, StartSpan, Monetization,
         * UserInvoked, title, author, isbn and progress.
         */
        LEAVE_CONTENT_EPUB3(AnalyticCategory.READING_EXPERIENCE, "LeaveContent", "EPUB3", false, true, "LeaveContent", new Pair<String, String>("ContentFormat", "EPUB3"), new Pair<String, String>("volumeid", null), new Pair<String, String>("SecondsRead", null), new Pair<String, String>("PagesTurned", null), new Pair<String, String>("StartFile", null), new Pair<String, String>("StartSpan", null), new Pair<String, String>("Monetization", null), new Pair<String, String>("UserInvoked", null), new Pair<String, String>("title", null), new Pair<String, String>("author", null), new Pair<String, String>("isbn", null), new Pair<String, String>("progress", null)),
        LEAVE_CONTENT_ZAVE(AnalyticCategory.READING_EXPERIENCE, "LeaveContent", "ZAVE", false, true, "LeaveContent", new Pair<String, String>("ContentFormat", "ZAVE"), new Pair<String, String>("volumeid", null), new Pair<String, String>("SecondsRead", null), new Pair<String, String>("PagesTurned", null), new Pair<String, String>("StartFile", null), new Pair<String, String>("StartSpan", null), new Pair<String, String>("Monetization", null), new Pair<String, String>("UserInvoked", null), new Pair<String, String>("title", null), new Pair<String, String>("author", null), new Pair<String, String>("isbn", null), new Pair<String, String>("progress", null)),
        LEAVE_CONTENT_FLEPUB(AnalyticCategory.READING_EXPERIENCE, "LeaveContent", "FLEPUB", false, true, "LeaveContent", new Pair<String, String>("ContentFormat", "FLEPUB"), new Pair<String, String>("volumeid", null), new Pair<String, String>("SecondsRead", null), new Pair<String, String>("PagesTurned", null), new Pair<String, String>("StartFile", null), new Pair<String, String>("StartSpan", null), new Pair<String, String>("Monetization", null), new Pair<String, String>("UserInvoked", null), new Pair<String, String>("title", null), new Pair<String, String>("author", null), new Pair<String, String>("isbn", null), new Pair<String, String>("progress", null)),
        LEAVE_CONTENT_SMILFLEPUB(AnalyticCategory.READING_EXPERIENCE, "LeaveContent", "SMILFLEPUB", false, true, "LeaveContent", new Pair<String, String>("ContentFormat", "SMILFLEPUB"), new Pair<String, String>("volumeid", null), new Pair<String, String>("SecondsRead", null), new Pair<String, String>("PagesTurned", null), new Pair<String, String>("StartFile", null), new Pair<String, String>("StartSpan", null), new Pair<String, String>("Monetization", null), new Pair<String, String>("UserInvoked", null), new Pair<String, String>("title", null), new Pair<String, String>("author", null), new Pair<String, String>("isbn", null), new Pair<String, String>("progress", null)),
        LEAVE_CONTENT_COMIC_FLEPUB(AnalyticCategory.READING_EXPERIENCE, "LeaveContent", "COMICFLEPUB", false, true, "LeaveContent", new Pair<String, String>("ContentFormat", "ComicFLEPUB"), new Pair<String, String>("volumeid", null), new Pair<String, String>("SecondsRead", null), new Pair<String, String>("PagesTurned", null), new Pair<String, String>("StartFile", null), new Pair<String, String>("StartSpan", null), new Pair<String, String>("Monetization", null), new Pair<String, String>("UserInvoked", null), new Pair<String, String>("title", null), new Pair<String, String>("author", null), new Pair<String, String>("isbn", null), new Pair<String, String>("progress", null)),

        /**
         * The label is the bare %s template, so the whole label comes from the sender;
         * requiresLabelParam and requiresValue are both true, and volumeid and progress are
         * required.
         */
        BOOK_PROGRESS(AnalyticCategory.READING_EXPERIENCE, "BookProgress", "%s", true, true, "BookProgress", new Pair<String, String>("volumeid", null), new Pair<String, String>("progress", null)),

        //READING EXPERIENCE EVENTS
        OPEN_READING_SETTING_MENU_SCRUBBER(AnalyticCategory.READING_EXPERIENCE, "OpenReadingSettingsMenu", "Scrubber", false, false, "OpenReadingSettingsMenu"),
        OPEN_READING_SETTING_MENU_TOC(AnalyticCategory.READING_EXPERIENCE, "OpenReadingSettingsMenu", "TableOfContents", false, false, "OpenReadingSettingsMenu"),
        OPEN_READING_SETTING_MENU_BTB(AnalyticCategory.READING_EXPERIENCE, "OpenReadingSettingsMenu", "BTB", false, false, "OpenReadingSettingsMenu"),
        OPEN_READING_SETTING_MENU_SEARCH(AnalyticCategory.READING_EXPERIENCE, "OpenReadingSettingsMenu", "SearchInBook", false, false, "OpenReadingSettingsMenu"),
        OPEN_READING_SETTING_MENU_READING(AnalyticCategory.READING_EXPERIENCE, "OpenReadingSettingsMenu", "ReadingSettings", false, false, "OpenReadingSettingsMenu"),
        OPEN_READING_SETTING_MENU_APPEARANCE(AnalyticCategory.READING_EXPERIENCE, "OpenReadingSettingsMenu", "Appearance", false, false, "OpenReadingSettingsMenu"),
        OPEN_READING_SETTING_MENU_ADVANCED(AnalyticCategory.READING_EXPERIENCE, "OpenReadingSettingsMenu", "Advanced", false, false, "OpenReadingSettingsMenu"),

        /**
         * Template label plus three required attributes: volumeid, dictionary and Word.
         */
        DICTIONARY_LOOKUP(AnalyticCategory.READING_EXPERIENCE, "DictionaryLookup", "%s", true, false, "DictionaryLookup", new Pair<String, String>("volumeid", null), new Pair<String, String>("dictionary", null), new Pair<String, String>("Word", null)),
        /**
         * This and CHANGE_FONT share big-data name ChangedSetting and are told apart there by the
         * fixed SettingType, FontSize or FontFace, while GA sees different actions.
         */
        FONT_SETTING_SIZE(AnalyticCategory.READING_EXPERIENCE, "FontSettings", "FontSize", false, true, "ChangedSetting", new Pair<String, String>("SettingType", "FontSize")),
        CHANGE_FONT(AnalyticCategory.READING_EXPERIENCE, "ChangeFont", "%s", true, false, "ChangedSetting", new Pair<String, String>("SettingType", "FontFace")),
        CREATE_BOOKMARK(AnalyticCategory.READING_EXPERIENCE, "CreateBookmark", "", false, false, "CreateBookmark"),

        //STORE EVENTS
        STORE_PURCHASE_UNKNOWN(AnalyticCategory.STORE, "BuyContent", "unknown", false, false, "BuyContent", new Pair<String, String>("volumeid", null), new Pair<String, String>("contenttype", "unknown")),
        STORE_PURCHASE_BOOK(AnalyticCategory.STORE, "BuyContent", "book", false, false, "BuyContent", new Pair<String, String>("volumeid", null), new Pair<String, String>("contenttype", "book")),
        STORE_PURCHASE_MAGAZINE(AnalyticCategory.STORE, "BuyContent", "magazine", false, false, "BuyContent", new Pair<String, String>("volumeid", null), new Pair<String, String>("contenttype", "magazine")),

        TILE_SELECTED(AnalyticCategory.HOME, "TileSelected", "%s", true, false, "TileSelected", new Pair<String, String>("TileType", null)), //label param to be the type of tile

        /**
         * The label is the bare %s template, and big data requires five attributes: title, isbn,
         * author, filetype and chapterfiles.
         */
        SIDELOAD(AnalyticCategory.LIBRARY, "SideLoad", "%s", true, false, "SideLoad", new Pair<String, String>("title", null), new Pair<String, String>("isbn", null), new Pair<String, String>("author", null), new Pair<String, String>("filetype", null), new Pair<String, String>("chapterfiles", null)),

        /**
         * The fixed origin value repeats the GA label, so both channels can tell the dialog and
         * overflow variants apart; SEND_FEEDBACK_DIALOG and SEND_FEEDBACK_HELP below follow the
         * same pattern under action SendFeedback.
         */
        RATE_APP_DIALOG(AnalyticCategory.APP_RATING, "RateApp", "AppRatingDialog", false, false, "RateApp", new Pair<String, String>("origin", "AppRatingDialog")),
        RATE_APP_OVERFLOW(AnalyticCategory.APP_RATING, "RateApp", "OverflowMenu", false, false, "RateApp", new Pair<String, String>("origin", "OverflowMenu")),
        SEND_FEEDBACK_DIALOG(AnalyticCategory.APP_FEEDBACK, "SendFeedback", "AppRatingDialog", false, false, "SendFeedback", new Pair<String, String>("origin", "AppRatingDialog")),
        SEND_FEEDBACK_HELP(AnalyticCategory.APP_FEEDBACK, "SendFeedback", "Help", false, false, "SendFeedback", new Pair<String, String>("origin", "Help")),
        /**
         * GA only; the four APP_RATING_ACTION_ constants differ by label (Rate, Feedback, Remind,
         * Never) and have no big-data event.
         */
        APP_RATING_ACTION_RATE(AnalyticCategory.APP_RATING, "AppRatingAction", "Rate", false, false),
        APP_RATING_ACTION_FEEDBACK(AnalyticCategory.APP_RATING, "AppRatingAction", "Feedback", false, false),
        APP_RATING_ACTION_REMIND(AnalyticCategory.APP_RATING, "AppRatingAction", "Remind", false, false),
        APP_RATING_ACTION_NEVER(AnalyticCategory.APP_RATING, "AppRatingAction", "Never", false, false),

        /**
         * Each widget event needs its %s label filled and the widgettype attribute supplied.
         */
        WIDGET_ADD(AnalyticCategory.WIDGET, "AddWidget", "%s", true, false, "AddWidget", new Pair<String, String>("widgettype", null)),
        WIDGET_REMOVE(AnalyticCategory.WIDGET, "RemoveWidget", "%s", true, false, "RemoveWidget", new Pair<String, String>("widgettype", null)),
        WIDGET_ACTION(AnalyticCategory.WIDGET, "WidgetAction", "%s", true, false, "WidgetAction", new Pair<String, String>("widgettype", null)),

        /**
         * GA action LibrarySort and big-data name ChangeSort differ; in all six sort constants the
         * fixed SortType equals the GA label, so both channels name the same sort.
         */
        LIBRARY_SORT_READ_DATE(AnalyticCategory.LIBRARY, "LibrarySort", "DateLastRead", false, false, "ChangeSort", new Pair<String, String>("SortType", "DateLastRead")),
        LIBRARY_SORT_TITLE(AnalyticCategory.LIBRARY, "LibrarySort", "Title", false, false, "ChangeSort", new Pair<String, String>("SortType", "Title")),
        LIBRARY_SORT_AUTHOR(AnalyticCategory.LIBRARY, "LibrarySort", "Author", false, false, "ChangeSort", new Pair<String, String>("SortType", "Author")),
        LIBRARY_SORT_SERIES(AnalyticCategory.LIBRARY, "LibrarySort", "Series", false, false, "ChangeSort", new Pair<String, String>("SortType", "Series")),
        LIBRARY_SORT_PUBLISHER(AnalyticCategory.LIBRARY, "LibrarySort", "Publisher", false, false, "ChangeSort", new Pair<String, String>("SortType", "Publisher")),
        LIBRARY_SORT_ISSUE_DATE(AnalyticCategory.LIBRARY, "LibrarySort", "IssueDate", false, false, "ChangeSort", new Pair<String, String>("SortType", "IssueDate")),

        // Native Reading Events
        MARK_AS_CLOSED(AnalyticCategory.READING_EXPERIENCE, "Close", null, false, true, "MarkAsClosed", new Pair<String, String>("progress", null), new Pair<String, String>("volumeid", null)),

        /**
         * The shown-banner event requires index and volumeid; the three FRICTIONLESS_ACTION_
         * constants that follow share ReadRelatedPreview and carry the chosen action both as GA
         * label and as the fixed action attribute, with volumeid required.
         */
        FRICTIONLESS_READING_SHOWN(AnalyticCategory.READING_EXPERIENCE, "ShowRelatedPreviewBanner", null, false, true, "ShowRelatedPreviewBanner", new Pair<String, String>("index", null), new Pair<String, String>("volumeid", null)),
        FRICTIONLESS_ACTION_QUEUE(AnalyticCategory.READING_EXPERIENCE, "ReadRelatedPreview", "SavePreview", false, false, "ReadRelatedPreview", new Pair<String, String>("action", "SavePreview"), new Pair<String, String>("volumeid", null)),
        FRICTIONLESS_ACTION_INFO(AnalyticCategory.READING_EXPERIENCE, "ReadRelatedPreview", "ItemDetails", false, false, "ReadRelatedPreview", new Pair<String, String>("action", "ItemDetails"), new Pair<String, String>("volumeid", null)),
        FRICTIONLESS_ACTION_READ(AnalyticCategory.READING_EXPERIENCE, "ReadRelatedPreview", "ReadTopPreview", false, false, "ReadRelatedPreview", new Pair<String, String>("action", "ReadTopPreview"), new Pair<String, String>("volumeid", null)),

        /**
         * Both validation constants require count and set requiresValue; only the label
         * TooFewChars or TooManyChars separates them, since action and big-data name match.
         */
        REVIEW_CONTENT_VALIDATION_TOO_FEW_CHARS(AnalyticCategory.CONTENT_RATING, "ReviewContentValidationErrorCharLimit", "TooFewChars", false, true, "ReviewContentValidationErrorCharLimit", new Pair<String, String>("count", null)),
        REVIEW_CONTENT_VALIDATION_TOO_MANY_CHARS(AnalyticCategory.CONTENT_RATING, "ReviewContentValidationErrorCharLimit", "TooManyChars", false, true, "ReviewContentValidationErrorCharLimit", new Pair<String, String>("count", null)),
        /**
         * GA action ReviewContentSuccessfulSubmission but big-data name
         * RateContentSuccessfulSubmission; the FB variant below uses one name for both.
         */
        REVIEW_CONTENT_SUCCESSFUL_SUBMISSION(AnalyticCategory.CONTENT_RATING, "ReviewContentSuccessfulSubmission", null, false, false, "RateContentSuccessfulSubmission", new Pair<String, String>("volumeid", null), new Pair<String, String>("title", null)),
        REVIEW_CONTENT_FB_SUCCESSFUL_SUBMISSION(AnalyticCategory.CONTENT_RATING, "ReviewContentSuccessfulFBSubmission", null, false, false, "ReviewContentSuccessfulFBSubmission", new Pair<String, String>("volumeid", null), new Pair<String, String>("title", null)),

        /**
         * Three carousel constants share action ShowThankYouPageCarousel and big-data name
         * ShowRateOtherBooksCarousel; the big-data side carries only the required count, so only
         * the GA label names which carousel was shown.
         */
        REVIEW_THANKYOU_RELATED_BOOKS(AnalyticCategory.CONTENT_RATING, "ShowThankYouPageCarousel", "RelatedBooks", false, true, "ShowRateOtherBooksCarousel", new Pair<String, String>("count", null)),
        REVIEW_THANKYOU_LIBRARY_BOOKS_TO_REVIEW(AnalyticCategory.CONTENT_RATING, "ShowThankYouPageCarousel", "LibraryBooksToReview", false, true, "ShowRateOtherBooksCarousel", new Pair<String, String>("count", null)),
        REVIEW_THANKYOU_NEXT_READS(AnalyticCategory.CONTENT_RATING, "ShowThankYouPageCarousel", "NextReads", false, true, "ShowRateOtherBooksCarousel", new Pair<String, String>("count", null)),

        /**
         * The RATE_BOOK_FROM_ constants name the page only in the GA label; big data gets RateBook
         * with required volumeid, title and stars for all three.
         */
        RATE_BOOK_FROM_WRITE_REVIEW_PAGE(AnalyticCategory.CONTENT_RATING, "RateBook", "WriteReviewPage", false, true, "RateBook", new Pair<String, String>("volumeid", null), new Pair<String, String>("title", null), new Pair<String, String>("stars", null)),
        RATE_BOOK_FROM_ITEM_DETAILS_PAGE(AnalyticCategory.CONTENT_RATING, "RateBook", "ItemDetailsPage", false, true, "RateBook", new Pair<String, String>("volumeid", null), new Pair<String, String>("title", null), new Pair<String, String>("stars", null)),
        RATE_BOOK_FROM_THANK_YOU_PAGE(AnalyticCategory.CONTENT_RATING, "RateBook", "ThankYouPage", false, true, "RateBook", new Pair<String, String>("volumeid", null), new Pair<String, String>("title", null), new Pair<String, String>("stars", null)),

        /**
         * These four taste-profile events fill a %s label and require QuestionID.
         */
        TASTE_PROFILE_SEE_ANOTHER_QUESTION(AnalyticCategory.RECOMMENDATIONS, "TasteProfileSeeAnotherQuestion", "%s", true, false, "TasteProfileSeeAnotherQuestion", new Pair<String, String>("QuestionID", null)),
        TASTE_PROFILE_QUESTION_DISPLAYED(AnalyticCategory.RECOMMENDATIONS, "TasteProfileQuestionDisplayed", "%s", true, false, "TasteProfileQuestionDisplayed", new Pair<String, String>("QuestionID", null)),
        TASTE_PROFILE_QUESTION_ANSWERED(AnalyticCategory.RECOMMENDATIONS, "TasteProfileQuestionAnswered", "%s", true, false, "TasteProfileQuestionAnswered", new Pair<String, String>("QuestionID", null)),
        TASTE_PROFILE_CANNOT_FIND_BOOK(AnalyticCategory.RECOMMENDATIONS, "TasteProfileCannotFindBook", "%s", true, false, "TasteProfileCannotFindBook", new Pair<String, String>("QuestionID", null)),
        /**
         * Starting and Returning differ only in GA label; neither has big-data attributes.
         */
        TASTE_PROFILE_REMINDER_STARTING(AnalyticCategory.RECOMMENDATIONS, "TasteProfileReminder", "Starting", false, false, "TasteProfileReminder"),
        TASTE_PROFILE_REMINDER_RETURNING(AnalyticCategory.RECOMMENDATIONS, "TasteProfileReminder", "Returning", false, false, "TasteProfileReminder"),
        TASTE_PROFILE_FINISHED(AnalyticCategory.RECOMMENDATIONS, "TasteProfileFinished", null, false, false, "TasteProfileFinished"),

        /**
         * Template label plus required ListName.
         */
        FTE_SwitchList(AnalyticCategory.FTE, "FTESwitchList", "%s", true, false, "FTESwitchList", new Pair<String, String>("ListName", null)),
        FTE_RXFTESkip(AnalyticCategory.FTE, "FTERXFTESkip", null, false, false, "FTERXFTESkip"),
        FTE_RXFTEFinished(AnalyticCategory.FTE, "FTERXFTEFinished", null, false, false, "FTERXFTEFinished"),
        /**
         * FTE_ReadingMenuBuy through FTE_ExitPreviewDismiss have no label and each require
         * volumeid and title.
         */
        FTE_ReadingMenuBuy(AnalyticCategory.FTE, "FTEReadingMenuBuy", null, false, false, "FTEReadingMenuBuy", new Pair<String, String>("volumeid", null), new Pair<String, String>("title", null)),
        FTE_ReadingMenuSavePreview(AnalyticCategory.FTE, "FTEReadingMenuSavePreview", null, false, false, "FTEReadingMenuSavePreview", new Pair<String, String>("volumeid", null), new Pair<String, String>("title", null)),
        FTE_ExitPreviewBuy(AnalyticCategory.FTE, "FTEExitPreviewBuy", null, false, false, "FTEExitPreviewBuy", new Pair<String, String>("volumeid", null), new Pair<String, String>("title", null)),
        FTE_ExitPreviewSavePreview(AnalyticCategory.FTE, "FTEExitPreviewSavePreview", null, false, false, "FTEExitPreviewSavePreview", new Pair<String, String>("volumeid", null), new Pair<String, String>("title", null)),
        FTE_ExitPreviewDismiss(AnalyticCategory.FTE, "FTEExitPreviewDismiss", null, false, false, "FTEExitPreviewDismiss", new Pair<String, String>("volumeid", null), new Pair<String, String>("title", null)),

        RX_EndOfPreviewBuy(AnalyticCategory.RX, "EndOfPreviewBuy", null, false, false, "EndOfPreviewBuy", new Pair<String, String>("volumeid", null), new Pair<String, String>("title", null)),
        /**
         * The ADD_FREE_CONTENT_ constants mirror STORE_PURCHASE_: the fixed contenttype equals the
         * GA label, with an extra preview variant, and volumeid is required.
         */
        ADD_FREE_CONTENT_UNKNOWN(AnalyticCategory.STORE, "AddFreeContent", "unknown", false, false, "AddFreeContent", new Pair<String, String>("volumeid", null), new Pair<String, String>("contenttype", "unknown")),
        ADD_FREE_CONTENT_BOOK(AnalyticCategory.STORE, "AddFreeContent", "book", false, false, "AddFreeContent", new Pair<String, String>("volumeid", null), new Pair<String, String>("contenttype", "book")),
        ADD_FREE_CONTENT_PREVIEW(AnalyticCategory.STORE, "AddFreeContent", "preview", false, false, "AddFreeContent", new Pair<String, String>("volumeid", null), new Pair<String, String>("contenttype", "preview")),
        ADD_FREE_CONTENT_MAGAZINE(AnalyticCategory.STORE, "AddFreeContent", "magazine", false, false, "AddFreeContent", new Pair<String, String>("volumeid", null), new Pair<String, String>("contenttype", "magazine")),
        /**
         * No label and no pairs, so big data gets just the name AddPreview.
         */
        ADD_PREVIEW(AnalyticCategory.STORE, "AddPreview", null, false, false, "AddPreview"),

        /**
         * The label Facebook is fixed, so this constant records that one provider; it has no
         * big-data attributes.
         */
        SOCIAL_ACCOUNT_LINKED(AnalyticCategory.SHARING, "SocialAccountLinked", "Facebook", false, false, "SocialAccountLinked"),
        SHARE_BOOK(AnalyticCategory.SHARING, "ShareBook", null, false, false, "ShareBook", new Pair<String, String>("volumeid", null), new Pair<String, String>("title", null)),
        SHARE_BOOK_FACEBOOK(AnalyticCategory.SHARING, "ShareBook", "Facebook", false, false, "ShareBook", new Pair<String, String>("volumeid", null), new Pair<String, String>("title", null)),
        /**
         * GA only; SHARE_ANNOTATION and its Facebook variant differ by label, null versus
         * Facebook.
         */
        SHARE_ANNOTATION(AnalyticCategory.SHARING, "ShareAnnotation", null, false, false),
        SHARE_ANNOTATION_FACEBOOK(AnalyticCategory.SHARING, "ShareAnnotation", "Facebook", false, false),

        /**
         * Template label; the _BOOK variants also require volumeid and title, while this one and
         * PHOTO_QUOTE_SHARE require nothing.
         */
        TEXT_QUOTE_SHARE(AnalyticCategory.READING_EXPERIENCE, "TextQuoteShare", "%s", true, false, "TextQuoteShare"),
        TEXT_QUOTE_SHARE_BOOK(AnalyticCategory.READING_EXPERIENCE, "TextQuoteShareBook", "%s", true, false, "TextQuoteShareBook", new Pair<String, String>("volumeid", null), new Pair<String, String>("title", null)),
        PHOTO_QUOTE_SHARE(AnalyticCategory.READING_EXPERIENCE, "PhotoQuoteShare", "%s", true, false, "PhotoQuoteShare"),
        PHOTO_QUOTE_SHARE_BOOK(AnalyticCategory.READING_EXPERIENCE, "PhotoQuoteShareBook", "%s", true, false, "PhotoQuoteShareBook", new Pair<String, String>("volumeid", null), new Pair<String, String>("title", null)),
        /**
         * Requires ThemeName for big data.
         */
        PHOTO_QUOTE_SHARE_THEME(AnalyticCategory.READING_EXPERIENCE, "PhotoQuoteShareTheme", "%s", true, false, "PhotoQuoteShareTheme", new Pair<String, String>("ThemeName", null)),

        /**
         * Big-data-only: requires volumeid, contenttype, StartFile and StartSpan, and unlike the
         * purchase events its contenttype has no fixed value.
         */
        START_READING_BOOK("StartReadingBook", new Pair<String, String>("volumeid", null), new Pair<String, String>("contenttype", null), new Pair<String, String>("StartFile", null), new Pair<String, String>("StartSpan", null)),

        /**
         * The five GO_TO_ constants here require Screen and Origin and use the label Origin:%s,
         * which an Origin such as Origin.Menu would fill as Origin:Menu.
         */
        GO_TO_HOME(AnalyticCategory.HOME, "GoToHome", "Origin:%s", true, false, "GoToHome", new Pair<String, String>("Screen", null), new Pair<String, String>("Origin", null)),
        GO_TO_ALL_ITEMS(AnalyticCategory.LIBRARY, "GoToAllItems", "Origin:%s", true, false, "GoToAllItems", new Pair<String, String>("Screen", null), new Pair<String, String>("Origin", null)),
        GO_TO_STORE(AnalyticCategory.STORE, "GoToStore", "Origin:%s", true, false, "GoToStore", new Pair<String, String>("Screen", null), new Pair<String, String>("Origin", null)),
        GO_TO_RECOMMENDATIONS(AnalyticCategory.RECOMMENDATIONS, "GoToRecommendations", "Origin:%s", true, false, "GoToRecommendations", new Pair<String, String>("Screen", null), new Pair<String, String>("Origin", null)),
        GO_TO_FREE_BOOKS(AnalyticCategory.STORE, "GoToFreeBooks", "Origin:%s", true, false, "GoToFreeBooks", new Pair<String, String>("Screen", null), new Pair<String, String>("Origin", null)),
        /**
         * The item menus add a required volumeid to Screen and Origin.
         */
        ITEM_LONG_PRESS_MENU(AnalyticCategory.LIBRARY, "ItemLongPressMenu", "Origin:%s", true, false, "ItemLongPressMenu", new Pair<String, String>("volumeid", null), new Pair<String, String>("Screen", null), new Pair<String, String>("Origin", null)),
        ITEM_OVERFLOW_MENU(AnalyticCategory.LIBRARY, "ItemOverflowMenu", "Origin:%s", true, false, "ItemOverflowMenu", new Pair<String, String>("volumeid", null), new Pair<String, String>("Screen", null), new Pair<String, String>("Origin", null)),
        /**
         * Also sets requiresValue and requires progress.
         */
        MARK_AS_FINISHED(AnalyticCategory.LIBRARY, "MarkAsFinished", "Origin:%s", true, true, "MarkAsFinished", new Pair<String, String>("volumeid", null), new Pair<String, String>("Screen", null), new Pair<String, String>("Origin", null), new Pair<String, String>("progress", null)),
        /**
         * Template label; requires BundledItemName, index and Screen, and sets requiresValue.
         */
        ALL_ITEMS_BUNDLED_ITEM(AnalyticCategory.LIBRARY, "AllItemsBundledItem", "%s", true, true, "AllItemsBundledItem", new Pair<String, String>("BundledItemName", null), new Pair<String, String>("index", null), new Pair<String, String>("Screen", null)),

        /**
         * Requires Screen, Origin and SecondsSinceLastSync, and sets requiresValue.
         */
        MANUAL_SYNC(AnalyticCategory.SYNC, "ManualSync", "Origin:%s", true, true, "ManualSync", new Pair<String, String>("Screen", null), new Pair<String, String>("Origin", null), new Pair<String, String>("SecondsSinceLastSync", null)),
        HOME_CURRENT_READS_DECAYED_ITEM(AnalyticCategory.LIBRARY, "HomeCurrentReadsDecayedItem", "%s", true, false, "HomeCurrentReadsDecayedItem", new Pair<String, String>("volumeid", null), new Pair<String, String>("progress", null)),

        /**
         * The next-page and skip events require index and set requiresValue; NLP_FTE_FINISHED has
         * neither.
         */
        NLP_FTE_NEXT_PAGE(AnalyticCategory.LIBRARY, "NLPFTENextPage", null, false, true, "NLPFTENextPage", new Pair<String, String>("index", null)),
        NLP_FTE_SKIP(AnalyticCategory.LIBRARY, "NLPFTESkip", null, false, true, "NLPFTESkip", new Pair<String, String>("index", null)),
        NLP_FTE_FINISHED(AnalyticCategory.LIBRARY, "NLPFTEFinished", null, false, false, "NLPFTEFinished"),

        /**
         * Template label with CollisionIdentityProvider required; the Facebook collision event
         * further down has the same shape.
         */
        FTE_GOOGLE_SIGN_IN_ACCOUNT_COLLISION(AnalyticCategory.FTE, "FTEGoogleSignInAccountCollision", "CollisionIdentityProvider:%s", true, false, "FTEGoogleSignInAccountCollision", new Pair<String, String>("CollisionIdentityProvider", null)),
        FTE_GOOGLE_SIGN_IN_ERROR(AnalyticCategory.FTE, "FTEGoogleSignInError", null, false, false, "FTEGoogleSignInError"),

        /**
         * Four quick-buy outcomes, each requiring only volumeid and having no GA label.
         */
        NATIVE_QUICK_BUY_PROMO_CODE(AnalyticCategory.STORE, "NativeQuickBuyPromoCode", null, false, false, "NativeQuickBuyPromoCode", new Pair<String, String>("volumeid", null)),
        NATIVE_QUICK_BUY_PURCHASE_COMPLETED(AnalyticCategory.STORE, "NativeQuickBuyPurchaseCompleted", null, false, false, "NativeQuickBuyPurchaseCompleted", new Pair<String, String>("volumeid", null)),
        NATIVE_QUICK_BUY_NO_BILLING_INFO_ERROR(AnalyticCategory.STORE, "NativeQuickBuyNoBillingInfoError", null, false, false, "NativeQuickBuyNoBillingInfoError", new Pair<String, String>("volumeid", null)),
        NATIVE_QUICK_BUY_GENERAL_ERROR(AnalyticCategory.STORE, "NativeQuickBuyGeneralError", null, false, false, "NativeQuickBuyGeneralError", new Pair<String, String>("volumeid", null)),

        /**
         * Two events with label Origin:%s, both requiring Screen, Origin, volumeid and
         * contenttype; the redeem one adds HaveEnoughPoints.
         */
        KOBO_SUPER_POINTS_UPGRADE_TO_VIP(AnalyticCategory.KOBO_SUPER_POINTS, "KoboSuperPointsUpgradeToVIP", "Origin:%s", true, false, "KoboSuperPointsUpgradeToVIP", new Pair<String, String>("Screen", null), new Pair<String, String>("Origin", null), new Pair<String, String>("volumeid", null), new Pair<String, String>("contenttype", null)),
        KOBO_SUPER_POINTS_REDEEM(AnalyticCategory.KOBO_SUPER_POINTS, "KoboSuperPointsRedeem", "Origin:%s", true, false, "KoboSuperPointsRedeem", new Pair<String, String>("Screen", null), new Pair<String, String>("Origin", null), new Pair<String, String>("volumeid", null), new Pair<String, String>("contenttype", null), new Pair<String, String>("HaveEnoughPoints", null)),

        /**
         * Labels here use CampaignName: %s with a space after the colon, unlike the Origin:%s
         * style; both events require CampaignName and URL.
         */
        PUSH_NOTIFICATION_RECEIVED(AnalyticCategory.PUSH_NOTIFICATIONS, "PushNotificationReceived", "CampaignName: %s", true, false, "PushNotificationReceived", new Pair<String, String>("CampaignName", null), new Pair<String, String>("URL", null)),
        PUSH_NOTIFICATION_OPENED(AnalyticCategory.PUSH_NOTIFICATIONS, "PushNotificationOpened", "CampaignName: %s", true, false, "PushNotificationOpened", new Pair<String, String>("CampaignName", null), new Pair<String, String>("URL", null)),

        /**
         * Requires volumeid and imagetype.
         */
        FULL_SCREEN_COVER_OPENED(AnalyticCategory.ITEM_DETAILS, "FullScreenCoverOpened", null, false, false, "FullScreenCoverOpened", new Pair<String, String>("volumeid", null), new Pair<String, String>("imagetype", null)),

        FTE_FACEBOOK_SIGN_IN_ACCOUNT_COLLISION(AnalyticCategory.FTE, "FTEFacebookSignInAccountCollision", "CollisionIdentityProvider:%s", true, false, "FTEFacebookSignInAccountCollision", new Pair<String, String>("CollisionIdentityProvider", null)),
        FTE_FACEBOOK_SIGN_IN_ERROR(AnalyticCategory.FTE, "FTEFacebookSignInError", null, false, false, "FTEFacebookSignInError"),

        /**
         * Both AB-test events take the test name in the label and as the required ABTestName
         * attribute.
         */
        AB_TEST_LOAD_SUCCESSFUL(AnalyticCategory.AB_TESTING, "ABTestLoadSuccessful", "ABTestName:%s", true, false, "ABTestLoadSuccessful", new Pair<String, String>("ABTestName", null)),
        AB_TEST_LOAD_FAILED(AnalyticCategory.AB_TESTING, "ABTestLoadFailed", "ABTestName:%s", true, false, "ABTestLoadFailed", new Pair<String, String>("ABTestName", null)),

        /**
         * The five ALL_ITEMS_ tab-item events differ by action and big-data name and each require
         * volumeid.
         */
        ALL_ITEMS_BOOKS_TAB_ITEM(AnalyticCategory.LIBRARY, "AllItemsBooksTabItem", null, false, false, "AllItemsBooksTabItem", new Pair<String, String>("volumeid", null)),
        ALL_ITEMS_AUTHORS_TAB_ITEM(AnalyticCategory.LIBRARY, "AllItemsAuthorsTabItem", null, false, false, "AllItemsAuthorsTabItem", new Pair<String, String>("volumeid", null)),
        ALL_ITEMS_SERIES_TAB_ITEM(AnalyticCategory.LIBRARY, "AllItemsSeriesTabItem", null, false, false, "AllItemsSeriesTabItem", new Pair<String, String>("volumeid", null)),
        ALL_ITEMS_MAGAZINES_TAB_ITEM(AnalyticCategory.LIBRARY, "AllItemsMagazinesTabItem", null, false, false, "AllItemsMagazinesTabItem", new Pair<String, String>("volumeid", null)),
        ALL_ITEMS_COLLECTIONS_TAB_ITEM(AnalyticCategory.LIBRARY, "AllItemsCollectionsTabItem", null, false, false, "AllItemsCollectionsTabItem", new Pair<String, String>("volumeid", null)),

        CURRENT_READS_ITEM(AnalyticCategory.LIBRARY, "CurrentReadsItem", null, false, false, "CurrentReadsItem", new Pair<String, String>("volumeid", null)),

        /**
         * Label Type:%s with Screen and Type required.
         */
        FILTER_SELECTED(AnalyticCategory.LIBRARY, "FilterSelected", "Type:%s", true, false, "FilterSelected", new Pair<String, String>("Screen", null), new Pair<String, String>("Type", null)),

        INSTANT_PREVIEW_VIEWED(AnalyticCategory.READING_EXPERIENCE, "InstantPreviewViewed", null, false, false, "InstantPreviewViewed", new Pair<String, String>("volumeid", null)),

        /**
         * The success event has no attributes; the failure event requires the five Migrated
         * attributes it lists.
         */
        FOLDER_MIGRATION_SUCCESSFUL(AnalyticCategory.UPGRADE, "FolderMigrationSuccessful", null, false, false, "FolderMigrationSuccessful"),
        FOLDER_MIGRATION_FAILED(AnalyticCategory.UPGRADE, "FolderMigrationFailed", null, false, false, "FolderMigrationFailed", new Pair<String, String>("MigratedEpubsDir", null), new Pair<String, String>("MigratedDatabase", null), new Pair<String, String>("MigratedImagesDir", null), new Pair<String, String>("MigratedPackagesDir", null), new Pair<String, String>("MigratedAllFiles", null)),

        /**
         * Sits under the SETTINGS category with a bare %s label and requires Enabled.
         */
        PUSH_NOTIFICATIONS_TOGGLE(AnalyticCategory.SETTINGS, "KoboStoreNotificationsToggle", "%s", true, false, "KoboStoreNotificationsToggle", new Pair<String, String>("Enabled", null)),

        /**
         * Pair.create builds the same kind of Pair as the constructor used elsewhere; Time has a
         * null value, so it is required, and requiresValue is true.
         */
        APP_START_TIME(AnalyticCategory.APP_START, "AppStartTime", null, false, true, "AppStartTime", Pair.create("Time", null)),

        /**
         * The JP_ constants from here to JP_BUBBLEDETECT_DISABLED are GA-only with null labels, so
         * hasBigDataEvent() is false and getBigDataAttributes() returns null for them.
         */
        JP_HOMESEARCH_CLICKED(AnalyticCategory.JP_SEARCH, "JPHomeSearchClicked", null, false, false),
        JP_SEARCH_MADE(AnalyticCategory.JP_SEARCH, "JPSearchMade", null, false, false),

        JP_DRAWER_HOME_CLICKED(AnalyticCategory.JP_DRAWER, "JPDrawerHomeClicked", null, false, false),
        JP_DRAWER_LIBRARY_CLICKED(AnalyticCategory.JP_DRAWER, "JPDrawerLibraryClicked", null, false, false),
        JP_DRAWER_GENRE_CLICKED(AnalyticCategory.JP_DRAWER, "JPDrawerGenreClicked", null, false, false),

        JP_CART_CLICKED(AnalyticCategory.JP_PURCHASE, "JPCartClicked", null, false, false),
        JP_PUT_IN_CART(AnalyticCategory.JP_PURCHASE, "JPPutInCart", null, false, false),
        JP_SEARCH_PUT_IN_CART(AnalyticCategory.JP_PURCHASE, "JPSearchPutInCart", null, false, false),
        JP_DIRECT_CART_CLICKED(AnalyticCategory.JP_PURCHASE, "JPDirectCartClicked", null, false, false),
        JP_CART_CHANGED_TO_LATER(AnalyticCategory.JP_PURCHASE, "JPCartChangedToLater", null, false, false),
        JP_CART_NOW_DELETED(AnalyticCategory.JP_PURCHASE, "JPCartNowDeleted", null, false, false),
        JP_CART_CHANGED_TO_NOW(AnalyticCategory.JP_PURCHASE, "JPCartChangedToNow", null, false, false),
        JP_CART_LATER_DELETED(AnalyticCategory.JP_PURCHASE, "JPCartLaterDeleted", null, false, false),
        JP_PURCHASE_COMPLETED(AnalyticCategory.JP_PURCHASE, "JPPurchaseCompleted", null, false, false),

        JP_STORE_RECOMMEND_CLICKED(AnalyticCategory.JP_STORE, "JPRecommendClicked", null, false, false),
        JP_STORE_RANKING_CLICKED(AnalyticCategory.JP_STORE, "JPRankingClicked", null, false, false),
        JP_STORE_CAMPAIGN_CLICKED(AnalyticCategory.JP_STORE, "JPCampaignClicked", null, false, false),

        JP_RELATED_ITEM_CLICKED(AnalyticCategory.JP_RECOMMENDATIONS, "JPRelatedItemClicked", null, false, false),

        JP_REVIEW_TAB_SHOWN(AnalyticCategory.JP_REVIEWS, "JPReviewTabShown", null, false, false),

        JP_SHARE_ITEM(AnalyticCategory.JP_SOCIAL, "JPShareItem", null, false, false),

        JP_REWARDS_ENABLED(AnalyticCategory.JP_REWARDS, "JpRewardsEnabled", null, false, false),
        JP_REWARDS_DISABLED(AnalyticCategory.JP_REWARDS, "JpRewardsDisabled", null, false, false),
        JP_REWARD_NOTIFICATIONS_ENABLED(AnalyticCategory.JP_REWARDS, "JpRewardNotificationsEnabled", null, false, false),
        JP_REWARD_NOTIFICATIONS_DISABLED(AnalyticCategory.JP_REWARDS, "JpRewardNotificationsDisabled", null, false, false),

        JP_BUBBLEDETECT_ENABLED(AnalyticCategory.JP_BUBBLES, "JpBubbleDetectEnabled", null, false, false),
        JP_BUBBLEDETECT_DISABLED(AnalyticCategory.JP_BUBBLES, "JpBubbleDetectDisabled", null, false, false),

        /**
         * Label Origin:%s with Origin required; filled with SignOutOrigin.Settings the label would
         * read Origin:Settings.
         */
        SIGNED_OUT(AnalyticCategory.SETTINGS, "SignedOut", "Origin:%s", true, false, "SignedOut", new Pair<String, String>("Origin", null)),

        /**
         * This and RENEW_SUBSCRIPTION have no label and require Screen and volumeid.
         */
        SUBSCRIBE(AnalyticCategory.SUBSCRIPTIONS, "Subscribe", null, false, false, "Subscribe", new Pair<String, String>("Screen", null), new Pair<String, String>("volumeid", null)),

        RENEW_SUBSCRIPTION(AnalyticCategory.SUBSCRIPTIONS, "RenewSubscription", null, false, false, "RenewSubscription", new Pair<String, String>("Screen", null), new Pair<String, String>("volumeid", null)),

        /**
         * Label Cause:%s with Cause required; FailedToOpenBookCause.getAnalyticsValue() holds
         * strings of the kind this takes.
         */
        FAILED_TO_OPEN_BOOK(AnalyticCategory.READING_EXPERIENCE, "FailedToOpenBook", "Cause:%s", true, false, "FailedToOpenBook", new Pair<String, String>("Cause", null)),

        /**
         * The semicolon ends the constant list; Pair.create here gives the same result as new
         * Pair.
         */
        GO_TO_SUBSCRIPTIONS_LANDING_PAGE(AnalyticCategory.SUBSCRIPTIONS, "GoToSubscriptionsLandingPage", "Origin:%s", true, false, "GoToSubscriptionsLandingPage", Pair.create("Screen", null), Pair.create("Origin", null));

        //END LOGGING

        //MEMBERS
        private AnalyticCategory mGACategory;
        /**
         * The GA fields stay null for the two big-data-only constants, USER_METADATA_UPDATE and
         * START_READING_BOOK.
         */
        private String mGAAction;
        /**
         * May be null (no label), a fixed string, or a template containing %s; every constant with
         * requiresLabelParam true has a label containing %s.
         */
        private String mGALabel;
        /**
         * Null for GA-only constants such as the JP_ ones.
         */
        private String mBigDataName;
        private boolean mRequiresValue; // GA specific
        private boolean mRequiresLabelParam; // GA specific
        /**
         * Set by every constructor, so the switch in toString() always finds one of the three
         * cases.
         */
        private EventType mType;
        /**
         * Fixed attribute values from pairs with a non-null second element; null for GA-only
         * constants, empty when no pair has a value.
         */
        private Map<String, String> mBigDataAttrs;
        /**
         * Names of attributes the sender must supply, from pairs with a null second element; null
         * for GA-only constants.
         */
        private Set<String> mBigDataRequiredAtts;

        //CONSTRUCTORS
        AnalyticEvent(AnalyticCategory googleCategory, String googleAction, String googleLabel, boolean requiresLabelParam, boolean requiresValue) {
            this.mType = EventType.GOOGLE_ANALYTICS;
            this.mGACategory = googleCategory;
            this.mGAAction = googleAction;
            this.mGALabel = googleLabel;
            this.mRequiresValue = requiresValue;
            this.mRequiresLabelParam = requiresLabelParam;
        }

        /**
         * Big-data-only constructor: the collections are created before parsing because
         * parseBigDataParameters writes into them; mGACategory and the other GA fields stay at
         * their defaults.
         */
        AnalyticEvent(String bigDataName, Pair<String, String>... bigDataValues) {
            this.mType = EventType.BIG_DATA;

            this.mBigDataName = bigDataName;

            this.mBigDataAttrs = new HashMap<String, String>();
            this.mBigDataRequiredAtts = new HashSet<String>();

            parseBigDataParameters(bigDataValues);
        }

        /**
         * Dual-channel constructor: sets the GA fields as the five-argument form does, then the
         * big-data name and collections as the name-plus-pairs form does.
         */
        AnalyticEvent(AnalyticCategory googleCategory, String googleAction, String googleLabel, boolean requiresLabelParam, boolean requiresValue, String bigDataName, Pair<String, String>... bigDataValues) {
            this.mType = EventType.BOTH;
            this.mGACategory = googleCategory;
            this.mGAAction = googleAction;
            this.mGALabel = googleLabel;
            this.mRequiresValue = requiresValue;
            this.mRequiresLabelParam = requiresLabelParam;

            this.mBigDataName = bigDataName;

            this.mBigDataAttrs = new HashMap<String, String>();
            this.mBigDataRequiredAtts = new HashSet<String>();

            parseBigDataParameters(bigDataValues);
        }

        /**
         * Sorts each pair by its second element: null puts the attribute name into the required
         * set, a value makes a fixed entry. SIGNED_IN's (LoginType, null) becomes required;
         * RATE_APP_DIALOG's (origin, AppRatingDialog) becomes fixed. A repeated name is stored
         * once in the set, and a repeated fixed name keeps its last value. The null check covers a
         * null array; an empty varargs list just skips the loop.
         */
        private void parseBigDataParameters(Pair<String, String>... bigDataValues) {

            if (bigDataValues != null) {
                for (Pair<String, String> values : bigDataValues) {
                    if (values.second == null) {
                        mBigDataRequiredAtts.add(values.first);
                    } else {
                        mBigDataAttrs.put(values.first, values.second);
                    }
                }
            }
        }

        /**
         * True for GOOGLE_ANALYTICS or BOTH, so false only for USER_METADATA_UPDATE and
         * START_READING_BOOK.
         */
        public boolean hasGAEvent() {
            return (mType == EventType.GOOGLE_ANALYTICS) || (mType == EventType.BOTH);
        }

        /**
         * False for every GA-only constant, such as the JP_ and APP_RATING_ACTION_ ones.
         */
        public boolean hasBigDataEvent() {
            return (mType == EventType.BIG_DATA) || (mType == EventType.BOTH);
        }

        /**
         * Returns the category's stored string via its overridden toString(); mGACategory is null
         * for the two big-data-only constants, so this applies only where hasGAEvent() is true.
         */
        public String getGACategory() {
            return mGACategory.toString();
        }

        public String getGAAction() {
            return mGAAction;
        }

        /**
         * Returns the raw label, which may be null or still contain %s; requiresLabelParameter()
         * tells whether it must be filled before sending.
         */
        public String getGALabel() {
            return mGALabel;
        }

        @Override
        public String getBigDataName() {
            return mBigDataName;
        }

        /**
         * Reports the flag passed to the GA-capable constructors; false for the big-data-only
         * constants.
         */
        public boolean requiresValue() {
            return mRequiresValue;
        }

        /**
         * True only when the required set exists and has at least one name: SIGNED_IN gives true,
         * while RATE_APP_DIALOG (only a fixed origin) and any GA-only constant (null set) give
         * false.
         */
        public boolean requiresBigDataAttributes() {

            return !(mBigDataRequiredAtts == null || mBigDataRequiredAtts.isEmpty());
        }

        /**
         * Mirrors the constructor flag; false for the big-data-only constants, whose GA fields are
         * never set.
         */
        public boolean requiresLabelParameter() {
            return mRequiresLabelParam;
        }

        /**
         * Returns the map field itself, not a copy, so any change a caller makes alters this
         * constant for the rest of the process; null for GA-only constants.
         */
        @Override
        public Map<String, String> getBigDataAttributes() {
            return mBigDataAttrs;
        }

        /**
         * Returns the set field itself, likewise shared with every user of the constant and null
         * for GA-only constants.
         */
        @Override
        public Set<String> getRequiredBigDataAttributes() {
            return mBigDataRequiredAtts;
        }

        /**
         * Overrides Enum.toString() with a debug description keyed on mType, so concatenating a
         * constant yields this text rather than the constant name; name() still gives the constant
         * name.
         */
        @Override
        public String toString() {
            String s;

            switch (mType) {
                case BOTH:
                    // For SIGNED_IN this gives AnalyticEvent isGAEvent[true] isBDEvent[true]
                    // GACategory[FTE] GAAction[SignedIn] GALabel[LoginType:%s] BDName[SignedIn],
                    // the category printed through its own toString().
                    s = "AnalyticEvent isGAEvent[" + hasGAEvent() + "] isBDEvent[" + hasBigDataEvent() + "] GACategory[" + mGACategory + "] GAAction[" + mGAAction + "] GALabel[" + mGALabel + "] BDName[" + mBigDataName + "]";
                    break;
                case BIG_DATA:
                    s = "AnalyticEvent isGAEvent[" + hasGAEvent() + "] isBDEvent[" + hasBigDataEvent() + "] BDName[" + mBigDataName + "]";
                    break;
                case GOOGLE_ANALYTICS:
                    s = "AnalyticEvent isGAEvent[" + hasGAEvent() + "] isBDEvent[" + hasBigDataEvent() + "] GACategory[" + mGACategory + "] GAAction[" + mGAAction + "] GALabel[" + mGALabel + "]";
                    break;
                // Reached only for an EventType value not listed above; a null mType would throw
                // in the switch instead, but every constructor sets it.
                default:
                    s = super.toString();
            }
            return s;
        }
    }


    /**
     * Each constant is one screen or page view. The overload chosen sets the channels as in
     * AnalyticEvent: URL and formatUrl for GA only, name plus pairs for big data only, all of them
     * for both. Several constants share a URL or big-data name and differ only by fixed
     * attributes, so a receiver cannot tell them apart by URL alone.
     */
    public enum AnalyticPageView implements AnalyticBigData {

        FIRST_TIME_STARTUP("/FirstTimeStartup", false, "FirstTimeStartup"),
        APP_START("/AppStart", false, "AppStart"),
        SIGN_IN("/Sign-in", false, "Sign-in"),
        CREATE_ACCOUNT("/CreateAccount", false, "CreateAccount"),
        /**
         * IN_BOOK_SEARCH and SEARCH_IN_LIBRARY use distinct URLs but the same big-data name
         * Search, separated by the fixed SearchType; SEARCH_IN_BOOK further down sends the same
         * In-Book value under the shared /Search URL.
         */
        IN_BOOK_SEARCH("/InBook/Search", false, "Search", new Pair<String, String>("SearchType", "In-Book")),
        SEARCH_IN_LIBRARY("/Library/Search", false, "Search", new Pair<String, String>("SearchType", "Library")),
        /**
         * GA-only: no big-data name and null attribute collections.
         */
        APP_RATING_FIRST_TIME("/AppRatingDialog/FirstTime", false),
        APP_RATING_FIRST_RERATE("/AppRatingDialog/Rerate", false),

        STORE_HOME("/Store/Home", false, "StoreHome"),
        FREE_BOOKS("/Store/FreeBooks", false, "FreeBooks"),
        STORE_NATIVE("/Store/Native", false, "StoreNative"),
        /**
         * Three purchase views share URL and big-data name; only the fixed contenttype differs, so
         * GA sees the same page for all three while volumeid is required by each.
         */
        STORE_PURCHASE_BOOK("/Store/ContentPurchased", false, "StoreContentPurchased", new Pair<String, String>("volumeid", null), new Pair<String, String>("contenttype", "book")),
        STORE_PURCHASE_MAGAZINE("/Store/ContentPurchased", false, "StoreContentPurchased", new Pair<String, String>("volumeid", null), new Pair<String, String>("contenttype", "magazine")),
        STORE_PURCHASE_UNKNOWN("/Store/ContentPurchased", false, "StoreContentPurchased", new Pair<String, String>("volumeid", null), new Pair<String, String>("contenttype", "unknown")),

        /**
         * The fixed attribute shown=false goes with every HOME view; nothing is required, so
         * requiresBigDataAttributes() is false.
         */
        HOME("/Home", false, "Home", new Pair<String, String>("shown", "false")),
        NEW_HOME("/NewHome", false, "NewHome"),

        /**
         * The library views share big-data name AccessLibrary and are separated there by the fixed
         * ViewType, which repeats the last URL segment.
         */
        LIBRARY_ALL("/Library/All", false, "AccessLibrary", new Pair<String, String>("ViewType", "All")),
        LIBRARY_BOOKS("/Library/Books", false, "AccessLibrary", new Pair<String, String>("ViewType", "Books")),
        LIBRARY_MAGAZINES("/Library/Magazines", false, "AccessLibrary", new Pair<String, String>("ViewType", "Magazines")),
        LIBRARY_RECOMMENDED("/Library/Recommended", false, "AccessLibrary", new Pair<String, String>("ViewType", "Recommended")),
        LIBRARY_READING("/Library/ImReading", false, "AccessLibrary", new Pair<String, String>("ViewType", "ImReading")),
        LIBRARY_WANT("/Library/WantToRead", false, "AccessLibrary", new Pair<String, String>("ViewType", "WantToRead")),
        LIBRARY_ALREADY("/Library/AlreadyRead", false, "AccessLibrary", new Pair<String, String>("ViewType", "AlreadyRead")),
        LIBRARY_CUSTOM_SHELF("/Library/CustomShelf", false, "AccessLibrary", new Pair<String, String>("ViewType", "CustomShelf")),
        STATS("/Library/Stats", false, "AccessLibrary", new Pair<String, String>("ViewType", "Stats")),
        AWARDS("/Library/Awards", false, "AccessLibrary", new Pair<String, String>("ViewType", "Awards")),

        /**
         * Requires six attributes: Origin, Screen, volumeid, contenttype, Ownership and
         * isInSubscription; STORE_DETAIL below shares big-data name ItemDetail but omits
         * Ownership.
         */
        LIBRARY_DETAIL("/Library/ItemDetail", false, "ItemDetail", new Pair<String, String>("Origin", null), new Pair<String, String>("Screen", null),
                new Pair<String, String>("volumeid", null), new Pair<String, String>("contenttype", null), new Pair<String, String>("Ownership", null), new Pair<String, String>("isInSubscription", null)),
        STORE_DETAIL("/Store/ItemDetail", false, "ItemDetail", new Pair<String, String>("Origin", null), new Pair<String, String>("Screen", null), new Pair<String, String>("volumeid", null), new Pair<String, String>("contenttype", null), new Pair<String, String>("isInSubscription", null)),

        KOBO_NEWS_LIST("/KoboNewsListing", false, "KoboNewsListing"),
        /**
         * The only constant with formatUrl true: its URL ends in a %s template, so
         * requiresUrlParameter() is true and a value must be formatted in; title is also required
         * for big data.
         */
        KOBO_NEWS_ITEM("/KoboNewsPage/%s", true, "KoboNewsPage", new Pair<String, String>("title", null)),

        RATE_REVIEW_WRITE("/RatingsAndReviews/Write", false, "RatingsAndReviewsWrite"),
        RATE_REVIEW_THANK_YOU("/RatingsAndReviews/Thankyou", false, "RatingsAndReviewsThankyou"),
        RATE_REVIEW_ALL_REVIEW("/RatingsAndReviews/AllReviews", false, "RatingsAndReviewsAllReviews"),
        RATE_REVIEW_MY_REVIEW("/RatingsAndReviews/MyReview", false, "RatingsAndReviewsMyReview"),

        TASTE_PROFILE_LANDING("/TasteProfile/Landing", false, "TasteProfileLanding"),
        TASTE_PROFILE_SEARCH("/TasteProfile/Search", false, "TasteProfileSearch"),
        TASTE_PROFILE_CONFIRMATION("/TasteProfile/Confirmation", false, "TasteProfileConfirmation"),
        TASTE_PROFILE_REMINDER_BANNER("/TasteProfile/ReminderBanner", false, "TasteProfileReminderBanner"),
        TASTE_PROFILE_SKIP("/TasteProfile/Skip", false, "TasteProfileSkip"),

        FTE("/FTE", false, "FTE"),
        FTE_LandingTop50List("/FTE/LandingTop50List", false, "FTELandingTop50List"),
        FTE_LandingFreeList("/FTE/LandingFreeList", false, "FTELandingFreeList"),
        FTE_Search("/FTE/Search", false, "FTESearch"),
        FTE_SearchNoResults("/FTE/Search/NoResults", false, "FTESearchNoResults"),
        FTE_SavePreview("/FTE/SavePreview", false, "FTESavePreview"),
        FTE_Buy("/FTE/Buy", false, "FTEBuy"),
        FTE_ExitPreview("/FTE/ExitPreview", false, "FTEExitPreview"),
        FTE_JoinKobo("/FTE/JoinKobo", false, "FTEJoinKobo"),
        FTE_GoogleSignIn("/FTE/GoogleSignIn", false, "FTEGoogleSignIn"),

        /**
         * The FTE_JP_ views here, like JP_Store below, are GA-only.
         */
        FTE_JP_LandingRankingList("/FTE/JPLandingRankingList", false),
        FTE_JP_LandingRecommendedList("/FTE/JPLandingRecommendedList", false),
        FTE_JP_LandingStoreLink("/FTE/JPLandingStoreLink", false),
        FTE_JP_CreateAccount("/FTE/JPCreateAccount", false),
        FTE_JP_Login("/FTE/JPLogin", false),
        FTE_JP_SSOLogin("/FTE/JPSSOLogin", false),

        RX_EndOfPreview("/EndOfPreview", false, "EndOfPreview"),

        // PAGE VIEWS
        SEARCH_LIBRARY("/Search", false, "Search", new Pair<String, String>("SearchType", "Library")),
        SEARCH_STORE("/Search", false, "Search", new Pair<String, String>("SearchType", "Store")),
        SEARCH_IN_BOOK("/Search", false, "Search", new Pair<String, String>("SearchType", "In-Book")),
        SEARCH_LIBRARY_AND_STORE("/Search", false, "Search", new Pair<String, String>("SearchType", "LibraryAndStore")),
        /**
         * HELP, APP_SETTINGS and SHARING_FACEBOOK are GA-only.
         */
        HELP("/Help", false),
        APP_SETTINGS("/AppSettings", false),
        /**
         * Big-data name Search with no SearchType at all, unlike the other Search views.
         */
        STORE_SEARCH("/Store/Search", false, "Search"),
        SHARING_FACEBOOK("/Sharing/Facebook", false),
        READING_SETTINGS("/ReadingSettings", false, "ReadingSettings"),

        // ALL ITEMS TABS
        ALL_ITEMS_COLLECTIONS_TAB("/AllItemsCollectionsTab", false, "AllItemsCollectionsTab"),
        ALL_ITEMS_BOOKS_TAB("/AllItemsBooksTab", false, "AllItemsBooksTab"),
        ALL_ITEMS_AUTHORS_TAB("/AllItemsAuthorsTab", false, "AllItemsAuthorsTab"),
        ALL_ITEMS_SERIES_TAB("/AllItemsSeriesTab", false, "AllItemsSeriesTab"),
        ALL_ITEMS_MAGAZINES_TAB("/AllItemsMagazinesTab", false, "AllItemsMagazinesTab"),

        //BOOK EVENTS
        READING_ACTIVITY("/ReadingActivity", false, "ReadingActivity"),
        READING_EXPERIENCE("/ReadingExperience", false, "ReadingExperience"),
        RELATED_READS("/RelatedReads", false, "RelatedReads"),

        /**
         * Requires volumeid.
         */
        NATIVE_QUICK_BUY("/NativeQuickBuy", false, "NativeQuickBuy", new Pair<String, String>("volumeid", null)),

        /**
         * Requires Screen and Origin.
         */
        KOBO_SUPER_POINTS_GO_TO_DASHBOARD("/KoboSuperPointsGoToDashboard", false, "KoboSuperPointsGoToDashboard", new Pair<String, String>("Screen", null), new Pair<String, String>("Origin", null)),

        // Japan
        JP_Store("/JPStore", false),

        NLP_FTE("/NLPFTE", false, "/NLPFTE"),

        FRICTIONLESS("/Frictionless", false, "Frictionless"),

        FTE_FACEBOOK_SIGN_IN("/FTE/FacebookSignIn", false, "FTEFacebookSignIn"),

        SUBSCRIPTIONS_MANAGEMENT_PAGE("/SubscriptionsManagementPage", false, "SubscriptionsManagementPage"),

        SUBSCRIPTIONS_LANDING_PAGE("/Store/SubscriptionsLandingPage", false, "SubscriptionsLandingPage");

        //MEMBERS
        private EventType mType;
        /**
         * Null for GA-only page views.
         */
        private String mBigDataName;
        /**
         * Set by the URL-taking constructors, which every constant here uses; contains %s when
         * mFormatUrl is true.
         */
        private String mUrl;
        /**
         * Fixed attributes; null for GA-only page views, and may grow after initialisation through
         * parseBigDataParameters(Map).
         */
        private Map<String, String> mBigDataAttrs;
        /**
         * Required attribute names; null for GA-only page views.
         */
        private Set<String> mBigDataRequiredAtts;
        /**
         * True only for the one page view whose URL holds a %s template.
         */
        private boolean mFormatUrl;

        //CONSTRUCTORS
        AnalyticPageView(String url, boolean formatUrl) {
            mType = EventType.GOOGLE_ANALYTICS;
            mUrl = url;
            mFormatUrl = formatUrl;
        }

        /**
         * Big-data-only: creates the collections before parsing, since parsing writes into them;
         * mUrl stays null.
         */
        AnalyticPageView(String bdName, Pair<String, String>... bdAttrs) {

            mType = EventType.BIG_DATA;
            mBigDataName = bdName;

            mBigDataAttrs = new HashMap<String, String>();
            mBigDataRequiredAtts = new HashSet<String>();

            parseBigDataParameters(bdAttrs);
        }

        /**
         * Dual-channel form: GA URL and flag, then big-data name, fresh collections and the parsed
         * pairs.
         */
        AnalyticPageView(String url, boolean formatUrl, String bdName, Pair<String, String>... bdAttrs) {
            mType = EventType.BOTH;
            mUrl = url;
            mFormatUrl = formatUrl;

            mBigDataName = bdName;

            mBigDataAttrs = new HashMap<String, String>();
            mBigDataRequiredAtts = new HashSet<String>();

            parseBigDataParameters(bdAttrs);
        }


        /**
         * Same split as AnalyticEvent's version: a null second element makes the name required, a
         * value makes a fixed entry. An empty varargs list, as in FTE("/FTE", false, "FTE"), runs
         * the loop zero times.
         */
        private void parseBigDataParameters(Pair<String, String>... bdAttrs) {
            for (Pair<String, String> values : bdAttrs) {
                if (values.second == null) {
                    mBigDataRequiredAtts.add(values.first);
                } else {
                    mBigDataAttrs.put(values.first, values.second);
                }
            }
        }

        /**
         * Feeds each map entry through the varargs parser, so a null value adds the key to the
         * required set and any other value adds or overwrites a fixed entry. The change lands on
         * this constant's own collections, so every later use of the constant sees it. A null map
         * is ignored; the collections exist only for constants built with a big-data name.
         */
        public void parseBigDataParameters(Map<String, String> map) {
            if (map != null) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    parseBigDataParameters(new Pair<String, String>(entry.getKey(), entry.getValue()));
                }
            }
        }

        /**
         * Every constant here is built with a URL, so this is true for all of them.
         */
        public boolean hasGAEvent() {
            return (mType == EventType.BOTH) || (mType == EventType.GOOGLE_ANALYTICS);
        }

        /**
         * False for the GA-only views such as HELP and JP_Store.
         */
        public boolean hasBigDataEvent() {
            return (mType == EventType.BOTH) || (mType == EventType.BIG_DATA);
        }

        /**
         * May contain %s; requiresUrlParameter() says whether it must be formatted before use.
         */
        public String getUrl() {
            return mUrl;
        }

        @Override
        public String getBigDataName() {
            return mBigDataName;
        }

        @Override
        public Map<String, String> getBigDataAttributes() {
            return mBigDataAttrs;
        }

        @Override
        public Set<String> getRequiredBigDataAttributes() {
            return mBigDataRequiredAtts;
        }

        /**
         * True only for the one page view built with formatUrl true.
         */
        public boolean requiresUrlParameter() {
            return mFormatUrl;
        }

        /**
         * True when the required set exists and is non-empty: LIBRARY_DETAIL gives true, while
         * HOME (only a fixed value) and GA-only views such as HELP give false.
         */
        public boolean requiresBigDataAttributes() {
            return !(mBigDataRequiredAtts == null || mBigDataRequiredAtts.isEmpty());
        }

        /**
         * Unlike AnalyticEvent's version, always prints both URL and big-data name, so GA-only
         * views show BDName[null].
         */
        @Override
        public String toString() {
            return "AnalyticPageView isGAEvent[" + hasGAEvent() + "] isBDEvent[" + hasBigDataEvent() + "] GAUrl[" + mUrl + "] BDName[" + mBigDataName + "]";
        }

    }

}
