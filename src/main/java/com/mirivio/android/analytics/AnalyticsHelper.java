/*
 * Static helpers that turn library, user, device and settings state into the short strings and
 * enum values used as analytics event fields. Most of them query shared singletons at call time,
 * so each result reflects the current state, and the class keeps no state of its own. Several
 * helpers test a LibraryItem against a fixed sequence of checks and take the first match, so the
 * order of the checks decides the label when flags overlap. eventToString turns an event map into
 * a sorted, readable text block.
 */
package com.mirivio.android.analytics;

import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.dictionary.DictionaryInfo;
import com.mirivio.android.dictionary.util.DictionaryHelper;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.util.ConnectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AnalyticsHelper {

    /**
     * Paid content is checked first, so any paid item gives the first label whatever the second
     * count is. With 0 paid and 3 counted by the second query the result is the second label, and
     * with 0 and 0 it is the third.
     */
    public static String determineCustomerType() {
        int numPurchasedBooks = SaxLiveContentProvider.getInstance().getNumPaidContentInLibrary();
        int numSideloadedBooks = SaxLiveContentProvider.getInstance().getNumNotSideloadedContentInLibrary();

        return (numPurchasedBooks > 0 ? "RMR" : numSideloadedBooks > 0 ? "Freegan" : "Reggie");
    }

    public static String determineAccountType() {
        String accountType;
        accountType = UserProvider.getInstance().isUserChild() ? "Youth" : "Adult";
        return accountType;
    }


    /**
     * Builds a space-separated, lower-cased list of display names for each dictionary that
     * checkDictionary accepts, in enum declaration order, or returns "none" if no dictionary
     * passes.
     */
    static String getDictionaryString() {

        StringBuilder dicsReturned = new StringBuilder();

        DictionaryInfo[] dictInfos = DictionaryInfo.values();
        for (DictionaryInfo dictInfo : dictInfos) {
            if (DictionaryHelper.INSTANCE.checkDictionary(dictInfo)) {
                // A separator is added only before the second and later names, so there is no
                // leading or trailing space.
                if (dicsReturned.length() > 0) {
                    dicsReturned.append(" ");
                }
                String dictInfoString = dictInfo.getDisplayName(Application.getContext());
                dicsReturned.append(dictInfoString.toLowerCase());
            }
        }

        if (dicsReturned.length() == 0) {
            dicsReturned.append("none");
        }

        return dicsReturned.toString();
    }


    /**
     * Formats each entry as an indented "[key]-->[value]" line, then sorts the finished lines.
     * Because every line starts with the same text, the order follows the keys rather than the
     * map's iteration order.
     */
    static String eventToString(Map<String, String> event) {

        List<String> sortedList = new ArrayList<String>(event.size());
        for (String key : event.keySet()) {
            sortedList.add("    [" + key + "]-->[" + event.get(key) + "]\n");

        }

        Collections.sort(sortedList);

        StringBuilder eventString = new StringBuilder();
        eventString.append(" [\n");
        for (String string : sortedList) {
            eventString.append(string);
        }
        eventString.append(" ]\n");

        return eventString.toString();
    }


    /**
     * The first check that is true wins. A sideloaded item is SIDELOADED even if it is also free,
     * and a transient item is INSTANT_PREVIEW before the subscription or preview checks run.
     * UNKNOWN is returned when no check matches.
     */
    static <T extends Content> AnalyticsConstants.ContentMonetization determineMonetization(LibraryItem<T> libraryItem) {
        AnalyticsConstants.ContentMonetization monetization = AnalyticsConstants.ContentMonetization.UNKNOWN;

        T content = libraryItem.getContent();
        if (content.isSideloaded()) {
            monetization = AnalyticsConstants.ContentMonetization.SIDELOADED;
        } else if (libraryItem.isTransient()) {
            monetization = AnalyticsConstants.ContentMonetization.INSTANT_PREVIEW;
        } else if (libraryItem.isSubscriptionItem()) {
            monetization = AnalyticsConstants.ContentMonetization.SUBSCRIPTION;
        } else if (libraryItem.isPreview()) {
            monetization = AnalyticsConstants.ContentMonetization.PREVIEW;
        } else if (libraryItem.isPurchased()) {
            monetization = AnalyticsConstants.ContentMonetization.PAID;
        } else if (libraryItem.isFree()) {
            monetization = AnalyticsConstants.ContentMonetization.FREE;
        }
        return monetization;
    }


    static String determineWifiStatus() {
        String wifiStatus;

        // Connected is tested before active, so the middle value means Wi-Fi is switched on but
        // not connected.
        if (ConnectionUtil.INSTANCE.isWifiConnected()) {
            wifiStatus = "On";

        } else if (ConnectionUtil.INSTANCE.isWifiActive()) {
            wifiStatus = "OnNotConnected";

        } else {
            wifiStatus = "Off";
        }
        return wifiStatus;
    }

    static String getOnOffStringForBoolean(boolean bool) {
        return bool ? "On" : "Off";
    }

    public static <T extends Content> String getCurrentSpan(LibraryItem<T> libraryItem) {
        String currentSpan = "";
        // The bookmark is read only when isBookmarked is true; otherwise the result is an empty
        // string.
        if (libraryItem.isBookmarked()) {
            currentSpan = libraryItem.getBookmark().getTagId();
        }

        return currentSpan;
    }

    public static <T extends Content> String getCurrentFile(LibraryItem<T> libraryItem) {

        String filePath = "";
        // Same guard as getCurrentSpan: an unbookmarked item gives an empty path.
        if (libraryItem.isBookmarked()) {
            filePath = libraryItem.getBookmark().getChapterPath();
        }

        return filePath;
    }


    /**
     * The initial value is always overwritten, so the result is "preview", "magazine" or "book",
     * and isPreview takes priority over the type.
     */
    public static <T extends Content> String getContentType(ContentType type, boolean isPreview) {
        String typeName = "other";
        if (isPreview) {
            typeName = "preview";
        } else if (type == ContentType.Magazine) {
            typeName = "magazine";
        } else {
            // The default
            typeName = "book";
        }

        return typeName;
    }

    /**
     * Like getContentType without the preview case, so the result is only "magazine" or "book".
     */
    public static String getContentTypeNoPreview(Content content) {
        String typeName = "other";
        if (content.getType() == ContentType.Magazine) {
            typeName = "magazine";
        } else {
            // The default
            typeName = "book";
        }
        return typeName;

    }

    /**
     * Only a LibraryItem that is in the library can get a value other than NOT_IN_LIBRARY. The
     * checks run as preview, then sideloaded, then full-or-equivalent access, and an in-library
     * item that matches none still reports NOT_IN_LIBRARY.
     */
    static <T extends Content> AnalyticsConstants.Ownership getContentOwnership(ContentHolderInterface<Content> contentHolder){
        AnalyticsConstants.Ownership contentOwnership = AnalyticsConstants.Ownership.NOT_IN_LIBRARY;

        if (contentHolder instanceof LibraryItem) {
            LibraryItem<Content> item = (LibraryItem<Content>) contentHolder;
            if (item.isInLibrary()) {
                // Only change to a nonempty Ownership if in library
                if (item.isPreview()) {
                    contentOwnership = AnalyticsConstants.Ownership.PREVIEW;
                } else if(contentHolder.getContent().isSideloaded()) {
                    contentOwnership = AnalyticsConstants.Ownership.SIDELOADED;
                } else if (item.getAccessibility() != null && item.getAccessibility().isFullOrEquivalent()) {
                    contentOwnership = AnalyticsConstants.Ownership.FULL;
                }
            }
        }

        return contentOwnership;
    }

    static String isSideloadedInfoTracked() {
        // These helpers use "yes"/"no", whereas getOnOffStringForBoolean and determineWifiStatus
        // use "On"/"Off".
        return booleanToHumanString(SettingsProvider.BooleanPrefs.SETTINGS_IS_SIDELOADED_INFO_TRACKED.get());
    }

    static String isAuthenticated() {
        // Gives "yes" for any user who is not anonymous.
        return booleanToHumanString(!UserProvider.getInstance().isAnonymousUser());
    }

    private static String booleanToHumanString(boolean boolToConvert) {
        return boolToConvert ? "yes" : "no";
    }

    static <T extends Content>  String getContentProgressForAnalytics(LibraryItem<T> libraryItem) {
        // Scales progress by 100 and rounds it, so 0.456 becomes 45.6 and then "46".
        return "" + Math.round(libraryItem.getProgress() * 100.0);
    }

    static String getISBN(Content libraryItemContent) {
        // Stays null for any content that is not a Volume.
        String isbnString = null;

        if (libraryItemContent instanceof Volume) {
            Volume volume = (Volume) libraryItemContent;
            isbnString = volume.getISBN();
        }

        return isbnString;
    }

    static boolean isBookInLibraryFromSubscription(String contentId) {
        return (SubscriptionProvider.getInstance().isBookInLibraryFromSubscription(contentId));
    }

}
