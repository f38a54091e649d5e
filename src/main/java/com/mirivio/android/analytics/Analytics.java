/*
 * Builds analytics events and page views for reading sessions, store and library screens, sharing,
 * reviews, onboarding, widgets, syncing and account actions, and passes each one to the shared
 * AnalyticsService instance returned by getInstance. Each static method turns app objects such as
 * LibraryItem, Content, Origin or WidgetType into a tag, an optional numeric value and label, and
 * a set of named string pairs, then makes one or more trackEvent or trackPageView calls.
 * AnalyticsHelper supplies derived strings such as content type, monetization, ISBN and reading
 * position. The sideloaded-info preference decides whether details of sideloaded books are sent or
 * replaced with nulls.
 */
package com.mirivio.android.analytics;

import static com.mirivio.android.analytics.AnalyticsHelper.determineMonetization;
import static com.mirivio.android.analytics.AnalyticsHelper.getOnOffStringForBoolean;
import static com.mirivio.android.analytics.AnalyticsService.getInstance;

import android.text.TextUtils;
import android.util.Pair;

import com.mirivio.android.analytics.AnalyticsConstants.AnalyticEvent;
import com.mirivio.android.analytics.AnalyticsConstants.AnalyticPageView;
import com.mirivio.android.analytics.AnalyticsConstants.ContentMonetization;
import com.mirivio.android.analytics.AnalyticsConstants.FailedToOpenBookCause;
import com.mirivio.android.analytics.AnalyticsConstants.LoginType;
import com.mirivio.android.analytics.AnalyticsConstants.Origin;
import com.mirivio.android.analytics.AnalyticsConstants.SignOutOrigin;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.providers.content.FileMigrationResult;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsProvider.BooleanPrefs;
import com.mirivio.android.util.UserTracking;
import com.mirivio.android.util.images.ImageType;
import com.mirivio.android.web.URIParser.OneStoreProductType;
import com.mirivio.android.widget.WidgetType;

/**
 * Static facade with no fields, so every call reads what it needs from its arguments, the
 * preferences or the content provider at call time.
 */
public class Analytics {

    /**
     * Delegates straight to the service; this class keeps nothing of its own to start.
     */
    public static void startTracking() {
        getInstance().startTracking();
    }

    public static void trackPageView(final AnalyticPageView eventTag) {
        // A null tag is dropped silently instead of being passed to the service, so callers may
        // pass an unresolved page view without checking.
        if ( eventTag != null ) {
            getInstance().trackPageView(eventTag);
        }
    }

    public static void trackEvent(final AnalyticEvent event) {
        // Same null guard as trackPageView; the other methods here have no such guard and call
        // their arguments directly.
        if (event != null) {
            getInstance().trackEvent(event);
        }
    }

    public static void trackSignedIn(final LoginType loginType) {
        // The login type's string form is both the event label and the LoginType pair, so a null
        // loginType throws before anything is sent.
        getInstance().trackEvent(AnalyticEvent.SIGNED_IN, loginType.toString(), new Pair("LoginType", loginType.toString()));
    }

    public static void trackCreatedAccount( AnalyticsConstants.LoginType loginType )
    {
        // Mirrors trackSignedIn with the created-account tag; the same non-null rule holds for
        // loginType.
        getInstance().trackEvent( AnalyticEvent.CREATED_ACCOUNT, loginType.toString(), new Pair( "LoginType", loginType.toString() ) );
    }

    /**
     * Sends the content id, a content type that also reflects whether the item is a preview, and
     * the current file and span, so the start position of reading is recorded.
     */
    public static <T extends Content> void trackStartedReadingBook(LibraryItem<T> libraryItem) {
        Content content = libraryItem.getContent();
        getInstance().trackEvent(AnalyticEvent.START_READING_BOOK,
                new Pair("volumeid", content.getId()),
                new Pair("contenttype",
                        AnalyticsHelper.getContentType(libraryItem.getContent().getType(), libraryItem.isPreview())),
                new Pair("StartFile", AnalyticsHelper.getCurrentFile(libraryItem)),
                new Pair("StartSpan", AnalyticsHelper.getCurrentSpan(libraryItem)));
    }

