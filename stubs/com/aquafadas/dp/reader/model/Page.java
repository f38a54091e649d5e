/*
 * Stand-in for the magazine engine's page (the engine is not served): one image file of an
 * article, its index as text, and its status.
 */
package com.aquafadas.dp.reader.model;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class Page {
    private static final ReaderSettings SETTINGS = new ReaderSettings();

    private final int articleIndex;
    private final String pageIndex;
    private final String imagePath;
    private final PageStatus status = new PageStatus();

    public Page(int articleIndex, int pageIndex, String imagePath) {
        this.articleIndex = articleIndex;
        this.pageIndex = Integer.toString(pageIndex);
        this.imagePath = imagePath;
        status.setResourcesAvailable(imagePath != null && new File(imagePath).exists());
    }

    public int getArticleIndex() {
        return articleIndex;
    }

    /** The page's index in its article, as text ("0" for the first). */
    public String getPageIndex() {
        return pageIndex;
    }

    public String getName() {
        return imagePath == null ? pageIndex : new File(imagePath).getName();
    }

    public String getResourceName() {
        return getName();
    }

    public String getImageFilePath() {
        return imagePath;
    }

    public String getThumbnailFilePath() {
        return imagePath;
    }

    public String getPreviewFilePath() {
        return imagePath;
    }

    public PageStatus getStatus() {
        return status;
    }

    public ReaderSettings getReaderSettings() {
        return SETTINGS;
    }

    public List<Object> getLayoutElements() {
        return Collections.emptyList();
    }
}
