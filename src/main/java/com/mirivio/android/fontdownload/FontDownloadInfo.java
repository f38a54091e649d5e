/*
 * Lists the downloadable font packages, each with an id, a download URL, a display-name string
 * resource and the lowercase language tags it serves. getByLanguage looks up an entry by a
 * reader's language tag and getById looks one up by package id. Each entry derives its local file
 * paths, notification id and download state from its id. Download state is kept in settings
 * through SettingsHelper, keyed by that id.
 */
package com.mirivio.android.fontdownload;

import android.content.Context;
import android.text.TextUtils;

import com.mirivio.android.Application;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.LangUtil;

import java.io.File;
import java.util.HashSet;

public enum FontDownloadInfo {

    /**
     * Language tags must be written in lowercase, since getByLanguage lowercases its input before
     * the set lookup.
     */
    JAPANESE("japanese",
             "http://download.example/android/fonts/JPFonts-Fontworks.zip",
             R.string.dictionary_japanese,
             "ja"
            ),
    TRADITIONAL_CHINESE("zh-TW",
             "http://download.example/android/fonts/twFonts.zip",
             R.string.dictionary_traditional_chinese,
             "zh-tw", "zh-hant", "zh-hant-tw"
            );

    private String id;
    private String url;
    /**
     * String resource id for the name shown to users, not the name itself.
     */
    private int displayName;
    private HashSet<String> languages;

    FontDownloadInfo(String id, String url, int displayName, String... languages) {
        this.id = id;
        this.url = url;
        this.displayName = displayName;
        // Duplicate tags collapse in the set; an entry with no tags never matches getByLanguage.
        this.languages = new HashSet<String>();
        for (String language : languages) {
            this.languages.add(language);
        }
    }

    public String getId()
    {
        return id;
    }

    public String getUrl()
    {
        return url;
    }

    public int getDisplayName()
    {
        return displayName;
    }

    public String getDisplayName(Context context)
    {
        return context.getString(displayName);
    }

    public String getDownloadDirectory()
    {
        return Application.getPackagesDir() + "fonts/";
    }

    public String getDownloadFile()
    {
        // For JAPANESE this gives the packages directory plus "fonts/japanese.zip".
        return getDownloadDirectory() + getId() + ".zip";
    }

    public String getUnzipDirectory()
    {
        // Unzipped fonts go under "lib" in the app's internal files directory, apart from the
        // download directory; the trailing separator lets file names be appended directly.
        File dir = new File(Application.getContext().getFilesDir(), "lib");        
        return dir.getAbsolutePath() + File.separator;
    }

    public int getNotificationId()
    {
        // Offsets the ordinal by 400, so JAPANESE uses 400 and TRADITIONAL_CHINESE 401; adding or
        // reordering constants changes these ids.
        return ordinal() + 400; 
    }

    public void markAsDownloaded()
    {
        SettingsHelper.getInstance().markFontAsDownloaded(getId());
    }

    public void markAsUndownloaded()
    {
        SettingsHelper.getInstance().markFontAsUndownloaded(getId());
    }
    
    public boolean needsDownload()
    {
        // The debug default-fonts preference suppresses any download; otherwise a download is
        // needed until settings record this id.
        return !DebugPrefs.getInstance().shouldUseDefaultFonts() &&
               !SettingsHelper.getInstance().hasDownloadedFonts(getId());
    }

    public static FontDownloadInfo getById(String id)
    {
        for (FontDownloadInfo info : FontDownloadInfo.values()) {
            // Only the argument is normalized while stored ids are compared as written, and
            // TextUtils.equals accepts null on either side.
            if (TextUtils.equals(info.id, LangUtil.normalizeLang(id))) {
                return info;
            }
        }
        return null;
    }

    public static FontDownloadInfo getByLanguage(String language)
    {
        // a side-loaded magazine has no language, and needs no font
        if (language == null) {
            return null;
        }
        // Lowercasing makes "zh-TW" match the "zh-tw" tag of TRADITIONAL_CHINESE.
        language = language.toLowerCase();
        for (FontDownloadInfo info : FontDownloadInfo.values()) {
            if (info.languages.contains(language)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Formats the string resource with the font's display name as its argument; the id must
     * resolve through getById.
     */
    public static String fillInName(Context context, String id, int resource)
    {
        //noinspection ConstantConditions
        return context.getString(resource, getById(id).getDisplayName(context));
    }

}