    /**
     * Sends one stop event whose pairs depend on whether the content is sideloaded and whether
     * sideloaded details may be tracked; all three branches send the same eleven keys, so
     * downstream reports see one fixed set of fields.
     */
    public static <T extends Content> void trackReadingSessionStop(AnalyticEvent stopEvent,
                                                                   long secondsRead,
                                                                   int pagesTurned,
                                                                   LibraryItem<T> libraryItem,
                                                                   boolean isSessionStopUserInvoked) {
        final Content content = libraryItem.getContent();
        // Monetization is worked out once and sent in every branch, including the one that hides
        // everything else.
        final ContentMonetization monetization = determineMonetization(libraryItem);
        // Sideloaded content with tracking off: the value is forced to 0 and SecondsRead to "0"
        // whatever secondsRead was, and every identifying field is null, so only the stop tag and
        // monetization remain.
        if (content.isSideloaded() && !BooleanPrefs.SETTINGS_IS_SIDELOADED_INFO_TRACKED.get()) {
            getInstance().trackEvent(stopEvent, 0L,
                    new Pair("volumeid", null),
                    new Pair("SecondsRead", Integer.toString(0)),
                    new Pair("PagesTurned", null),
                    new Pair("StartFile", null),
                    new Pair("StartSpan", null),
                    new Pair("Monetization", monetization.getName()),
                    new Pair("UserInvoked", null),
                    new Pair("title", null),
                    new Pair("author", null),
                    new Pair("isbn", null),
                    new Pair("progress", null));
        } else if (!content.isSideloaded()) {
            // Store content: the id, reading time, page turns and start position are sent, but
            // title, author, ISBN and progress stay null.
            getInstance().trackEvent(stopEvent, secondsRead,
                    new Pair("volumeid", content.getId()),
                    new Pair("SecondsRead", Long.toString(secondsRead)),
                    new Pair("PagesTurned", Integer.toString(pagesTurned)),
                    new Pair("StartFile", AnalyticsHelper.getCurrentFile(libraryItem)),
                    new Pair("StartSpan", AnalyticsHelper.getCurrentSpan(libraryItem)),
                    new Pair("Monetization", monetization.getName()),
                    new Pair("UserInvoked", Boolean.toString(isSessionStopUserInvoked)),
                    new Pair("title", null),
                    new Pair("author", null),
                    new Pair("isbn", null),
                    new Pair("progress", null));
        } else {
            // Sideloaded content with tracking on is the only case that adds title, author, ISBN
            // and progress, since the content id alone may not identify a book that came from
            // outside the store.
            getInstance().trackEvent(stopEvent, secondsRead,
                    new Pair("volumeid", content.getId()),
                    new Pair("SecondsRead", Long.toString(secondsRead)),
                    new Pair("PagesTurned", Integer.toString(pagesTurned)),
                    new Pair("StartFile", AnalyticsHelper.getCurrentFile(libraryItem)),
                    new Pair("StartSpan", AnalyticsHelper.getCurrentSpan(libraryItem)),
                    new Pair("Monetization", monetization.getName()),
                    new Pair("UserInvoked", Boolean.toString(isSessionStopUserInvoked)),
                    new Pair("title", content.getTitle()),
                    new Pair("author", content.getAuthor()),
                    new Pair("isbn", AnalyticsHelper.getISBN(content)),
                    new Pair("progress", AnalyticsHelper.getContentProgressForAnalytics(libraryItem)));

        }
    }

    /**
     * Sends the start event with the same three-way split as trackReadingSessionStop, then a
     * second, tag-only event naming the monetization of the opened content.
     */
    public static <T extends Content> void trackReadingSessionStart(AnalyticEvent startEvent,
                                                                    LibraryItem<T> libraryItem) {
        final Content content = libraryItem.getContent();
        final ContentMonetization monetization = determineMonetization(libraryItem);
        // Sideloaded with tracking off: only monetization is kept, and position and identity
        // fields are null.
        if (content.isSideloaded() && !BooleanPrefs.SETTINGS_IS_SIDELOADED_INFO_TRACKED.get()) {
            getInstance().trackEvent(startEvent,
                    new Pair("Monetization", monetization.getName()),
                    new Pair("StartFile", null),
                    new Pair("StartSpan", null),
                    new Pair("volumeid", null),
                    new Pair("title", null),
                    new Pair("author", null),
                    new Pair("isbn", null),
                    new Pair("progress", null));
        } else if (!content.isSideloaded()) {
            // Store content: position and id are sent, descriptive fields stay null.
            getInstance().trackEvent(startEvent,
                    new Pair("Monetization", monetization.getName()),
                    new Pair("StartFile", AnalyticsHelper.getCurrentFile(libraryItem)),
                    new Pair("StartSpan", AnalyticsHelper.getCurrentSpan(libraryItem)),
                    new Pair("volumeid", content.getId()),
                    new Pair("title", null),
                    new Pair("author", null),
                    new Pair("isbn", null),
                    new Pair("progress", null));
        } else {
            // Sideloaded with tracking on: the full set, including title, author, ISBN and
            // progress.
            getInstance().trackEvent(startEvent,
                    new Pair("Monetization", monetization.getName()),
                    new Pair("StartFile", AnalyticsHelper.getCurrentFile(libraryItem)),
                    new Pair("StartSpan", AnalyticsHelper.getCurrentSpan(libraryItem)),
                    new Pair("volumeid", content.getId()),
                    new Pair("title", content.getTitle()),
                    new Pair("author", content.getAuthor()),
                    new Pair("isbn", AnalyticsHelper.getISBN(content)),
                    new Pair("progress", AnalyticsHelper.getContentProgressForAnalytics(libraryItem)));

        }
        // Runs after the start event, so the service receives the start event first and then the
        // per-monetization event; a monetization value not listed here sends no second event, as
        // the switch has no default.
        switch (monetization) {
            case FREE:
                getInstance().trackEvent(AnalyticEvent.OPENED_CONTENT_MONETIZATION_FREE);
                break;
            case PAID:
                getInstance().trackEvent(AnalyticEvent.OPENED_CONTENT_MONETIZATION_PAID);
                break;
            case PREVIEW:
                getInstance().trackEvent(AnalyticEvent.OPENED_CONTENT_MONETIZATION_PREVIEW);
                break;
            case SIDELOADED:
                getInstance().trackEvent(AnalyticEvent.OPENED_CONTENT_MONETIZATION_SIDELOADED);
                break;
            case INSTANT_PREVIEW:
                getInstance().trackEvent(AnalyticEvent.OPENED_CONTENT_MONETIZATION_INSTANT_PREVIEW);
                break;
            case SUBSCRIPTION:
                getInstance().trackEvent(AnalyticEvent.OPENED_CONTENT_MONETIZATION_SUBSCRIPTION);
                break;
        }
    }

