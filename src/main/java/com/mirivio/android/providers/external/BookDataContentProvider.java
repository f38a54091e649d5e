/*
 * Exposes library books, magazines, download state and download counts to other apps as read-only
 * cursors. query matches the URI to a code, loads content from the SaxLiveContentProvider
 * singleton and download state from the DownloadManager singleton, and turns each item into one
 * row through populateRow. Where a LibraryItem wrapper exists, populateRow is given it instead of
 * the bare Content, so reading state can be filled in. Book-shaped results all use the fixed
 * BOOK_DATA_COLUMNS layout, while the download queries build small single-row cursors with their
 * own columns. insert, delete and update throw UnsupportedOperationException, so callers can only
 * read.
 */
package com.mirivio.android.providers.external;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.garridex.readerlibrary.content.BookListSortType;
import com.garridex.readerlibrary.content.ContentAccessibility;
import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.external.BookDataContentContract;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.Price;
import com.mirivio.android.content.SortType;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.download.DownloadInformation;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.helpers.WebStoreHelper;
import com.mirivio.android.library.LibraryListType;
import com.mirivio.android.providers.Cache;
import com.mirivio.android.providers.ContentProviderException;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reviews.ReviewHelper;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class BookDataContentProvider extends AbstractContentProvider {

  /**
   * URI match codes returned by uriMatcher and routed by both query and getType, so a new path
   * needs an addURI entry and a case in both switches. The numbers only have to be distinct; their
   * order means nothing.
   */
  private static final int BOOK_DATA = 1;

  private static final int BOOK_LIST_IM_READING = 3;
  private static final int BOOK_LIST_FINISHED = 4;
  private static final int BOOK_LIST_PREVIEWS = 5;
  private static final int BOOK_LIST_MAGAZINES = 6;
  private static final int BOOK_LIST_BOOKS = 7;

  private static final int BATCH_LOCAL_BOOK_DATA = 12;

  private static final int DOWNLOAD_PROGRESS = 8;
  private static final int DOWNLOAD_STATUS = 9;

  private static final int MAGAZINE_NEW_ISSUE_COUNT = 10;
  private static final int DOWNLOAD_COUNT = 11;

  private static final int MAGAZINE_CURRENT_ISSUE = 13;

  /**
   * Column layout shared by every book-data cursor. populateRow builds its 27 values in exactly
   * this order, so adding, removing or moving a name here needs the same change there, or values
   * land under the wrong column.
   */
  private static final String[] BOOK_DATA_COLUMNS = new String[] {
    "_id", 
    "title", 
    "author", 
    "image_key",  
    "rating", 
    "price_amount",
    "price_currency_code",
    "accessibility",
    "date_last_read",
    "is_open",   
    "is_finished", 
    "bookmark_progress",
    "download_status",
    "download_progress",
    "is_openable",
    "user_rating",
    "in_library",
    "is_new",
    "content_type",
    "mag_issue_number",
    "mag_publication_date",
    "mag_publication_name",
    "mag_publication_id",
    "mag_delivery_frequency",
    "is_progressive_download",
    "stack_description",
    "content_url"
  };

  /**
   * Built once when the class loads and shared by query and getType.
   */
  private static final UriMatcher uriMatcher = buildUriMatcher();
  
  private static UriMatcher buildUriMatcher() {
    UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    // The "*" matches exactly one path segment: "bookdata/abc" matches, but "bookdata/abc/def"
    // does not. query reads that segment back with getLastPathSegment.
    matcher.addURI(BookDataContentContract.AUTHORITY, "bookdata/*", BOOK_DATA);
    matcher.addURI(BookDataContentContract.AUTHORITY, "booklist_im_reading", BOOK_LIST_IM_READING);
    matcher.addURI(BookDataContentContract.AUTHORITY, "booklist_finished", BOOK_LIST_FINISHED);
    matcher.addURI(BookDataContentContract.AUTHORITY, "booklist_previews", BOOK_LIST_PREVIEWS);
    matcher.addURI(BookDataContentContract.AUTHORITY, "booklist_magazines", BOOK_LIST_MAGAZINES);
    matcher.addURI(BookDataContentContract.AUTHORITY, "booklist_books", BOOK_LIST_BOOKS);
    matcher.addURI(BookDataContentContract.AUTHORITY, "download_progress/*", DOWNLOAD_PROGRESS);
    matcher.addURI(BookDataContentContract.AUTHORITY, "download_status/*", DOWNLOAD_STATUS);
    matcher.addURI(BookDataContentContract.AUTHORITY, "magazine_new_item_count", MAGAZINE_NEW_ISSUE_COUNT);
    matcher.addURI(BookDataContentContract.AUTHORITY, "download_count", DOWNLOAD_COUNT);
    // The single segment holds a JSON array of volume ids, for example ["v1","v2"]. Any unencoded
    // slash inside it would split the segment, and the URI would then match nothing.
    matcher.addURI(BookDataContentContract.AUTHORITY, "bookdata_batch/*", BATCH_LOCAL_BOOK_DATA);
    matcher.addURI(BookDataContentContract.AUTHORITY, "magazine_current_issue/*", MAGAZINE_CURRENT_ISSUE);
    return matcher;
  }

  /**
   * Dispatches on the match code. An unmatched URI, a failed lookup or unparsable batch ids all
   * give a null cursor, while an empty volume id throws IllegalArgumentException before any
   * lookup. selection, selectionArgs and sortOrder are never read; list order comes from the
   * sort_type query parameter instead.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Cursor result = null;
    int code = uriMatcher.match(uri);
    switch (code) {
      case BOOK_DATA: {
        String volumeId = uri.getLastPathSegment();
        // This check sits outside the try, so the IllegalArgumentException reaches the caller
        // instead of being turned into a null result.
        if (TextUtils.isEmpty(volumeId)) {
          throw new IllegalArgumentException("Volume ID must be provided for the Uri: " + uri);
        }
        try {
          result = getBookData(volumeId, projection);
        }
        catch (Exception e) {
          // Any failure while loading, runtime exceptions included, becomes a null cursor rather
          // than an exception in the calling app.
          result = null;
        }
        break;
      }
      case BOOK_LIST_IM_READING:
      case BOOK_LIST_FINISHED:
      case BOOK_LIST_PREVIEWS:
      case BOOK_LIST_MAGAZINES:      
      case BOOK_LIST_BOOKS: {
        // Paging and sorting come from the URI's query parameters, which getBookList parses.
        result = getBookList(code, uri, projection);
        break;
      }
      case DOWNLOAD_PROGRESS: {
        String volumeId = uri.getLastPathSegment();
        if (TextUtils.isEmpty(volumeId)) {
          throw new IllegalArgumentException("Volume ID must be provided for the Uri: " + uri);
        }
        try {
          result = getDownloadProgress(volumeId);
        }
        catch (Exception e) {
          result = null;
        }
        break;
      }
      case DOWNLOAD_STATUS: {
        String volumeId = uri.getLastPathSegment();
        if (TextUtils.isEmpty(volumeId)) {
          throw new IllegalArgumentException("Volume ID must be provided for the Uri: " + uri);
        }
        try {
          result = getDownloadStatus(volumeId);
        }
        catch (Exception e) {
          result = null;
        }
        break;
      }
      case MAGAZINE_NEW_ISSUE_COUNT: {
        result = getNewMagazineCount();
        break;
      }
      case DOWNLOAD_COUNT: {
        result = getDownloadCount();
        break;
      }
      case BATCH_LOCAL_BOOK_DATA: {
        // Holds the JSON array text of the requested volume ids, not a column projection.
        String projectionString = uri.getLastPathSegment();
        List<String> ids = new ArrayList<String>();
        try {
          JSONArray array = new JSONArray(projectionString);
          for (int i = 0; i < array.length(); i++) {
            String volumeId = array.getString(i);
            ids.add(volumeId);
          }
        }
        catch (JSONException e) {
          // A malformed array gives null for the whole request rather than a partial cursor.
          result = null;
          break;
        }

        // Rows are keyed by id, so a repeated id yields a single row (see getContentHolderItems).
        result = getLocalBookDataBatch(ids, projection);
        break;
      }
      case MAGAZINE_CURRENT_ISSUE:
        // The product id is passed on unchecked; when there is no current issue,
        // getMagazineCurrentIssue returns null.
        String productId = uri.getLastPathSegment();
        result = getMagazineCurrentIssue(productId, projection);
        break;
    }
    return result;
  }
  
  /**
   * Loads one volume by id and returns a single-row cursor, built from its LibraryItem when one
   * exists. A ContentProviderException gives null here, and any other exception propagates to
   * query, which also maps it to null.
   */
  private Cursor getBookData(String volumeId, String[] projection) {
    MatrixCursor result = null;
    SaxLiveContentProvider contentProvider = SaxLiveContentProvider.getInstance();
    try {
      Content content = contentProvider.getContent(volumeId);
      result = new MatrixCursor(BOOK_DATA_COLUMNS);
      LibraryItem<Content> item = SaxLiveContentProvider.getInstance().getLibraryItem(content);

      result.addRow(populateRow((item == null ? content : item), projection));
    } catch (ContentProviderException e) {
      result = null;
    }
    return result;
  }

  private Cursor getMagazineCurrentIssue(String productId, String[] projection) {
    MatrixCursor result = null;
    SaxLiveContentProvider contentProvider = SaxLiveContentProvider.getInstance();
    Magazine issue = contentProvider.getCurrentMagazineIssue(productId);
    ContentHolderInterface<Content> content = issue;
    LibraryItem<Content> item = contentProvider.getLibraryItem(issue);
    // Only the issue's null-ness decides the result: with no current issue the caller gets null,
    // not an empty cursor.
    if (content != null) {
      result = new MatrixCursor(BOOK_DATA_COLUMNS);
      result.addRow(populateRow((item == null ? content : item), projection));
    }
    return result;
  }

  /**
   * Builds rows only for contents returned by getLocalContents. Unlike getBookData, it always
   * returns a cursor, which may have no rows.
   */
  private Cursor getLocalBookDataBatch(List<String> volumeIds, String[] projection) {
    SaxLiveContentProvider contentProvider = SaxLiveContentProvider.getInstance();
    MatrixCursor result = new MatrixCursor(BOOK_DATA_COLUMNS);
    List<Content> contents = contentProvider.getLocalContents(volumeIds);
    Collection<ContentHolderInterface<Content>> libraryItems = getContentHolderItems(contents);
    if (libraryItems != null) {
      for (ContentHolderInterface<Content> item : libraryItems) {
          result.addRow(populateRow(item, projection));
      }
    }
    return result;
  }

  /**
   * Returns one row with the value of DownloadProgress.toLong and is_openable as the string "true"
   * or "false". When no progress is recorded for the volume, DownloadProgress(0, 100) is reported
   * instead.
   */
  private Cursor getDownloadProgress(String volumeId) {
    DownloadProgress result = DownloadManager.getInstance().getLatestProgress(volumeId);
    if (result == null) {
      result = new DownloadProgress(0, 100);
    }
    DownloadInformation info = DownloadManager.getInstance().getDownloadInformationForVolume(volumeId);
    boolean isOpenable = info.isOpenable();
    MatrixCursor cursor = new MatrixCursor(new String[] {
      "download_progress", "is_openable"
    });
    cursor.addRow(new Object[] {
      result.toLong(), Boolean.toString(isOpenable)
    });
    return cursor;
  }
  
  private Cursor getDownloadStatus(String volumeId) {
    DownloadStatus result = DownloadManager.getInstance().getDownloadStatusForVolume(volumeId);
    // The status is reported by its enum constant name.
    MatrixCursor cursor = new MatrixCursor(new String[] {
      "download_status"
    });
    cursor.addRow(new Object[] {
      result.name()
    });
    return cursor;
  }
  
  /**
   * The cursor's shape is defined entirely by SaxLiveContentProvider.getNewMagazineCount.
   */
  private Cursor getNewMagazineCount() {
    SaxLiveContentProvider contentProvider = SaxLiveContentProvider.getInstance();
    return contentProvider.getNewMagazineCount();
  }

  private Cursor getDownloadCount() {
    // Runs before both size reads, so the running and paused counts are taken after
    // initialization.
    DownloadManager.getInstance().initAllDownloads();
    
    int running = DownloadManager.getInstance().getDownloadQueueSize();
    int paused = DownloadManager.getInstance().getPausedDownloadsSize();
    MatrixCursor cursor = new MatrixCursor(new String[] {
      "num_downloading", "num_paused"
    });
    cursor.addRow(new Object[] {
      running, paused
    });
    return cursor;
  }
  
  /**
   * Parses the paging and sort parameters and delegates to the typed overload. A missing or empty
   * page or page_size gives null, not an empty cursor. Non-numeric values throw
   * NumberFormatException from parseInt, and sort_type must be an exact BookListSortType constant
   * name, or valueOf throws IllegalArgumentException.
   */
  private Cursor getBookList(int code, Uri uri, String[] projection) {
    Cursor result = null;
    
    String pageStr = uri.getQueryParameter("page");
    String pageSizeStr = uri.getQueryParameter("page_size");
    String sortTypeStr = uri.getQueryParameter("sort_type");

    if (!(TextUtils.isEmpty(pageStr) || TextUtils.isEmpty(pageSizeStr))) {
      int page = Integer.parseInt(pageStr);
      int pageSize = Integer.parseInt(pageSizeStr);
      // Used when sort_type is absent. BookListSortType values other than BY_TITLE and BY_AUTHOR
      // also map here, through the default case.
      SortType sortType = SortType.BY_RECENTLY_READ;
      if (!TextUtils.isEmpty(sortTypeStr)) {
        BookListSortType bookListSortType = BookListSortType.valueOf(sortTypeStr);
        switch (bookListSortType) {
          case BY_TITLE:
            sortType = SortType.BY_TITLE;
            break;
          case BY_AUTHOR:
            sortType = SortType.BY_AUTHOR;
            break;
          default:
            sortType = SortType.BY_RECENTLY_READ;
            break;
        }
      }

      switch (code) {
        case BOOK_LIST_IM_READING:
          result = getBookList(LibraryListType.IM_READING, page, pageSize, sortType, projection);
          break;
        case BOOK_LIST_FINISHED:
          result = getBookList(LibraryListType.FINISHED, page, pageSize, sortType, projection);
          break;
        case BOOK_LIST_PREVIEWS:
          result = getBookList(LibraryListType.PREVIEWS, page, pageSize, sortType, projection);
          break;
        case BOOK_LIST_MAGAZINES:
          result = getBookList(LibraryListType.MAGAZINES, page, pageSize, sortType, projection);
          break;
        case BOOK_LIST_BOOKS:
          result = getBookList(LibraryListType.BOOKS, page, pageSize, sortType, projection);
          break;
      }
    }
    
    return result;
  }

  /**
   * Fetches the whole shelf for the list type, wraps the contents as LibraryItems, sorts them in
   * memory and returns one page. Page numbers start at 1.
   */
  private Cursor getBookList(LibraryListType listType, int page, int pageSize, SortType sortType, String[] projection) {
    SaxLiveContentProvider contentProvider = SaxLiveContentProvider.getInstance();

    List<Content> content = contentProvider.getShelfContents(listType, null);
    List<LibraryItem<Content>> items = SaxLiveContentProvider.getInstance().getLibraryItems(content);

    Collections.sort(items, sortType.getSortingComparator());
    // Example with 25 items and pageSize 10: page 2 gives items 10 to 19, and page 3 gives 20 to
    // 24. Page 4 clamps both bounds to 25 and yields no rows. The clamping keeps subList in range
    // for pages past the end.
    int startPos = Math.min((page - 1) * pageSize, items.size());
    int endPos = Math.min(startPos + pageSize, items.size());

    MatrixCursor cursor = new MatrixCursor(BOOK_DATA_COLUMNS);
    // Page 0 or below would make startPos negative, so this guard must stay ahead of subList. A
    // pageSize of 0 also returns an empty cursor.
    if (!items.isEmpty() && page > 0 && pageSize > 0) {
      for (LibraryItem<Content> libraryItem : items.subList(startPos, endPos)) {
          cursor.addRow(populateRow(libraryItem, projection));
      }
    }
      
    return cursor;
  }

  /**
   * Merges plain contents and their library items into one collection keyed by id. Library items
   * are put second, so they replace the bare Content with the same id and bring reading state
   * where it exists. Duplicate ids collapse to one entry, and HashMap.values returns them in no
   * defined order.
   */
  private Collection<ContentHolderInterface<Content>> getContentHolderItems(List<Content> contentItems) {
    Map<String, ContentHolderInterface<Content>> result = new HashMap<String, ContentHolderInterface<Content>>();
    for (Content content : contentItems) {
      result.put(content.getId(), content);
    }
    List<LibraryItem<Content>> libraryItems = SaxLiveContentProvider.getInstance().getLibraryItems(contentItems);
    for (LibraryItem<Content> libraryItem : libraryItems) {
      result.put(libraryItem.getId(), libraryItem);
    }

    return result.values();
  }

  /**
   * Builds one row, in BOOK_DATA_COLUMNS order, for either a Content or a LibraryItem.
   * user_rating, download_status, download_progress and is_openable each need a separate helper or
   * manager call, so they are looked up only when named in the projection. Otherwise they keep the
   * defaults below, and download_status stays null. The row still fills every column whatever the
   * projection.
   */
  private Object[] populateRow(ContentHolderInterface<Content> contentElement, String[] projection) {
    
    // Defaults
    boolean isOpen = false, isFinished = false, isNew = false, isInLibrary = false; // Only Library item can answer true
    boolean isOpenable = true;
    int userRating = 0;
    DownloadProgress downloadProgress = new DownloadProgress(0, 100);
    long dateLastRead = 0;

    Content content = contentElement.getContent();
    
    DownloadStatus downloadStatus = null;
    // With a null or empty projection none of these four columns are looked up, so all of them
    // report defaults.
    if (projection != null && projection.length > 0) {
      for (String column : projection) {
        if ("user_rating".equals(column)) {
          userRating = ReviewHelper.INSTANCE.getUserRatingForContent(content.getId());
        }
        else if ("download_status".equals(column)) {
          downloadStatus = DownloadManager.getInstance().getDownloadStatusForVolume(content.getId());
        }
        else if ("download_progress".equals(column)) {
          downloadProgress = DownloadManager.getInstance().getLatestProgress(content.getId());
          // Same fallback as in getDownloadProgress, so the later toLong call always has an object
          // to work on.
          if (downloadProgress == null) {
            downloadProgress = new DownloadProgress(0, 100);
          }
        }
        else if ("is_openable".equals(column)) {
          DownloadInformation info = DownloadManager.getInstance().getDownloadInformationForVolume(content.getId());
          isOpenable = info.isOpenable();
        }
      }
    }

    // The image_key column holds the key from Cache.getImageConfigCacheKey for the TabOrTOC image.
    // It is the counterpart of the Cache.getImageConfigFromCacheKey call in
    // CoverImageContentProvider.
    ImageConfig imgConfig = new ImageConfig(content.getImageId(), ImageType.TabOrTOC);
    String imageKey = Cache.getImageConfigCacheKey(imgConfig);
    
    // These values are default to book (instead of magazine)
    int contentType = BookDataContentContract.BOOK_DATA_CONTENT_TYPE_VOLUME;
    int magIssueNumber = 0;
    long magPublicationDate = 0;
    String magPublicationName = "", magPublicationId = "", magDeliveryFrequency = "", stackDescription = "";
    String contentUrl = WebStoreHelper.INSTANCE.getOneStoreItemURL(content);
    
    // Magazines override the book defaults: the content type, the issue fields, and a store URL
    // built from the slug instead of the item URL. The cast assumes that content of type Magazine
    // is a Magazine instance.
    if (content.getType() == ContentType.Magazine) {
      Magazine magazine = (Magazine)content;
      contentType = BookDataContentContract.BOOK_DATA_CONTENT_TYPE_MAGAZINE;
      magIssueNumber = magazine.getIssueNumber();
      magPublicationDate = magazine.getPublicationDate();
      magPublicationName = magazine.getPublicationName();
      magPublicationId = magazine.getPublicationID();
      magDeliveryFrequency = magazine.getDeliveryFrequency();
      contentUrl = WebStoreHelper.INSTANCE.getMagazineUrl(content.getSlug());
    }
    
    String accessibility = ContentAccessibility.NONE.name();
    double progress = 0.0d;
    int rating = content.getRating();
    Price price = PriceProvider.getInstance().getPriceByContentId(content.getId());

    // Only a LibraryItem carries reading state. For bare Content, is_open, is_finished, is_new and
    // in_library stay false, bookmark_progress and date_last_read stay 0, and accessibility stays
    // NONE. is_open is simply the inverse of is_finished.
    if (contentElement instanceof LibraryItem<?>) {
      LibraryItem<Content> libraryItem = (LibraryItem<Content>)contentElement;
      progress = libraryItem.getProgress();
      isFinished = libraryItem.getReadingStatus().isFinished();
      isOpen = !isFinished;
      isNew = libraryItem.getReadingStatus().isReadyToRead();
      accessibility = getContentAccessibility(libraryItem).name();
      dateLastRead = libraryItem.getPriorityTimestamp();
      isInLibrary = libraryItem.isInLibrary();
    }
    
    // Content with no known price gets a fresh Price for its id, so the price calls below always
    // have an object.
    if (price == null) {
      price = new Price(content.getId());
    }

    // The amount and currency both come from the love-discount pair when eligible and otherwise
    // from the default pair, so the two columns always match each other. Most flags are stored as
    // "true" or "false" strings, but is_new and is_progressive_download are added as Boolean
    // values. stack_description is always the empty string.
    Object[] row = new Object[] {
      content.getId(), content.getTitle(), content.getAuthor(), imageKey, rating, 
        price.isEligibleForLoveDiscount() ? price.getLoveAmount().doubleValue() : price.getDefaultAmount().doubleValue(), 
        price.isEligibleForLoveDiscount() ? price.getLoveCurrency() : price.getDefaultCurrency(), 
        accessibility, dateLastRead, Boolean.toString(isOpen),
        Boolean.toString(isFinished), progress, (downloadStatus != null ? downloadStatus.name() : null),
        downloadProgress.toLong(), Boolean.toString(isOpenable), userRating, Boolean.toString(isInLibrary), isNew, 
        contentType, magIssueNumber, magPublicationDate, magPublicationName, magPublicationId, magDeliveryFrequency,
        content.supportsProgressiveDownload(), stackDescription, contentUrl
    };


    return row;
  }
  
  /**
   * Maps a library item's accessibility to the contract enum. A null accessibility gives NONE. A
   * Volume gives FULL when full-or-equivalent and PREVIEW otherwise, a Magazine always gives FULL,
   * and any other content type gives NONE.
   */
  private ContentAccessibility getContentAccessibility(LibraryItem<Content> item) {
    if (item.getAccessibility() == null) {
      return ContentAccessibility.NONE;
    }
    Content content = item.getContent();
    if (content.getType() == ContentType.Volume) {
      return item.getAccessibility().isFullOrEquivalent()
          ? ContentAccessibility.FULL
          : ContentAccessibility.PREVIEW;
    } else if (content.getType() == ContentType.Magazine) {
      return ContentAccessibility.FULL;
    } else {
      return ContentAccessibility.NONE;
    }
  }

  /*
   * @see android.content.ContentProvider#getType(android.net.Uri)
   */
  @Override
  public String getType(Uri uri) {
    // Returns a vendor MIME type for each match code, item types for some paths and dir types for
    // others. BOOK_DATA, BATCH_LOCAL_BOOK_DATA and MAGAZINE_CURRENT_ISSUE share one bookdata item
    // type. Unmatched URIs give null.
    switch(uriMatcher.match(uri)) {
    case BOOK_DATA:
    case BATCH_LOCAL_BOOK_DATA:
    case MAGAZINE_CURRENT_ISSUE:
      return "vnd.android.cursor.item/vnd.com.mirivio.android.tw.provider.bookdata";
    case BOOK_LIST_IM_READING:
    case BOOK_LIST_FINISHED:
    case BOOK_LIST_PREVIEWS:
    case BOOK_LIST_MAGAZINES:      
    case BOOK_LIST_BOOKS:
      return "vnd.android.cursor.dir/vnd.com.mirivio.android.tw.provider.bookdata";
    case DOWNLOAD_PROGRESS:
      return "vnd.android.cursor.item/vnd.com.mirivio.android.tw.provider.download_progress";
    case DOWNLOAD_STATUS:
      return "vnd.android.cursor.item/vnd.com.mirivio.android.tw.provider.download_status";
    case MAGAZINE_NEW_ISSUE_COUNT:
      return "vnd.android.cursor.dir/vnd.com.mirivio.android.tw.provider.magazine_new_item_count";
    case DOWNLOAD_COUNT:
      return "vnd.android.cursor.dir/vnd.com.mirivio.android.tw.provider.download_count";
    default:
      break;
    }
    return null;
  }

  /*
   * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
   */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // The provider is read-only, so all writes are rejected.
    throw new UnsupportedOperationException();
  }

  /*
   * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  /*
   * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
   */
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
