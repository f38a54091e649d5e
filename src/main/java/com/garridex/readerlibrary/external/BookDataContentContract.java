package com.garridex.readerlibrary.external;

import android.content.UriMatcher;
import android.net.Uri;

import com.garridex.readerlibrary.content.BookListSortType;
import com.garridex.readerlibrary.content.BookListType;

import java.util.HashSet;

import org.json.JSONArray;

/**
 * Contract for the book data content provider. Every URI constant and the matcher are built from
 * AUTHORITY when the class is initialized, so any change to the paths or the authority must keep
 * the builders and the matcher in step.
 */
public final class BookDataContentContract {
    public static final String PACKAGE_NAME = "com.mirivio.android.tw";
    public static final String SCHEME = "content://";
    public static final String READER_DOWNLOAD_COUNT_STATUS = "num_downloading";
    public static final String READER_PAUSED_COUNT_STATUS = "num_paused";

    public static final int BOOK_DATA_CONTENT_TYPE_VOLUME = 1;
    public static final int BOOK_DATA_CONTENT_TYPE_MAGAZINE = 2;
    public static final int BOOK_DATA_CONTENT_TYPE_STACK = 3;

    public static final String BOOK_DATA_COLUMN_RATING = "rating";
    public static final String BOOK_DATA_COLUMN_USER_RATING = "user_rating";
    public static final String BOOK_DATA_COLUMN_IS_NEW = "is_new";
    public static final String BOOK_DATA_COLUMN_URL = "content_url";
    public static final String BOOK_DATA_COLUMN_CONTENT_TYPE = "content_type";
    public static final String BOOK_DATA_COLUMN_TITLE = "title";
    public static final String BOOK_DATA_COLUMN_AUTHOR = "author";
    public static final String BOOK_DATA_COLUMN_STACK_DESCRIPTION = "stack_description";
    public static final String BOOK_DATA_COLUMN_DATE_LAST_READ = "date_last_read";
    public static final String BOOK_DATA_COLUMN_IS_OPENABLE = "is_openable";
    public static final String BOOK_DATA_COLUMN_IS_OPEN = "is_open";
    public static final String BOOK_DATA_COLUMN_DOWNLOAD_PROGRESS = "download_progress";
    public static final String BOOK_DATA_COLUMN_DOWNLOAD_STATUS = "download_status";
    public static final String BOOK_DATA_COLUMN_BOOKMARK_PROGRESS = "bookmark_progress";
    public static final String BOOK_DATA_COLUMN_IMAGE_KEY = "image_key";
    public static final String BOOK_DATA_COLUMN_CAN_PROGRESSIVE_DOWNLOAD = "is_progressive_download";
    public static final String BOOK_DATA_COLUMN_IS_FINISHED = "is_finished";
    public static final String BOOK_DATA_COLUMN_IN_LIBRARY = "in_library";
    public static final String BOOK_DATA_COLUMN_MAG_PUBLICATION_ID = "mag_publication_id";
    public static final String BOOK_DATA_COLUMN_MAG_PUBLICATION_NAME = "mag_publication_name";
    public static final String BOOK_DATA_COLUMN_MAG_PUBLICATION_DATE = "mag_publication_date";
    public static final String BOOK_DATA_COLUMN_MAG_COUNT = "mag_new_count";
    public static final String BOOK_DATA_COLUMN_MAG_ISSUE_NUMBER = "mag_issue_number";
    public static final String BOOK_DATA_COLUMN_MAG_DELIVERY_FREQUENCY = "mag_delivery_frequency";

    public static final String BOOK_DATA_COLUMN_PRICE_CURRENCY_CODE = "price_currency_code";
    public static final String BOOK_DATA_COLUMN_PRICE_AMOUNT = "price_amount";
    public static final String BOOK_DATA_COLUMN_ACCESSIBILITY = "accessibility";

    // Paths for passed in URIs.
    public static final String BOOK_DATA_PATH = "bookdata";
    public static final String BOOK_DATA_BATCH_PATH = "bookdata_batch";
    public static final String DOWNLOAD_STATUS_PATH = "download_status";
    public static final String DOWNLOAD_PROGRESS_PATH = "download_progress";
    public static final String BOOK_LIST_ALL_PATH = "booklist_all";
    public static final String BOOK_LIST_IM_READING_PATH = "booklist_im_reading";
    public static final String BOOK_LIST_FINISHED_PATH = "booklist_finished";
    public static final String BOOK_LIST_PREVIEWS_PATH = "booklist_previews";
    public static final String BOOK_LIST_MAGAZINES_PATH = "booklist_magazines";
    public static final String BOOK_LIST_BOOKS_PATH = "booklist_books";
    public static final String BOOK_LIST_STACKS_PATH = "booklist_stacks";

    public static final String DOWNLOAD_COUNT_PATH = "download_count";