    /**
     * Library detail page view: adds an Ownership pair from the helper, which the store detail
     * view below does not send.
     */
    public static void trackLibraryItemDetail(final ContentHolderInterface<Content> content, final String origin, final String screen) {
        getInstance().trackPageView(AnalyticPageView.LIBRARY_DETAIL,
                new Pair<String, String>("Origin", origin),
                new Pair<String, String>("Screen", screen),
                new Pair<String, String>("volumeid", content.getId()),
                new Pair<String, String>("contenttype", AnalyticsHelper.getContentTypeNoPreview(content.getContent())),
                new Pair<String, String>("Ownership", AnalyticsHelper.getContentOwnership(content).getName()),
                new Pair<String, String>("isInSubscription", Boolean.toString(AnalyticsHelper.isBookInLibraryFromSubscription(content.getId()))));
    }

    /**
     * Store counterpart of trackLibraryItemDetail; it takes a plain Content, so there is no
     * ownership to report.
     */
    public static void trackStoreItemDetail(final Content content, final String origin, final String screen) {
        getInstance().trackPageView(AnalyticPageView.STORE_DETAIL,
                new Pair<String, String>("Origin", origin),
                new Pair<String, String>("Screen", screen),
                new Pair<String, String>("volumeid", content.getId()),
                new Pair<String, String>("contenttype", AnalyticsHelper.getContentTypeNoPreview(content)),
                new Pair<String, String>("isInSubscription", Boolean.toString(AnalyticsHelper.isBookInLibraryFromSubscription(content.getId()))));
    }

    /**
     * The same percentage travels three ways: as the numeric value, as the label and as the
     * progress pair; for 42 the value is 42 and both strings are "42".
     */
    public static void trackReadingProgress(final String contentId, final int percentProgress) {
        final String progressAsString = Integer.toString(percentProgress);
        getInstance().trackEvent(AnalyticEvent.BOOK_PROGRESS, percentProgress, progressAsString,
                new Pair<String, String>("volumeid", contentId),
                new Pair<String, String>("progress", progressAsString));
    }

    public static void trackDictionaryLookup(final String contentId,
                                             final String dictionary,
                                             final String word) {
        // The dictionary name is lowercased before use as label and pair, so "Oxford" and "oxford"
        // are grouped together; a null dictionary throws here.
        final String dict = dictionary.toLowerCase();
        getInstance().trackEvent(AnalyticEvent.DICTIONARY_LOOKUP,
                dict,
                new Pair<String, String>("volumeid", contentId),
                new Pair<String, String>("dictionary", dict),
                new Pair<String, String>("Word", word));
    }

    public static void trackContentDownload(final LibraryItem<Content> libraryItem) {
        // The size comes back from the content provider in bytes as an int.
        final int contentSizeBytes = SaxLiveContentProvider.getInstance().getVolumeSize(libraryItem.getId());
        // The size is rounded to the nearest whole mebibyte. For example, 3,145,728 bytes gives 3,
        // and 1,572,864 bytes (1.5 MiB) gives 2.
        final int contentSizeMegabytes = Math.round(contentSizeBytes / 1048576f);
        // The rounded megabyte count is the event value, and monetization is the only pair.
        getInstance().trackEvent(AnalyticEvent.DOWNLOAD_CONTENT, contentSizeMegabytes,
                new Pair("Monetization", determineMonetization(libraryItem).getName()) );
    }

    public static void trackContentArchive(final String contentId) {
        final int contentSizeBytes = SaxLiveContentProvider.getInstance().getVolumeSize(contentId);
        // Integer division truncates instead of rounding: 1,572,864 bytes gives 1, and anything
        // under 1,048,576 bytes gives 0.
        final int contentSizeMegabytes = contentSizeBytes / 1048576;
        getInstance().trackEvent(AnalyticEvent.REMOVE_CONTENT_ARCHIVE, contentSizeMegabytes);
    }

    public static void trackContentDelete(final String contentId) {
        final int contentSizeBytes = SaxLiveContentProvider.getInstance().getVolumeSize(contentId);
        // Same truncating byte-to-megabyte step as trackContentArchive, under the delete tag.
        final int contentSizeMegabytes = contentSizeBytes / 1048576;
        getInstance().trackEvent(AnalyticEvent.REMOVE_CONTENT_DELETE, contentSizeMegabytes);
    }

    public static void trackSideloadedContent(String isbn,
                                              String title,
                                              String author,
                                              String fileType,
                                              String chapterFiles) {
        // Read once so the ISBN substitution and the branch below agree on the same setting.
        final boolean isTracked = BooleanPrefs.SETTINGS_IS_SIDELOADED_INFO_TRACKED.get();
        final String unknown = "unknown";

        // The ISBN becomes "unknown" when it is null or empty, or whenever tracking is off; with
        // tracking off the label is therefore always "unknown", whatever was passed.
        if (TextUtils.isEmpty(isbn) || !isTracked) {
            isbn = unknown;
        }

        if (isTracked) {
            // Tracking on: the real title, author, file type and chapter files are sent, and the
            // ISBN pair matches the label, so an empty ISBN shows as "unknown" in both.
            getInstance().trackEvent(AnalyticEvent.SIDELOAD, isbn,
                    new Pair("title", title),
                    new Pair("isbn", isbn),
                    new Pair("author", author),
                    new Pair("filetype", fileType),
                    new Pair("chapterfiles", chapterFiles));
        } else {
            // Tracking off: the event still fires so sideloads can be counted, but every pair is
            // null.
            getInstance().trackEvent(AnalyticEvent.SIDELOAD, isbn,
                    new Pair("title", null),
                    new Pair("isbn", null),
                    new Pair("author", null),
                    new Pair("filetype", null),
                    new Pair("chapterfiles", null));
        }
    }

    public static void trackTileClick(String tileName) {
        final String unknown = "unknown";
        // A null or empty tile name is sent as "unknown"; the name is both label and TileType
        // pair.
        if (TextUtils.isEmpty(tileName)) {
            tileName = unknown;
        }
        getInstance().trackEvent(AnalyticEvent.TILE_SELECTED, tileName,
                new Pair("TileType", tileName));
    }

