package com.mirivio.android.providers.external;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.google.common.base.Enums;
import com.garridex.readerlibrary.external.CoverImageContentContract;
import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.mirivio.android.providers.Cache;
import com.mirivio.android.util.ImageDownloadTask;
import com.mirivio.android.util.ImageDownloader;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.images.ImageConfig;

/**
 * Cover image content provider
 */
public class CoverImageContentProvider extends AbstractContentProvider {
  private static final int IMAGE_DATA = 1;
  
  private static final String[] IMAGE_DATA_COLUMNS = new String[] {
    "path"
  };

  private static final UriMatcher uriMatcher = buildUriMatcher();
  
  private static UriMatcher buildUriMatcher() {
    UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    matcher.addURI(CoverImageContentContract.AUTHORITY, "image_data", IMAGE_DATA);
    return matcher;
  }

  /**
   * Only image_data matches, and any other URI returns null. projection, selection and sortOrder
   * are ignored, so the cursor always has just the path column.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Cursor result = null;
    int code = uriMatcher.match(uri);
    switch (code) {
      case IMAGE_DATA: {
        String key = uri.getQueryParameter("key");
        ImageDownloadPriority imageDownloadPriority = getRequestedPriority(uri);
        String path = getPathFromKey(key, imageDownloadPriority);
        result = createCursorFromPath(path);
        break;
      }
    }
    return result;
  }

  private String getPathFromKey(String key, ImageDownloadPriority imageDownloadPriority) {
    String result;
    if (key.startsWith("file://")) {
      result = key.substring("file://".length());
    } else {
      // Resolve the cache key and download the image if it is not there yet, so the returned path is usable.
      ImageConfig imgConfig = Cache.getImageConfigFromCacheKey(key);
      downloadImageIfNecessary(imgConfig, imageDownloadPriority);
      // The path is computed from the config alone, not from the result of the download call.
      result = ImageHelper.INSTANCE.getImageSavePath(imgConfig);
    }
    return result;
  }

  /**
   * A missing priority, or one that names no ImageDownloadPriority constant (matching is exact,
   * case included), falls back to LOWEST.
   */
  private ImageDownloadPriority getRequestedPriority(Uri uri) {
      String priorityParam = uri.getQueryParameter("priority");
      return priorityParam == null ? ImageDownloadPriority.LOWEST : Enums.getIfPresent(ImageDownloadPriority.class, priorityParam).or(ImageDownloadPriority.LOWEST);
  }

  private Cursor createCursorFromPath(String path) {
    MatrixCursor cursor = new MatrixCursor(IMAGE_DATA_COLUMNS);
    cursor.addRow(new Object[] {path});
    return cursor;
  }

  private void downloadImageIfNecessary(ImageConfig imgConfig, ImageDownloadPriority imageDownloadPriority) {
    // Every argument but the priority is a fixed literal, so the priority is the only per-request
    // input to the download.
    ImageDownloadTask downloadTask = new ImageDownloadTask(imgConfig, true, null, null, false, true, imageDownloadPriority);
    ImageDownloader.INSTANCE.getImage(downloadTask, true);
  }
  
  /*
   * @see android.content.ContentProvider#getType(android.net.Uri)
   */
  @Override
  public String getType(Uri uri) {
    // Only image_data has a type, an item type because its cursor holds one row.
    switch (uriMatcher.match(uri)) {
      case IMAGE_DATA:
        return "vnd.android.cursor.item/vnd.com.mirivio.android.tw.provider.image_data";
    }
    return null;
  }

  /*
   * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
   */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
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