    public static final String MAGAZINE_CURRENT_ISSUE_PATH = "magazine_current_issue";
    public static final String MAGAZINE_NEW_ITEM_COUNT_PATH = "magazine_new_item_count";
    /**
     * Not final, but BASE_URI, every URI constant and sUriMatcher copy its value once during class
     * initialization. Assigning it later does not change any of them.
     */
    public static String AUTHORITY = PACKAGE_NAME + ".providers.external.BookDataContentProvider";


    public static final Uri BASE_URI = Uri.parse(SCHEME + AUTHORITY);

    // Complete URIs for querying with.
    public static final Uri BOOK_DATA_URI =
            Uri.parse(SCHEME + AUTHORITY + "/" + BOOK_DATA_PATH);
    public static final Uri BOOK_DATA_BATCH_URI =
            Uri.parse(SCHEME + AUTHORITY + "/" + BOOK_DATA_BATCH_PATH);
    public static final Uri DOWNLOAD_STATUS_URI = Uri.parse(SCHEME + AUTHORITY + "/" +
            DOWNLOAD_STATUS_PATH);
    public static final Uri DOWNLOAD_PROGRESS_URI = Uri.parse(SCHEME + AUTHORITY + "/" +
            DOWNLOAD_PROGRESS_PATH);
    public static final Uri BOOK_LIST_ALL_URI =
            Uri.parse(SCHEME + AUTHORITY + "/" + BOOK_LIST_ALL_PATH);
    public static final Uri BOOK_LIST_IM_READING_URI =
            Uri.parse(SCHEME + AUTHORITY + "/" + BOOK_LIST_IM_READING_PATH);
    public static final Uri BOOK_LIST_FINISHED_URI =
            Uri.parse(SCHEME + AUTHORITY + "/" + BOOK_LIST_FINISHED_PATH);
    public static final Uri BOOK_LIST_PREVIEWS_URI =
            Uri.parse(SCHEME + AUTHORITY + "/" + BOOK_LIST_PREVIEWS_PATH);
    public static final Uri BOOK_LIST_MAGAZINES_URI =
            Uri.parse(SCHEME + AUTHORITY + "/" + BOOK_LIST_MAGAZINES_PATH);
    public static final Uri BOOK_LIST_BOOKS_URI =
            Uri.parse(SCHEME + AUTHORITY + "/" + BOOK_LIST_BOOKS_PATH);
    public static final Uri BOOK_LIST_STACKS_URI =
            Uri.parse(SCHEME + AUTHORITY + "/" + BOOK_LIST_STACKS_PATH);
    public static final Uri MAGAZINE_NEW_ITEM_COUNT_URI =
            Uri.parse(SCHEME + AUTHORITY + "/" + MAGAZINE_NEW_ITEM_COUNT_PATH);

    public static final Uri DOWNLOAD_COUNT_URI =
            Uri.parse(SCHEME + AUTHORITY + "/" + DOWNLOAD_COUNT_PATH);

    // Query parameters
    public static final String BOOK_LIST_PAGE_URI_PARAM = "page";
    public static final String BOOK_LIST_PAGE_SIZE_URI_PARAM = "page_size";
    public static final String BOOK_LIST_SORT_TYPE_URI_PARAM = "sort_type";