    public static void trackWebStorePurchasePageView(final String contentId, final OneStoreProductType productType) {
        final String unknownId = "unknown";
        // Null or empty ids become "unknown" before being used in either the purchase event or the
        // page view.
        String safeContentId = TextUtils.isEmpty(contentId) ? unknownId : contentId;
        AnalyticPageView storeTag;
        if (productType == null) {
            storeTag = AnalyticPageView.STORE_PURCHASE_UNKNOWN;
            // Each branch sends the purchase event first, so the service receives it before the
            // page view sent at the end of the method.
            trackPurchaseEvent(safeContentId, null);
        } else {
            switch (productType) {
                // Store product types map to content types: book to Volume, while subscription and
                // issue both map to Magazine and share the magazine page view.
                case book:
                    storeTag = AnalyticPageView.STORE_PURCHASE_BOOK;
                    trackPurchaseEvent(safeContentId, ContentType.Volume);
                    break;
                case subscription:
                case issue:
                    storeTag = AnalyticPageView.STORE_PURCHASE_MAGAZINE;
                    trackPurchaseEvent(safeContentId, ContentType.Magazine);
                    break;
                // Any other product type is handled like a null type.
                default:
                    storeTag = AnalyticPageView.STORE_PURCHASE_UNKNOWN;
                    trackPurchaseEvent(safeContentId, null);
                    break;
            }
        }
        // Page view tag chosen by the branches above, with the already cleaned id.
        getInstance().trackPageView(storeTag,
                new Pair<String, String>("volumeid", safeContentId));
    }

    public static void trackPurchaseEvent(final String contentId, final ContentType productType) {
        final String unknownId = "unknown";
        // Repeats the "unknown" substitution because this method is public and may be called
        // without trackWebStorePurchasePageView.
        String safeId = TextUtils.isEmpty(contentId) ? unknownId : contentId;
        AnalyticEvent purchaseTag;
        if (productType == null) {
            purchaseTag = AnalyticEvent.STORE_PURCHASE_UNKNOWN;
        } else {
            // Volume maps to the book tag and Magazine to the magazine tag; any other content
            // type, like null, falls to the unknown tag.
            switch (productType) {
                case Volume:
                    purchaseTag = AnalyticEvent.STORE_PURCHASE_BOOK;
                    break;
                case Magazine:
                    purchaseTag = AnalyticEvent.STORE_PURCHASE_MAGAZINE;
                    break;
                default:
                    purchaseTag = AnalyticEvent.STORE_PURCHASE_UNKNOWN;
                    break;
            }
        }
        // Counts a purchase in UserTracking for every product type, the unknown ones included,
        // before the analytics event is sent.
        UserTracking.INSTANCE.trackPurchaseBook();
        getInstance().trackEvent(purchaseTag, new Pair("volumeid", safeId));
    }

    public static void trackAddFreeContent(final String contentId, final boolean isPreview, final ContentType contentType) {
        AnalyticEvent addFreeContentTag;
        // The preview flag is checked first, so a preview is reported as a preview whatever its
        // content type; only non-previews are split into book, magazine or unknown.
        if (isPreview) {
            addFreeContentTag = AnalyticEvent.ADD_FREE_CONTENT_PREVIEW;
        } else if (contentType == ContentType.Volume) {
            addFreeContentTag = AnalyticEvent.ADD_FREE_CONTENT_BOOK;
        } else if (contentType == ContentType.Magazine) {
            addFreeContentTag = AnalyticEvent.ADD_FREE_CONTENT_MAGAZINE;
        } else {
            addFreeContentTag = AnalyticEvent.ADD_FREE_CONTENT_UNKNOWN;
        }
        // The id is passed as given here, without the "unknown" substitution used by the purchase
        // methods.
        getInstance().trackEvent(addFreeContentTag, new Pair("volumeid", contentId));
        // Also records which overview button was used: preview for previews, download otherwise.
        if (isPreview) {
            UserTracking.INSTANCE.trackOverviewButtonPreview();
        } else {
            UserTracking.INSTANCE.trackOverviewButtonDownload();
        }
    }

    public static void trackWidgetAdded(final WidgetType widgetType) {
        String widgetTag;
        // A null widget type is reported as "unknown"; otherwise the type supplies its own
        // analytics name, used both as label and widgettype pair.
        if (widgetType == null) {
            widgetTag = "unknown";
        } else {
            widgetTag = widgetType.getAnalyticsName();
        }
        getInstance().trackEvent(AnalyticEvent.WIDGET_ADD, widgetTag, new Pair("widgettype", widgetTag));
    }

    public static void trackWidgetRemoved(final WidgetType widgetType) {
        String widgetTag;
        // Same name resolution as trackWidgetAdded, under the remove tag.
        if (widgetType == null) {
            widgetTag = "unknown";
        } else {
            widgetTag = widgetType.getAnalyticsName();
        }
        getInstance().trackEvent(AnalyticEvent.WIDGET_REMOVE, widgetTag, new Pair("widgettype", widgetTag));
    }

    public static void trackWidgetAction(String widgetName) {
        final String unknown = "unknown";
        // Takes a free-form name instead of a WidgetType, so null or empty names are swapped for
        // "unknown".
        if (TextUtils.isEmpty(widgetName)) {
            widgetName = unknown;
        }
        getInstance().trackEvent(AnalyticEvent.WIDGET_ACTION, widgetName, new Pair("widgettype", widgetName));
    }

