package com.mirivio.android.download;

import com.mirivio.android.content.EPubInfo;

/**
 * One EPub level of one revision to fetch, with the notifier of its download.
 */
public class DownloadContext {

    private final String revisionId;
    private final EPubInfo.EPubData ePub;
    private final DownloadNotifier downloadNotifier;

    public DownloadContext(String revisionId, EPubInfo.EPubData ePub, DownloadNotifier downloadNotifier) {
        this.revisionId = revisionId;
        this.ePub = ePub;
        this.downloadNotifier = downloadNotifier;
    }

    public String getRevisionId() {
        return revisionId;
    }

    public EPubInfo.EPubData getEPub() {
        return ePub;
    }

    public DownloadNotifier getDownloadNotifier() {
        return downloadNotifier;
    }
}
