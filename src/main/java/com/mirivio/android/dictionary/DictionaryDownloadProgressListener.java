/*
 * Supplies the dictionary-specific text, MIME type, notification id and retry action that the
 * generic package download progress listener asks for. Each message is formatted with the
 * dictionary's display name from DictionaryInfo.
 */
package com.mirivio.android.dictionary;

import com.mirivio.android.packagedownload.PackageDownloadProgressListener;
import com.mirivio.android.tw.R;

public class DictionaryDownloadProgressListener extends PackageDownloadProgressListener {

    @Override
    protected void onRetry(String id) {
        // Retry restarts the download through the singleton manager, passing null for the
        // activity.
        DictionaryDownloadManager.getInstance().downloadPackage(id, null);
    }

    @Override
    protected String getMimeType() {
        return MIME_TYPE;
    }

    @Override
    protected String getDownloadTitle(String id) {
        return DictionaryInfo.fillInName(context, id, R.string.dictionary_download);
    }

    @Override
    protected String getCompleteTicker(String id) {
        return DictionaryInfo.fillInName(context, id, R.string.dictionary_download_complete_ticker);
    }

    @Override
    protected String getFailString(String id) {
        return DictionaryInfo.fillInName(context, id, R.string.dictionary_download_error_title);
    }

    @Override
    protected int getNotificationId(String id) {
        // Each dictionary gets its own notification id from its enum position, so downloads of
        // different dictionaries use separate notifications.
        return DictionaryInfo.getById(id).getNotificationId();
    }

    private static final String MIME_TYPE = "text/dictionary";

}