    public static void trackMarkAsClosed(final double percentProgress, final String contentId) {
        // The input is a fraction and is scaled to a whole percent: 0.456 becomes 45.6 and rounds
        // to 46, sent as the value and as the progress string "46".
        final long percent100 = Math.round(percentProgress * 100d);
        getInstance().trackEvent(AnalyticEvent.MARK_AS_CLOSED, Math.round(percent100),
                new Pair("progress", Long.toString(percent100)), new Pair("volumeid", contentId));
    }

    public static void trackHomeCurrentReadsDecayedItemClick(final boolean readFinded, final String contentId, final long percentProgress) {
        // The boolean is sent as "Yes" or "No" in the label; progress is already a whole number
        // and is sent as its decimal string.
        final String readFindedString = readFinded ? "Yes" : "No";
        getInstance().trackEvent(AnalyticsConstants.AnalyticEvent.HOME_CURRENT_READS_DECAYED_ITEM, readFindedString,
                new Pair("volumeid", contentId), new Pair("progress", percentProgress + ""));
    }

    public static void trackBundledItemClick(final String bundledItemName, final long index, final String screenName) {
        // The index is both the numeric value and the index pair, with the item name as label.
        getInstance().trackEvent(AnalyticsConstants.AnalyticEvent.ALL_ITEMS_BUNDLED_ITEM, index, bundledItemName,
                new Pair<String, String>("BundledItemName", bundledItemName),
                new Pair<String, String>("index", index + ""),
                new Pair<String, String>("Screen", screenName));
    }

    public static void trackKoboNewsItem(final String title) {
        // Page view with the news title as label and title pair.
        getInstance().trackPageView(AnalyticPageView.KOBO_NEWS_ITEM, title, new Pair<String, String>("title", title));
    }

    public static void trackFontChange(final String fontName) {
        // Only the font name as label, with no pairs.
        getInstance().trackEvent(AnalyticEvent.CHANGE_FONT, fontName);
    }

    public static void trackFontSizeChange(final int newSize) {
        // The new size is the numeric value, with no pairs.
        getInstance().trackEvent(AnalyticEvent.FONT_SETTING_SIZE, newSize);
    }

    public static void trackFrictionlessCardShown(final int cardIndex, final String volumeId) {
        // Card index as value and index pair, with the volume id.
        getInstance().trackEvent(AnalyticEvent.FRICTIONLESS_READING_SHOWN, cardIndex, new Pair<String, String>("index", cardIndex + ""), new Pair<String, String>("volumeid", volumeId));
    }

    public static void trackOpenFrictionlessContent(final int size) {
        // The count of opened items is the value and the count pair.
        getInstance().trackEvent(AnalyticEvent.OPEN_CONTENT_RELATED_PREVIEWS, size, new Pair("count", size + ""));
    }

    public static void trackFrictionlessAddToLibrary(final String volumeId) {
        // The three frictionless actions below send only the volume id, under the add-to-library,
        // info and read tags.
        getInstance().trackEvent(AnalyticEvent.FRICTIONLESS_ACTION_QUEUE, new Pair("volumeid", volumeId));
    }

    public static void trackFrictionlessInfo(final String volumeId) {
        getInstance().trackEvent(AnalyticEvent.FRICTIONLESS_ACTION_INFO, new Pair("volumeid", volumeId));
    }

    public static void trackFrictionlessRead(final String volumeId) {
        getInstance().trackEvent(AnalyticEvent.FRICTIONLESS_ACTION_READ, new Pair("volumeid", volumeId));
    }

    public static void trackReviewContentValidationTooFewChars(final int fewChars) {
        // The character count is the value and the count pair; the too-many method below does the
        // same with its own tag.
        getInstance().trackEvent(AnalyticEvent.REVIEW_CONTENT_VALIDATION_TOO_FEW_CHARS, fewChars, new Pair("count", fewChars + ""));
    }

    public static void trackReviewContentValidationTooManyChars(final int manyChars) {
        getInstance().trackEvent(AnalyticEvent.REVIEW_CONTENT_VALIDATION_TOO_MANY_CHARS, manyChars, new Pair("count", manyChars + ""));
    }

    public static void trackReviewSubmitSuccessfull(final String volumeId, final String title) {
        // Regular and Facebook review submissions send the same id and title under different tags.
        getInstance().trackEvent(AnalyticEvent.REVIEW_CONTENT_SUCCESSFUL_SUBMISSION, new Pair("volumeid", volumeId), new Pair("title", title));
    }

    public static void trackReviewFBSubmitSuccessfull(final String volumeId, final String title) {
        getInstance().trackEvent(AnalyticEvent.REVIEW_CONTENT_FB_SUCCESSFUL_SUBMISSION, new Pair("volumeid", volumeId), new Pair("title", title));
    }

    public static void trackReviewThankYouRelatedBooks(final int relatedBooks) {
        // The three thank-you methods share one shape: the number of books shown is the value and
        // the count pair.
        getInstance().trackEvent(AnalyticEvent.REVIEW_THANKYOU_RELATED_BOOKS, relatedBooks, new Pair("count", relatedBooks + ""));
    }

    public static void trackReviewThankYouReviewBooks(final int reviewBooks) {
        getInstance().trackEvent(AnalyticEvent.REVIEW_THANKYOU_LIBRARY_BOOKS_TO_REVIEW, reviewBooks, new Pair("count", reviewBooks + ""));
    }

    public static void trackReviewThankYouNextReads(final int nextReads) {
        getInstance().trackEvent(AnalyticEvent.REVIEW_THANKYOU_NEXT_READS, nextReads, new Pair("count", nextReads + ""));
    }

    public static void trackRateBookFromWriteReviewPage(final String volumeId, final String title, final int rating) {
        // The star rating is the value and the stars pair, alongside id and title.
        getInstance().trackEvent(AnalyticEvent.RATE_BOOK_FROM_WRITE_REVIEW_PAGE, rating, new Pair("volumeid", volumeId), new Pair("title", title), new Pair("stars", rating + ""));
    }

