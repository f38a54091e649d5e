/*
 * Static helpers shared across the app: null-tolerant view setters, grouping of text views so they
 * share one width, creation of the external storage folders, lookup of a chapter's index in a
 * table of contents, chunked logging, reads of system settings and typed-array resources, bulk
 * receiver (un)registration, export of an encrypted log, and small collection utilities. Most
 * methods are independent and keep no state of their own. The chapter lookups both scan the table
 * of contents in order and return the zero-based position of the first item whose full path
 * contains the given chapter path.
 */
package com.mirivio.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import com.android.internal.util.Predicate;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reading.TOCItemList;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.AutoGroupAdjustTextView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang.ObjectUtils;

import rx.functions.Action1;
import rx.functions.Func1;

public class Helper {

    /**
     * True only when called on the thread that owns the main looper, that is, the UI thread.
     */
    public static boolean isOnUIThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }
    /**
     * A null parent or a missing child id is ignored silently, because setViewVisibility also
     * checks for null.
     */
    public static void setSubviewVisibility(View view, int id, int visibility) {
        if (view != null) {
            View subview = view.findViewById(id);
            setViewVisibility(subview, visibility);
        }
    }

    public static void setSubviewVisibility(Activity activity, int id, int visibility) {
        if (activity != null) {
            View subview = activity.findViewById(id);
            setViewVisibility(subview, visibility);
        }
    }

    public static void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void setImageResource(ImageView imageView, int resource) {
        if (imageView != null) {
            imageView.setImageResource(resource);
        }
    }

    public static void setBackgroundResource(View view, int resourceId) {
        if (view != null) {
            view.setBackgroundResource(resourceId);
        }
    }

    /**
     * The view whose current text has the most characters becomes the master, and every other view
     * is added to it as a dependent. The comparison is a strict greater-than, so on a tie the
     * earlier view wins. For example, the texts "OK", "Cancel" and "Go" make index 1 the master,
     * with indexes 0 and 2 as its dependents. An empty argument list returns null.
     */
    public static AutoGroupAdjustTextView setTextViewWidthsEqual(AutoGroupAdjustTextView... views) {

        if (views.length == 0) {
            return null;
        }

        // get largest string
        String largest = views[0].getText().toString();
        int largestIndex = 0;
        for (int i=1 ; i < views.length ; i++) {
            String text = views[i].getText().toString();
            if (text.length() > largest.length()) {
                largest = text;
                largestIndex = i;
            }
        }

        // make all widths match that of the view with the largest string
        AutoGroupAdjustTextView master = views[largestIndex];
        master.setIsMaster(true);
        for (int i=0 ; i < views.length ; i++) {
            if (i == largestIndex) {
                continue;
            }
            master.addDependent(views[i]);
        }
        return master;
    }

    /**
     * Nothing is created unless external storage is mounted. When it is, the epub and image
     * folders are created along with any missing parents, the mkdirs results are not checked, and
     * the .nomedia marker is added last.
     */
    public static void createPaths() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File folder = new File(Application.EPUBS_DIR);

            if (!folder.exists()) {
                folder.mkdirs();
            }

            folder = new File(Application.IMAGES_DIR);

            if (!folder.exists()) {
                folder.mkdirs();
            }

            createNoMediaFile();
        }
    }

    public static void createNoMediaFile() {
        // The file name is appended directly, with no separator, so ROOT_DIR must end with a
        // separator for the marker to land inside that folder.
        File file = new File(Application.ROOT_DIR +  ".nomedia");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                // A failure is only logged, and the caller is not told.
                Log.e("Application startup", "Cannot create .nomedia file", e);
            }
        }
    }

    /**
     * The chapter path takes precedence over the stored chapter number, and a mismatch is only
     * logged. With no path match, the stored number is used, with null treated as 0. A stored -1
     * falls through to 0, as does a null bookmark or a null table of contents.
     */
    public static int getChapterNumberFromBookmark(Bookmark bookmark, TOCItemList toc) {
        if (bookmark != null && toc != null) {
            String chapterPath = bookmark.getChapterPath();
            int chapterNumber = 0;
            for (EPubItem epub : toc.getEPubItems()) {
                String epubFullPath = epub.getFullPath();
                if (epubFullPath != null && epubFullPath.contains(chapterPath)) {
                    // && binds tighter than ||, so this logs when the stored number is null, or
                    // when it differs from the scanned index and is not -1. Example: the path
                    // matches at index 3 and the stored number is 5, so this logs and returns 3.
                    // With a stored -1 it returns 3 silently.
                    if (bookmark.getChapterNumber() == null || chapterNumber != bookmark.getChapterNumber() && bookmark.getChapterNumber() != -1) {
                        Log.d("Helper",
                                "Chapter number " + chapterNumber + " from chapter path (" + chapterPath + ") does not match bookmarked chapter number " + bookmark.getChapterNumber() + ". Preferring chapter path.");
                    }
                    return chapterNumber;
                }
                chapterNumber++;
            }
            // The fallback applies only when no table-of-contents item contained the path.
            chapterNumber = bookmark.getChapterNumber() == null ? 0 : bookmark.getChapterNumber();
            if (chapterNumber != -1) {
                Log.d("Helper",
                        "Could not find chapter path '" + chapterPath + "\" in table of contents. Using chapter number " + chapterNumber + "instead.");
                return bookmark.getChapterNumber() == null ? 0 : bookmark.getChapterNumber();
            }
        }

        return 0;
    }

    /**
     * A null argument or no match also returns 0, so callers cannot tell these cases apart from a
     * match on the first chapter.
     */
    public static int getChapterNumberFromPath(String chapterPath, TOCItemList toc) {
        if (chapterPath == null || toc == null) {
            return 0;
        }

        int chapterNumber = 0;
        for (EPubItem epub : toc.getEPubItems()) {
            String epubFullPath = epub.getFullPath();
            if (epubFullPath != null && epubFullPath.contains(chapterPath)) {
                return chapterNumber;
            }
            chapterNumber++;
        }
        return 0;
    }

    /**
     * Fills APPLICATION_VERSION into either the debug or the release label format string through
     * String.format.
     */
    public static String getAppVersionString(boolean debug) {
        String version;
        int resourceId;
        if (debug) {
            resourceId = R.string.page_settings_version_lbl_debug;
        } else {
            resourceId = R.string.page_settings_version_lbl;
        }
        version = String.format(Application.getContext().getString(resourceId), Application.APPLICATION_VERSION);
        return version;
    }

    /**
     * Concats the phone's manufacturer with model.
     * In some phones the model already starts with the manufacturer.
     *
     * @return A the string <Manufacturer> <Model> or <Model> if <Model> starts with <Manufacturer>
     */
    public static String getDeviceName() {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The prefix check is case-sensitive. A manufacturer "samsung" with a model "Samsung X"
        // therefore gives "samsung Samsung X".
        if (!model.startsWith(manufacturer)) {
            model = manufacturer + " " + model;
        }
        return model;
    }

    /**
     * Wraps at about 900 characters, and no chunk is longer than 4000.
     */
    public static void logLongText(String tag, String text) {
        final int CHUNK_SIZE = 900;
        final int MAX_CHUNK_SIZE = 4000;

        logLongText(tag, text, CHUNK_SIZE, MAX_CHUNK_SIZE);
    }

    /**
     * Each chunk goes out as its own Log.i call. A chunk aims for wrapSize characters, then
     * extends through the next space if that space lies within maxSize of the chunk start;
     * otherwise it cuts hard at maxSize. Example with 900/4000 on a 2000-character text whose
     * first space after 900 is at 950: the first chunk is 0–951, including the space, and the next
     * search starts at 1851.
     */
    public static void logLongText(String tag, String text, int wrapSize, int maxSize) {
        // Clamping means a wrap point can never lie beyond the hard limit.
        if(wrapSize > maxSize){
            wrapSize = maxSize;
        }

        final int length = text.length();

        int startIndex = 0;
        int endIndex;
        while(startIndex < length) {
            endIndex = startIndex + wrapSize;
            if (endIndex >= length) {
                endIndex = length;
            }
            else {
                // The search starts at the wrap point, so spaces earlier in the chunk are never
                // used as break points.
                final int whiteSpaceIndex = text.indexOf(' ', endIndex);
                if(whiteSpaceIndex >= 0 && whiteSpaceIndex < startIndex+maxSize){
                    endIndex = whiteSpaceIndex +1;
                }
                else{
                    endIndex = startIndex + maxSize;
                    if (endIndex >= length) {
                        endIndex = length;
                    }
                }
            }

            Log.i(tag, text.substring(startIndex, endIndex));

            startIndex = endIndex;
        }
    }

    public static boolean isSystemScreenBrightnessModeAutomatic() {
        // A missing setting is treated as manual, so this returns false.
        return  (Settings.System.getInt(Application.getContext().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    public static int getSystemScreenBrightness() {
        // Returns the raw system brightness value, or 0 if the setting is absent.
        return Settings.System.getInt(Application.getContext().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    /**
     * Converts each entry of a typed-array resource into its resource id, with 0 for entries that
     * are not resources. The TypedArray is recycled only after every id has been copied out.
     */
    public static int[] getResourceArrayAsset(int resourceArrayId) {
        TypedArray inArray = Application.getContext().getResources().obtainTypedArray(resourceArrayId);
        int[] outArray = new int[inArray.length()];
        for(int i = 0; i < outArray.length; i++) {
            outArray[i] = inArray.getResourceId(i, 0);
        }
        inArray.recycle();
        return outArray;
    }

    public static String encodeURL(String urlStr) throws UnsupportedEncodingException {
        // Form-encodes the string as UTF-8, so a space becomes '+', not "%20".
        return URLEncoder.encode(urlStr, "UTF-8");
    }

    /**
     * The same receiver is registered once per filter. Unregistering a receiver removes all of its
     * filters at once.
     */
    public static void registerBroadcastReciever(Activity activity, BroadcastReceiver receiver, IntentFilter...filters) {
        for (int i=0; i<filters.length; i++) {
            activity.registerReceiver(receiver, filters[i]);
        }
    }

    public static void unregisterBroadcastReceivers(Context context, BroadcastReceiver... receivers) {
        for (BroadcastReceiver receiver: receivers) {
            try {
                // An IllegalArgumentException here is caught, so one receiver that is not
                // registered does not stop the loop from unregistering the rest.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // receiver is already unregistered
                Log.d(context.getClass().getName(), "Error unregistering receiver", e);
            }
        }
    }

    /**
     * A spinner is shown on the UI thread before the background work begins. The background step
     * copies the internal database into the log folder, collects the directory structure and the
     * user id/key pair, and passes them to Log.getEncryptedLogFile. The same dialog goes to the
     * BaseOnLogFileSavedHandler, which receives the result.
     */
    public static void createEncryptedLog(final Activity activity) {
        new StatelessAsyncTask() {

            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Not cancelable, so the user cannot dismiss the dialog while the background work
                // is still running.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected void doTask() {
                File dbFile = SaxLiveContentProvider.getInstance().copyInternalDatabaseFile(Log.getLogFileFolder(Application.getContext()).getAbsolutePath());
                String dirStructure = FileUtil.INSTANCE.getDirStructure();
                Pair<String, String> userAndTempKey = UserProvider.getInstance().getUserIdKeyPair();
                Log.getEncryptedLogFile(userAndTempKey.first, userAndTempKey.second, new BaseOnLogFileSavedHandler(activity, progressDialog), activity, dbFile, dirStructure);
            }

        }.submit();
    }

    /**
     * @param item A potentially null object
     * @param comparators A list of objects to compare item to. They can be null
     * @param <T> The generic type of item
     *
     * @return if <code>item</code> equals any of comparators
     */
    public static <T> boolean equalsAny(T item, T... comparators) {
        // ObjectUtils.equals counts two nulls as equal, so equalsAny(null, "a", null) is true. An
        // empty comparator list always gives false.
        boolean result = false;
        for (T comparator : comparators) {
            if (ObjectUtils.equals(item, comparator)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Transforms each item of the collection with the given function.
     *
     * @return a <code>Collection</code> of the transformed objects; never returns null
     */
    public static <T, K> Collection<T> map(Collection<K> items, Func1<K, T> transformer) {
        Collection<T> results;
        // A null or empty input returns the shared immutable empty list, so callers must not add
        // to the result. Otherwise the results keep the input's iteration order, and any null the
        // transformer returns is kept.
        if (items == null || items.isEmpty()) {
            results = Collections.emptyList();
        } else {
            results = new ArrayList<T>(items.size());
            T transformed;
            for (K item : items) {
                transformed = transformer.call(item);
                results.add(transformed);
            }
        }
        return results;
    }

    public static <T> Collection<T> filter(Collection<T> collection, Predicate<T> predicate) {
        Collection<T> results;
        // As in map, an empty or null input gives an immutable empty list. Otherwise the kept
        // items stay in iteration order in a new ArrayList.
        if (collection == null || collection.isEmpty()) {
            results = Collections.emptyList();
        } else {
            results = new ArrayList<T>(collection.size());
            for (T item : collection) {
                if (predicate.apply(item)) {
                    results.add(item);
                }
            }
        }

        return results;
    }

    /**
     * @param items what we want to iterate
     * @param action what to do with each item
     */
    public static <T> void forEach(Iterable<T> items, Action1<T> action) {
        // A null collection or a null action makes this a no-op rather than throwing.
        if (items == null || action == null) {
            return;
        }

        for (T item : items) {
            action.call(item);
        }
    }
}
