/*
 * Lists the supported dictionaries, each with a language id, a download URL and a display-name
 * string resource. From these it derives what the other dictionary classes need: the local
 * directory, a notification id, and parallel arrays of names, ids and display names. getById
 * resolves an id to its entry and falls back to ENGLISH for any unmatched id, so it never returns
 * null.
 */
package com.mirivio.android.dictionary;

import android.content.Context;
import android.text.TextUtils;

import com.mirivio.android.Application;
import com.mirivio.android.tw.R;

import java.io.File;

public enum DictionaryInfo {
    ENGLISH("en", "http://download.vendor.example/ereader/dictionaries/v2/dicthtml.zip",
            R.string.dictionary_english), SPANISH("es",
            "http://download.vendor.example/ereader/dictionaries/v2/dicthtml-es.zip",
            R.string.dictionary_spanish), GERMAN("de",
            "http://download.vendor.example/ereader/dictionaries/v2/dicthtml-de.zip",
            R.string.dictionary_german), FRENCH("fr",
            "http://download.vendor.example/ereader/dictionaries/v2/dicthtml-fr.zip",
            R.string.dictionary_french), ITALIAN("it",
            "http://download.vendor.example/ereader/dictionaries/v2/dicthtml-it.zip",
            R.string.dictionary_italian), DUTCH("nl",
            "http://download.vendor.example/ereader/dictionaries/v2/dicthtml-nl.zip",
            R.string.dictionary_dutch), PORTUGUESE("pt",
            "http://download.vendor.example/ereader/dictionaries/v2/dicthtml-pt.zip",
            R.string.dictionary_portuguese), TURKISH("tr",
            "http://download.vendor.example/ereader/dictionaries/v2/dicthtml-en-tr.zip",
            R.string.dictionary_turkish);

    private String id;
    private String url;
    private int displayName;

    private DictionaryInfo(String id, String url, int displayName) {
        this.id = id;
        this.url = url;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getDisplayName(Context context) {
        return context.getString(displayName);
    }

    public String getLocalDirectory() {
        // For SPANISH this is the packages dir, then "dictionary/es", then a separator. The
        // trailing separator lets callers append file names directly, as DictionaryDownloadTask
        // does with dictionary.zip.
        return Application.getPackagesDir() + "dictionary/" + getId() + File.separator;
    }

    public int getNotificationId() {
        // Ordinal plus 300, so ENGLISH gets 300 and TURKISH gets 307; reordering or inserting
        // entries changes these ids.
        return ordinal() + 300;
    }

    static public DictionaryInfo getById(String id) {
        for (DictionaryInfo info : DictionaryInfo.values()) {
            // TextUtils.equals treats two nulls as equal, but every entry has a non-null id, so a
            // null argument reaches the ENGLISH fallback.
            if (TextUtils.equals(info.id, id)) {
                return info;
            }
        }
        return ENGLISH;
    }

    /**
     * names, ids and displayNames all follow values() order, so index i refers to the same
     * dictionary in each array.
     */
    static public String[] names() {
        DictionaryInfo[] values = DictionaryInfo.values();
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i].name();
        }
        return result;
    }

    static public String[] ids() {
        DictionaryInfo[] values = DictionaryInfo.values();
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i].getId();
        }
        return result;
    }

    static public String[] displayNames(Context context) {
        DictionaryInfo[] values = DictionaryInfo.values();
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i].getDisplayName(context);
        }
        return result;
    }

    static public String fillInName(Context context, String packageId, int resourceId) {
        // Formats the given resource with the dictionary's display name as its argument. An
        // unknown packageId uses the English name through getById.
        return context.getString(resourceId, DictionaryInfo.getById(packageId).getDisplayName(context));
    }
}