    public static void trackTasteProfileQuestionDisplayed( final String questionId ) {
        // The four taste-profile methods send the question id as label and QuestionID pair under
        // their own tag.
        getInstance().trackEvent( AnalyticEvent.TASTE_PROFILE_QUESTION_DISPLAYED, questionId, new Pair("QuestionID", questionId) );
    }

    public static void trackTasteProfileSeeAnotherQuestion( final String questionId ) {
        getInstance().trackEvent( AnalyticEvent.TASTE_PROFILE_SEE_ANOTHER_QUESTION, questionId, new Pair("QuestionID", questionId) );
    }

    public static void trackTasteProfileQuestionAnswered( final String questionId ) {
        getInstance().trackEvent( AnalyticEvent.TASTE_PROFILE_QUESTION_ANSWERED, questionId, new Pair("QuestionID", questionId) );
    }

    public static void trackTasteProfileSeeCannotFindBook( final String questionId ) {
        getInstance().trackEvent( AnalyticEvent.TASTE_PROFILE_CANNOT_FIND_BOOK, questionId, new Pair("QuestionID", questionId) );
    }

    public static void trackFteSwitchList(final String listName) {
        // The list name is both label and ListName pair.
        getInstance().trackEvent(AnalyticEvent.FTE_SwitchList, listName, new Pair("ListName", listName));
    }

    public static void trackFteRxFteSkip() {
        // Tag-only events with no value or pairs.
        getInstance().trackEvent(AnalyticEvent.FTE_RXFTESkip);
    }

    public static void trackFteRxFteFinished() {
        getInstance().trackEvent(AnalyticEvent.FTE_RXFTEFinished);
    }

    public static void trackFteReadingMenuBuy(final String volumeId, final String title) {
        // The reading-menu, exit-preview and end-of-preview methods below all send just volume id
        // and title under their own tag.
        getInstance().trackEvent(AnalyticEvent.FTE_ReadingMenuBuy, new Pair("volumeid", volumeId), new Pair("title", title));
    }

    public static void trackFteReadingMenuSavePreview(final String volumeId, final String title) {
        getInstance().trackEvent(AnalyticEvent.FTE_ReadingMenuSavePreview, new Pair("volumeid", volumeId), new Pair("title", title));
    }

    public static void trackFteExitPreviewBuy(final String volumeId, final String title) {
        getInstance().trackEvent(AnalyticEvent.FTE_ExitPreviewBuy, new Pair("volumeid", volumeId), new Pair("title", title));
    }

    public static void trackFteExitPreviewSavePreview(final String volumeId, final String title) {
        getInstance().trackEvent(AnalyticEvent.FTE_ExitPreviewSavePreview, new Pair("volumeid", volumeId), new Pair("title", title));
    }

    public static void trackFteExitPreviewDismiss(final String volumeId, final String title) {
        getInstance().trackEvent(AnalyticEvent.FTE_ExitPreviewDismiss, new Pair("volumeid", volumeId), new Pair("title", title));
    }

    public static void trackRxEndOfPreviewBuy(final String volumeId, final String title) {
        getInstance().trackEvent(AnalyticEvent.RX_EndOfPreviewBuy, new Pair("volumeid", volumeId), new Pair("title", title));
    }

    public static void trackShareBook(final boolean isFacebookSharing, final String bookId, final String title) {
        // One method for both share targets; the flag only changes the tag.
        final AnalyticEvent event = isFacebookSharing ? AnalyticEvent.SHARE_BOOK_FACEBOOK : AnalyticEvent.SHARE_BOOK;
        getInstance().trackEvent(event, new Pair("volumeid", bookId), new Pair("title", title));
    }

    public static void trackShareAnnotation(final boolean isFacebookSharing) {
        // Annotation shares carry no book details, only the tag picked from the flag.
        final AnalyticEvent event = isFacebookSharing ? AnalyticEvent.SHARE_ANNOTATION_FACEBOOK : AnalyticEvent.SHARE_ANNOTATION;
        getInstance().trackEvent(event);
    }

    /**
     * Sends two events: one keyed by the target service and one keyed by the quoted volume's id
     * and title, so shares can be counted per service and per book.
     */
    public static void trackTextQuoteShare(final Content quotedFromVolume, final String sharedToService) {
        getInstance().trackEvent(AnalyticEvent.TEXT_QUOTE_SHARE, sharedToService);
        getInstance().trackEvent(AnalyticEvent.TEXT_QUOTE_SHARE_BOOK, quotedFromVolume.getId(),
                new Pair("volumeid", quotedFromVolume.getId()),
                new Pair("title", quotedFromVolume.getTitle()));
    }

    /**
     * Sends three events: by service, by book (id and title) and by photo theme.
     */
    public static void trackPhotoQuoteShare(final Content quotedFromVolume, final String sharedToService, final String photoTheme) {
        getInstance().trackEvent(AnalyticEvent.PHOTO_QUOTE_SHARE, sharedToService);
        getInstance().trackEvent(AnalyticEvent.PHOTO_QUOTE_SHARE_BOOK, quotedFromVolume.getId(),
                new Pair("volumeid", quotedFromVolume.getId()),
                new Pair("title", quotedFromVolume.getTitle()));
        getInstance().trackEvent(AnalyticEvent.PHOTO_QUOTE_SHARE_THEME, photoTheme,
                new Pair("ThemeName", photoTheme));
    }