    // UriMatcher for BookListTypes.
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Each path maps to its BookListType ordinal, which getBookListTypeFromUri uses directly as an
     * index into values(). The codes therefore must stay ordinals. UriMatcher.NO_MATCH is -1, so
     * it never collides with an ordinal.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, BOOK_LIST_ALL_PATH, BookListType.ALL.ordinal());
        matcher.addURI(AUTHORITY, BOOK_LIST_IM_READING_PATH, BookListType.IM_READING.ordinal());
        matcher.addURI(AUTHORITY, BOOK_LIST_FINISHED_PATH, BookListType.FINISHED.ordinal());
        matcher.addURI(AUTHORITY, BOOK_LIST_PREVIEWS_PATH, BookListType.PREVIEWS.ordinal());
        matcher.addURI(AUTHORITY, BOOK_LIST_MAGAZINES_PATH, BookListType.MAGAZINES.ordinal());
        matcher.addURI(AUTHORITY, BOOK_LIST_BOOKS_PATH, BookListType.BOOKS.ordinal());
        matcher.addURI(AUTHORITY, BOOK_LIST_STACKS_PATH, BookListType.STACKS.ordinal());
        return matcher;
    }

    /**
     * Returns a Uri that can be used to query by volumeId
     * @param volumeId volume Id of the title that is being queried
     * @return A Uri that can be used to query by volumeId
     */
    public static Uri getBookDataUri(final String volumeId) {
        // The volume id is concatenated without encoding. An id holding '/', '?' or '#' changes
        // the path or adds a query, e.g. "a/b" yields bookdata/a/b.
        return Uri.parse(BOOK_DATA_URI + "/" + volumeId);
    }

    /**
     * Returns a Uri that can be used to batch query by volumeId's
     * @param localBookVolumeIds HashSet of volume Id's of the title that are to be queried
     * @return A Uri that can be used to query by volumeId
     */
    public static Uri getLocalBookDataBatchUri(final HashSet<String> localBookVolumeIds) {
        // A HashSet has no defined iteration order, so the ids in the array can come out in any
        // order. An empty set gives the segment "[]".
        final StringBuilder volumeIdsJsonArray = new StringBuilder();
        final JSONArray array = new JSONArray();
        for (String volumeId : localBookVolumeIds) {
            array.put(volumeId);
        }
        // JSONArray quotes and escapes each id, e.g. {"x","y"} gives ["x","y"] or ["y","x"].
        volumeIdsJsonArray.append(array.toString()); // This is now of the form ["volumeId1","volumeId2","volumeId3"]

        // The JSON text is appended raw, not encoded, so its quotes, commas and brackets reach
        // Uri.parse as they are.
        return Uri.parse(BOOK_DATA_BATCH_URI + "/" + volumeIdsJsonArray.toString());
    }

    /**
     * Returns Uri that can be used to get the download state of the given volume id.
     * @return A Uri that can be used to query the download state.
     */
    public static Uri getDownloadStatusUri(final String volumeId) {
        return Uri.parse(DOWNLOAD_STATUS_URI + "/" + volumeId);
    }

    /**
     * Returns Uri that can be used to get the download progress of the given volume id.
     * @return A Uri that can be used to query the download progress.
     */
    public static Uri getDownloadProgressUri(final String volumeId) {
        return Uri.parse(DOWNLOAD_PROGRESS_URI + "/" + volumeId);
    }

    /**
     * Returns a Uri that can be used to query for the current issue of a magazine.
     * @param magazineVolumeId is the Id of the magazine who's current issue is requested.
     * @return The Uri that can be used to query. The uri will return the current issue of the magazine
     * identified by the id.
     */
    public static Uri getMagazineCurrentIssueUri(final String magazineVolumeId) {
        // Unlike the other per-volume builders, appendPath encodes the id, so "a/b" stays one
        // segment, a%2Fb. No URI constant exists for this path, so it is built from BASE_URI.
        return BASE_URI.buildUpon()
                .appendPath(MAGAZINE_CURRENT_ISSUE_PATH)
                .appendPath(magazineVolumeId)
                .build();
    }

    /**
     * Gets the Uri used to query for book lists.
     * @param type identifier for list type
     * @param page request page index.
     * @param pageSize request page size. This is used for paging through result sets.
     * @param sortType the type of sorting to use.
     * @return the Uri used to query for book lists.
     */
    public static Uri getBookListUri(final BookListType type,
                                     final int page,
                                     final int pageSize,
                                     final BookListSortType sortType) {
         // Stays null if the switch falls to default. A null type throws NullPointerException at
         // the switch.
         Uri uri = null;
        switch (type) {
            case ALL:
                uri = getBookListUri(BOOK_LIST_ALL_URI, page, pageSize, sortType);
                break;
            case IM_READING:
                uri = getBookListUri(BOOK_LIST_IM_READING_URI, page, pageSize, sortType);
                break;
            case FINISHED:
                uri = getBookListUri(BOOK_LIST_FINISHED_URI, page, pageSize, sortType);
                break;
            case PREVIEWS:
                uri = getBookListUri(BOOK_LIST_PREVIEWS_URI, page, pageSize, sortType);
                break;
            case MAGAZINES:
                uri = getBookListUri(BOOK_LIST_MAGAZINES_URI, page, pageSize, sortType);
                break;
            case BOOKS:
                uri = getBookListUri(BOOK_LIST_BOOKS_URI, page, pageSize, sortType);
                break;
            case STACKS:
                uri = getBookListUri(BOOK_LIST_STACKS_URI, page, pageSize, sortType);
                break;

            default:
                break;
        }
        return uri;
    }

    /**
     * Always appends page, page_size and sort_type, in that order, to the base URI. For example,
     * page 2, size 20 and sort X give ?page=2&page_size=20&sort_type=X. Negative or zero numbers
     * pass through unchanged, e.g. "-1".
     */
    private static Uri getBookListUri(Uri baseUri, final int page,
                                      final int pageSize, final BookListSortType sortType) {
        Uri.Builder builder = baseUri.buildUpon();

        builder.appendQueryParameter(BOOK_LIST_PAGE_URI_PARAM, Integer.toString(page));
        builder.appendQueryParameter(BOOK_LIST_PAGE_SIZE_URI_PARAM, Integer.toString(pageSize));
        // The sort type travels by enum name, so renaming a BookListSortType constant changes the
        // value sent. A null sortType throws NullPointerException here.
        builder.appendQueryParameter(BOOK_LIST_SORT_TYPE_URI_PARAM, sortType.name());


        return builder.build();
    }

    /**
     * Gets the BookListType from the Uri.
     * @param uri Uri to get BookListType from.
     * @return BookListType from uri or null if uri doesn't match a booklist type.
     */
    public static BookListType getBookListTypeFromUri(Uri uri) {
        // UriMatcher ignores the query string, so URIs from getBookListUri map back to their type.
        // Another authority or any extra path segment gives null.
        int match = sUriMatcher.match(uri);
        return match != UriMatcher.NO_MATCH ? BookListType.values()[match] : null;
    }
}
