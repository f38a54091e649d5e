/*
 * Lets other apps list the user's shelves and the book ids on a shelf, and create, rename, delete
 * or change the books of a shelf. TagsProvider does the work through callbacks. Each write builds
 * a SynchronizeObj and a ShelfCallback around it, starts the TagsProvider call and then blocks in
 * waitSyncObject. The callback stores 1 on success or 0 on failure and notifies, and the stored
 * value becomes the method's result.
 */
package com.mirivio.android.providers.external;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Pair;

import com.garridex.readerlibrary.external.ShelfDataContentContract;
import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Shelf;
import com.mirivio.android.providers.tags.TagCallback;
import com.mirivio.android.providers.tags.TagOperation;
import com.mirivio.android.providers.tags.TagResult;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.util.SynchronizeObj;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/**
 * Exposes the user's shelves and lets callers create, delete and update them
 */
public class ShelfDataContentProvider extends AbstractContentProvider {
    private static final int SHELF_LIST_TYPE = 1;
    private static final int SHELF_BOOKLIST_TYPE = 2;
    private static final int SHELF_DATA_TYPE = 3;
    private static final UriMatcher uriMatcher = buildUriMatcher();
    /**
     * Shelf list columns: id, name and both dates formatted by DateUtil.toTabletJsonDateFormat.
     */
    private static final String [] SHELF_DATA_COLUMNS = new String[] {BaseColumns._ID, "name", "createDate", "lastModified"};
    private static final String [] SHELF_DATA_BOOKLIST_COLUMNS = new String[] {BaseColumns._ID};

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(ShelfDataContentContract.AUTHORITY, "shelflist_all", SHELF_LIST_TYPE);
        matcher.addURI(ShelfDataContentContract.AUTHORITY, "shelf_booklist" + "/*", SHELF_BOOKLIST_TYPE);
        matcher.addURI(ShelfDataContentContract.AUTHORITY, "shelf" + "/*", SHELF_DATA_TYPE);
        return matcher;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case SHELF_LIST_TYPE:
                try {
                    return getShelfData();
                }
                catch (Exception e) {
                    Log.e("ShelfDataContentProvider", "error getting shelf data", e);
                }
                break;
            case SHELF_BOOKLIST_TYPE: {
                String shelfId = uri.getLastPathSegment();
                // Each content id on the shelf named by the last path segment becomes one row of
                // the _ID-only cursor.
                Collection<String> volumeIDs = TagsProvider.getInstance().getCustomShelfContentIds(shelfId);
                MatrixCursor cursor = new MatrixCursor(SHELF_DATA_BOOKLIST_COLUMNS);
                for (String volumeID : volumeIDs) {
                    cursor.addRow(new Object[] {volumeID});
                }
                return cursor;
            }
        }

        return null;
    }

    /**
     * Gets the Shelf Data
     * @return - Cursor object with shelf data information
     */
    private Cursor getShelfData() {
        Collection<Shelf> shelves = TagsProvider.getInstance().getUserTags();
        MatrixCursor shelfList = new MatrixCursor(SHELF_DATA_COLUMNS);
        for (Shelf shelf : shelves) {
        	shelfList.addRow(populateRow(shelf));
		}

        return shelfList;
    }

    private Object [] populateRow(Shelf shelf) {
        return new Object [] {shelf.getId(), shelf.getName(),
                DateUtil.toTabletJsonDateFormat(shelf.getTagInfo().mDateCreated),
                DateUtil.toTabletJsonDateFormat(shelf.getTagInfo().mDateLastModified)};
    }

    @Override
    public String getType(Uri uri) {
        String result = null;

        switch (uriMatcher.match(uri)) {
            case SHELF_LIST_TYPE:
                result = "vnd.android.cursor.dir/vnd.com.mirivio.android.tw.provider.shelflist_all";
                break;
        }

        return result;
    }

    /**
     * Creates a new shelf with the given name and volumes
     * @return - Uri built from the result of the operation, or null if there is none
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        HashSet<String> bookHashSet = new HashSet<>();
        // volumeIds is a comma-separated string; duplicates collapse in the set, so "a,b,a" adds
        // books a and b. Without the key, the shelf is created empty.
        if (values.containsKey("volumeIds")) {
            String [] volumeIds = values.getAsString("volumeIds").split(",");
            bookHashSet = new HashSet<>(Arrays.asList(volumeIds));
        }
        final SynchronizeObj synObj = new SynchronizeObj();
        ShelfCallback callback = new ShelfCallback(synObj);
        TagsProvider.getInstance().newShelf(values.getAsString("name"), bookHashSet, callback);
        waitSyncObject(synObj, "Problem creating new shelf");
        // The returned Uri is built from the string form of the value the callback stored; it is
        // null only when nothing was stored.
        return synObj.getData() == null ? null : ShelfDataContentContract.getShelfDataUri(synObj.getData().toString());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted = 0;
        switch (uriMatcher.match(uri)) {
            case SHELF_LIST_TYPE:
                // Deleting on the list URI removes each id in selectionArgs, one wait at a time,
                // and sums the 0 or 1 results.
                for (int i = 0; i < selectionArgs.length; ++i) {
                    deleted += deleteShelf(selectionArgs[i]);
                }
                break;
            case SHELF_DATA_TYPE:
                String id = uri.getLastPathSegment();
                deleted = deleteShelf(id);
                break;
        }
        return deleted;
    }

    /**
     * Deletes a shelf in the provider
     * @param id - id of the shelf
     * @return - 1 if it was deleted, 0 otherwise
     */
    private int deleteShelf(String id) {
        int deleted;
        final SynchronizeObj synObj = new SynchronizeObj();
        ShelfCallback callback = new ShelfCallback(synObj);
        TagsProvider.getInstance().removeShelf(id, callback);
        waitSyncObject(synObj, "Problem deleting shelf");
        // 1 after a successful removal, 0 after a failure or when no result was stored.
        deleted = synObj.getData() == null ? 0 : (Integer)synObj.getData();
        return deleted;
    }

    /**
     * Renames a shelf or changes its books
     * @return - 1 if it was updated, 0 otherwise
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updated;
        final SynchronizeObj synObj = new SynchronizeObj();
        ShelfCallback callback = new ShelfCallback(synObj);
        String id = uri.getLastPathSegment();
        // A newName key wins: the shelf is only renamed and any book lists in the same values are
        // ignored.
        if (values.containsKey("newName")) {
            String newName = values.getAsString("newName");
            TagsProvider.getInstance().setShelfName(id, newName, callback);
        }
        else {
            // Missing keys leave empty sets, so only one of added or removed books may be given.
            // Each list is comma-separated and duplicates collapse.
            HashSet<String> booksToAdd = new HashSet<>();
            HashSet<String> booksToRemove = new HashSet<>();
            if (values.containsKey("addedBooks")) {
                String [] bookList = values.getAsString("addedBooks").split(",");
                booksToAdd = new HashSet<>(Arrays.asList(bookList));
            }
            if (values.containsKey("removedBooks")) {
                String [] bookList = values.getAsString("removedBooks").split(",");
                booksToRemove = new HashSet<>(Arrays.asList(bookList));
            }
            TagsProvider.getInstance().setShelfContent(id, booksToAdd, booksToRemove, callback);
        }
        waitSyncObject(synObj, "Problem updating shelf");
        updated = synObj.getData() == null ? 0 : (Integer)synObj.getData();
        return updated;
    }

    /**
     * Waits only when no result is stored yet; if the callback already ran, its stored value means
     * waiting is not needed. Errors while waiting are logged, not thrown, so the caller then sees
     * whatever value is stored, or null.
     */
    private void waitSyncObject(SynchronizeObj synchronizeObj, String message) {
        try {
            if (synchronizeObj.getData() == null) {
                synchronizeObj.doWait();
            }
        }
        catch (Exception e) {
            Log.e("ShelfDataContentProvider", message, e);
        }
    }

    /**
     * Turns the two TagsProvider outcomes into one stored value and wakes the waiting thread.
     */
    public final class ShelfCallback implements TagCallback<Pair<TagOperation, TagResult>, Pair<TagOperation, Exception>> {
        private SynchronizeObj mSynObj;

        public ShelfCallback (SynchronizeObj synObj) {
            this.mSynObj = synObj;
        }

        @Override
        public void failure(Pair<TagOperation, Exception> error) {
            // Only the first outcome is stored, so a later callback cannot overwrite it; notify
            // still runs every time.
            if (mSynObj.getData() == null) {
                mSynObj.setData(0);
            }
            mSynObj.doNotify();
        }

        @Override
        public void success(Pair<TagOperation, TagResult> t) {
            if (mSynObj.getData() == null) {
                mSynObj.setData(1);
            }
            mSynObj.doNotify();
        }

        /**
         * Unlike success and failure, this overwrites any stored value.
         */
        public void setSyncObjData (Object data) {
            if (mSynObj != null) {
                mSynObj.setData(data);
            }
        }
    }
}
