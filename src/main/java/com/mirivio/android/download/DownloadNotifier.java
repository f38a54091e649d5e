package com.mirivio.android.download;

/**
 * Carries what the notifications show of one download, and the pause and cancel flags that the
 * running transfer checks between chunks.
 */
public class DownloadNotifier {

    private final String volumeID;
    private final String volumeTitle;
    private final String volumeAuthor;
    private final String imageId;
    private final String contentUrl;
    private volatile boolean paused;
    private volatile boolean canceled;

    public DownloadNotifier(String volumeID, String volumeTitle, String volumeAuthor, String imageId, String contentUrl) {
        this.volumeID = volumeID;
        this.volumeTitle = volumeTitle;
        this.volumeAuthor = volumeAuthor;
        this.imageId = imageId;
        this.contentUrl = contentUrl;
    }

    public String getVolumeID() {
        return volumeID;
    }

    public String getVolumeTitle() {
        return volumeTitle;
    }

    public String getVolumeAuthor() {
        return volumeAuthor;
    }

    public String getImageId() {
        return imageId;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
