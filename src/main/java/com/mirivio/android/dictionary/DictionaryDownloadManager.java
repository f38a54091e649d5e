/*
 * Specializes the generic package download manager for dictionaries as a lazily created singleton.
 * It creates a DictionaryDownloadTask for an id, names packages through DictionaryInfo, and adds
 * one shared DictionaryDownloadProgressListener to the id's bucket before each download starts.
 */
package com.mirivio.android.dictionary;

import android.app.Activity;
import android.content.Context;

import com.mirivio.android.packagedownload.PackageDownloadManager;
import com.mirivio.android.tw.R;

public class DictionaryDownloadManager extends PackageDownloadManager {

    private static DictionaryDownloadManager instance = null;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized DictionaryDownloadManager getInstance() {
        if (instance == null) {
            instance = new DictionaryDownloadManager();
        }
        return instance;
    }

    /**
     * This single listener instance is shared by every dictionary download.
     */
    private DictionaryDownloadProgressListener notificationListener = new DictionaryDownloadProgressListener();

    private DictionaryDownloadManager() {
        super();
    }

    @Override
    protected CharSequence fillInPackageName(Context context, String id, int resourceId) {
        return DictionaryInfo.fillInName(context, id, resourceId);
    }

    @Override
    public synchronized boolean downloadPackage(String id, Activity activity) {
        // The listener is added before the base class starts the download, so it is registered for
        // that id before any download work begins.
        getBucket(id).add(notificationListener);
        return super.downloadPackage(id, activity);
    }

    @Override
    protected DictionaryDownloadTask createDownloadTask(String id) {
        return new DictionaryDownloadTask(DictionaryInfo.getById(id));
    }

    @Override
    protected void showNoInternetDialog(String id, Activity activity) {
        // Reuses the download prompt with no-internet wording and yes/later buttons.
        showPackageDownloadDialog(id, activity, R.string.dictionary_download_no_internet_title,
                R.string.package_download_no_internet_message, R.string.yes, R.string.later);
    }

    public void showPackageDownloadDialog(String id, Activity activity) {
        // Skips the prompt while a download for this id is already running.
        if (!isDownloading(id)) {
            showPackageDownloadDialog(id, activity, R.string.dictionary_download_dialog_title,
                    R.string.dictionary_download_dialog_message, R.string.package_download_now,
                    R.string.package_download_later);
        }
    }
}