    public static void trackEventWithSessionAndOrigin(AnalyticEvent tag, Origin origin,
            String screenName) {
        // The origin's string form is both label and Origin pair, so origin must not be null.
        getInstance().trackEvent(tag, origin.toString()
                , new Pair<String, String>("Screen", screenName)
                , new Pair<String, String>("Origin", origin.toString()));
    }

    public static void trackMenuClicked(AnalyticEvent tag, Origin origin,
            String uniqueScreenView, String volumeId) {
        // Like trackEventWithSessionAndOrigin, plus the volume id.
        getInstance().trackEvent(tag, origin.toString()
                , new Pair<String, String>("Screen", uniqueScreenView)
                , new Pair<String, String>("Origin", origin.toString())
                , new Pair<String, String>("volumeid", volumeId));
    }
    public static void trackMarkAsFinished(Origin origin, String screenName, String volumeId, long progress) {
        // Progress is the numeric value and also the progress pair string, next to the origin
        // label, screen and volume id.
        getInstance().trackEvent(AnalyticEvent.MARK_AS_FINISHED, progress, origin.toString()
                , new Pair<String, String>("Screen", screenName)
                , new Pair<String, String>("Origin", origin.toString())
                , new Pair<String, String>("volumeid", volumeId)
                , new Pair<String, String>("progress", progress + ""));
    }

    public static void trackManualSync(final Origin origin, final long timeSinceLastSyncMillis, final String screenName) {
        // Milliseconds become whole seconds by truncating division: 90,500 ms gives 90, used as
        // the value and the SecondsSinceLastSync pair.
        getInstance().trackEvent(AnalyticEvent.MANUAL_SYNC, timeSinceLastSyncMillis / 1000, origin.toString()
                , new Pair<String, String>("Screen", screenName)
                , new Pair<String, String>("Origin", origin.toString())
                , new Pair<String, String>("SecondsSinceLastSync", timeSinceLastSyncMillis / 1000 + ""));
    }

    public static void trackFTEGoogleSignInAccountCollision(final String appIdentityProviderName) {
        // The colliding provider name is both label and CollisionIdentityProvider pair; the
        // Facebook variant below sends the same shape.
        getInstance().trackEvent(AnalyticEvent.FTE_GOOGLE_SIGN_IN_ACCOUNT_COLLISION,
                appIdentityProviderName, new Pair("CollisionIdentityProvider", appIdentityProviderName) );
    }

    public static void trackFTEFacebookSignInAccountCollision(final String appIdentityProviderName) {
        getInstance().trackEvent(AnalyticEvent.FTE_FACEBOOK_SIGN_IN_ACCOUNT_COLLISION,
                appIdentityProviderName, new Pair("CollisionIdentityProvider", appIdentityProviderName));
    }

    public static void trackNativeQuickBuyView(String contentId) {
        // The quick-buy methods here send only the content id: one page view when the flow is
        // shown, then events for promo code, completed purchase and the two error cases.
        getInstance().trackPageView( AnalyticPageView.NATIVE_QUICK_BUY, new Pair<>( "volumeid", contentId ) );
    }

    public static void trackNativeQuickBuyPromoCode(String contentId) {
        getInstance().trackEvent( AnalyticEvent.NATIVE_QUICK_BUY_PROMO_CODE, new Pair<>( "volumeid", contentId ) );
    }

    public static void trackNativeQuickBuyPurchaseCompleted(String contentId) {
        getInstance().trackEvent( AnalyticEvent.NATIVE_QUICK_BUY_PURCHASE_COMPLETED, new Pair<>( "volumeid", contentId ) );
    }

    public static void trackNativeQuickBuyNoBillingInfoError(String contentId) {
        getInstance().trackEvent( AnalyticEvent.NATIVE_QUICK_BUY_NO_BILLING_INFO_ERROR, new Pair<>( "volumeid", contentId ) );
    }

    public static void trackNativeQuickBuyGeneralError(String contentId) {
        getInstance().trackEvent( AnalyticEvent.NATIVE_QUICK_BUY_GENERAL_ERROR, new Pair<>( "volumeid", contentId ) );
    }

    public static void trackKoboSuperPointsUpgradeToVip(final String screen,
                                                        final AnalyticsConstants.Origin origin,
                                                        final String productId,
                                                        final ContentType contentType,
                                                        boolean isPreview) {
        // The content type string also reflects the preview flag.
        final String contentTypeString = AnalyticsHelper.getContentType(contentType, isPreview);
        getInstance().trackEvent(AnalyticEvent.KOBO_SUPER_POINTS_UPGRADE_TO_VIP, origin.toString(),
                new Pair("Screen", screen),
                new Pair("Origin", origin.toString()),
                new Pair("volumeid", productId ),
                new Pair("contenttype", contentTypeString));
    }

    public static void trackKoboSuperPointsRedeem(final String screen,
                                                  final AnalyticsConstants.Origin origin,
                                                  final String productId,
                                                  final ContentType contentType,
                                                  final boolean isPreview,
                                                  final boolean haveEnoughPoints) {
        final String contentTypeString = AnalyticsHelper.getContentType(contentType, isPreview);
        // The points check is sent as "Yes" or "No" in the HaveEnoughPoints pair; the label is the
        // origin.
        final String haveEnoughPointsString = haveEnoughPoints ? "Yes" : "No";

        getInstance().trackEvent(AnalyticEvent.KOBO_SUPER_POINTS_REDEEM, origin.toString(),
                new Pair("Screen", screen),
                new Pair("Origin", origin.toString()),
                new Pair("volumeid", productId ),
                new Pair("contenttype", contentTypeString),
                new Pair("HaveEnoughPoints", haveEnoughPointsString));
    }

