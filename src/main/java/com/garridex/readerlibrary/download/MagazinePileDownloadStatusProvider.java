package com.garridex.readerlibrary.download;

import com.garridex.readerlibrary.content.DownloadStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * The download status of each magazine pile (all issues of one magazine), by pile id.
 */
public class MagazinePileDownloadStatusProvider {

    private static final Map<String, DownloadStatus> sStatuses = new HashMap<String, DownloadStatus>();

    private MagazinePileDownloadStatusProvider() {
    }

    /**
     * Forgets every pile's status, e.g. when the user signs out.
     */
    public static synchronized void clear() {
        sStatuses.clear();
    }
}
