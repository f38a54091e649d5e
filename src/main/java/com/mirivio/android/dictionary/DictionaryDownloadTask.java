/*
 * Downloads one dictionary's zip into its local directory and unzips it there. It then has
 * DictionaryHelper verify the dictionary as the content-ready step.
 */
package com.mirivio.android.dictionary;

import android.text.TextUtils;

import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.dictionary.util.DictionaryHelper;
import com.mirivio.android.packagedownload.ZipPackageDownloadTask;

class DictionaryDownloadTask extends ZipPackageDownloadTask {

    private DictionaryInfo info;

    protected DictionaryDownloadTask(DictionaryInfo info) {
        // The zip is saved as dictionary.zip inside the same directory it is later unzipped into.
        super(getDownloadUrl(info), info.getLocalDirectory() + "dictionary.zip", info.getId(),
                DictionaryDownloadManager.getInstance());
        this.info = info;
    }

    @Override
    protected String getUnzipDirectory() {
        return info.getLocalDirectory();
    }

    @Override
    protected void markContentReady() {
        DictionaryHelper.INSTANCE.verifyDictionary(info.getId());
    }

    private static String getDownloadUrl(DictionaryInfo info) {
        // A non-empty debug URL overrides the dictionary's own URL, and it applies to every
        // dictionary id alike.
        String downloadUrl = DebugPrefs.getInstance().getCurrentDictionaryDownloadUrl();
        if (TextUtils.isEmpty(downloadUrl)) {
            downloadUrl = info.getUrl();
        }
        return downloadUrl;
    }

}