    public static void trackKoboSuperPointsGoToDashboard(final String screen,
                                                         final AnalyticsConstants.Origin origin) {
        // Page view with screen and origin only; origin must not be null.
        getInstance().trackPageView(AnalyticPageView.KOBO_SUPER_POINTS_GO_TO_DASHBOARD,
                new Pair<String, String>("Screen", screen),
                new Pair<String, String>("Origin", origin.toString()));
    }

    public static void trackAllItemsBooksTabItem(String contentId) {
        // The five all-items tab methods and the current-reads method below each send only the
        // content id under their own tag.
        getInstance().trackEvent( AnalyticEvent.ALL_ITEMS_BOOKS_TAB_ITEM, new Pair<>( "volumeid", contentId ) );
    }

    public static void trackAllItemsAuthorsTabItem(String contentId) {
        getInstance().trackEvent( AnalyticEvent.ALL_ITEMS_AUTHORS_TAB_ITEM, new Pair<>( "volumeid", contentId ) );
    }

    public static void trackAllItemsSeriesTabItem(String contentId) {
        getInstance().trackEvent( AnalyticEvent.ALL_ITEMS_SERIES_TAB_ITEM, new Pair<>( "volumeid", contentId ) );
    }

    public static void trackAllItemsMagazinesTabItem(String contentId) {
        getInstance().trackEvent( AnalyticEvent.ALL_ITEMS_MAGAZINES_TAB_ITEM, new Pair<>( "volumeid", contentId ) );
    }

    public static void trackAllItemsCollectionsTabItem(String contentId) {
        getInstance().trackEvent( AnalyticEvent.ALL_ITEMS_COLLECTIONS_TAB_ITEM, new Pair<>( "volumeid", contentId ) );
    }

    public static void trackCurrentReadsItem(String contentId) {
        getInstance().trackEvent( AnalyticEvent.CURRENT_READS_ITEM, new Pair<>( "volumeid", contentId ) );
    }

    public static void trackFilterSelected(String type, String screen) {
        // The filter type is both label and Type pair, with the screen.
        getInstance().trackEvent( AnalyticEvent.FILTER_SELECTED, type, new Pair<>( "Screen", screen ), new Pair<>("Type", type) );
    }

    public static void trackInstantPreviewViewed(String contentId) {
        // Only the content id, as a volumeid pair.
        getInstance().trackEvent(AnalyticEvent.INSTANT_PREVIEW_VIEWED, new Pair("volumeid", contentId));
    }

    public static void trackFolderMigration(boolean successfulMigration, FileMigrationResult migrationResult) {
        // On success only the tag is sent and migrationResult is never read, so it may be null; on
        // failure it must be non-null because each of its flags is read.
        if (successfulMigration) {
            getInstance().trackEvent(AnalyticEvent.FOLDER_MIGRATION_SUCCESSFUL);
        } else {
            // Each migration step's success flag is sent as "true" or "false", so a report can
            // show which step failed.
            getInstance().trackEvent(AnalyticEvent.FOLDER_MIGRATION_FAILED,
                    new Pair("MigratedEpubsDir", Boolean.toString(migrationResult.epubDirMigrationSuccess)),
                    new Pair("MigratedDatabase", Boolean.toString(migrationResult.databaseMigrationSuccess)),
                    new Pair("MigratedImagesDir", Boolean.toString(migrationResult.imagesDirMigrationSuccess)),
                    new Pair("MigratedPackagesDir", Boolean.toString(migrationResult.packagesDirMigrationSuccess)),
                    new Pair("MigratedAllFiles", Boolean.toString(migrationResult.fileMigrationSuccess)));
        }
    }

    public static void trackFullScreenCoverOpened(final String volumeId, final ImageType imageType) {
        // The image type supplies its own string for the imagetype pair; a null imageType throws
        // here.
        getInstance().trackEvent(AnalyticEvent.FULL_SCREEN_COVER_OPENED,
                new Pair("volumeid", volumeId),
                new Pair("imagetype", imageType.getImageTypeString()));
    }

    public static void trackNotificationsToggle(final boolean enabled) {
        // The helper maps the flag to its on or off string, used as label and Enabled pair.
        final String enabledString = getOnOffStringForBoolean(enabled);
        getInstance().trackEvent(AnalyticEvent.PUSH_NOTIFICATIONS_TOGGLE, enabledString, new Pair("Enabled", enabledString));
    }

    public static void trackAppStartTime( final long seconds ) {
        // Seconds are sent both as the value and, as a decimal string, in the Time pair.
        final Pair<String, String> timePair = Pair.create("Time", String.valueOf(seconds));
        getInstance().trackEvent(AnalyticEvent.APP_START_TIME, seconds, timePair);
    }

    public static void trackSignedOut( SignOutOrigin origin ) {

        // The sign-out origin is both label and Origin pair, so it must not be null.
        getInstance().trackEvent(AnalyticEvent.SIGNED_OUT, origin.toString(), new Pair( "Origin", origin.toString() ));
    }


    public static void trackFailedToOpenBookEvent(FailedToOpenBookCause cause) {
        // The cause supplies its own analytics string, used as label and Cause pair.
        getInstance().trackEvent(AnalyticEvent.FAILED_TO_OPEN_BOOK, cause.getAnalyticsValue(), new Pair("Cause", cause.getAnalyticsValue()));
    }

    public static void trackSubscribeOrRenewSubscriptionEvent(String screenName, String contentId, boolean renewSubscription) {
        // The flag only picks the tag: renewal or first subscription; screen and content id are
        // sent either way.
        final AnalyticEvent event = renewSubscription ? AnalyticEvent.RENEW_SUBSCRIPTION : AnalyticEvent.SUBSCRIBE;
        getInstance().trackEvent(event,
                new Pair("Screen", screenName), new Pair( "volumeid", contentId ) );
    }

}
