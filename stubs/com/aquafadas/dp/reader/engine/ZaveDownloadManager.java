/*
 * Stand-in for the magazine engine's page download steering (the engine is not served): it takes
 * note of the page the reader shows, and marks it available once its file is on the device.
 */
package com.aquafadas.dp.reader.engine;

import android.content.Context;

import com.aquafadas.dp.reader.model.AVEDocument;
import com.aquafadas.dp.reader.model.Page;

import java.io.File;

public class ZaveDownloadManager {
    public ZaveDownloadManager(Context context, AVEDocument document, String volumeId) {
    }

    public boolean isCurrentTaskValid() {
        return true;
    }

    public void changeCurrentPage(Page page) {
        if (page != null && page.getImageFilePath() != null && new File(page.getImageFilePath()).exists()) {
            page.getStatus().setResourcesAvailable(true);
        }
    }
}
