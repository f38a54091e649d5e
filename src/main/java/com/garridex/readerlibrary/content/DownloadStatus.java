/*
 * Lists the states a content download can be in, and groups them with predicates that callers use
 * to decide whether an item can be auto-downloaded, paused, resumed or removed. The conversion
 * helpers map statuses to and from ints by ordinal, and from names. On null, unknown or
 * out-of-range input they fall back to NOT_IN_QUEUE.
 */
package com.garridex.readerlibrary.content;

public enum DownloadStatus {
    /**
     * toInt and fromInt use declaration order, so NOT_IN_QUEUE is 0 and COMPLETE is 3. Reordering
     * or inserting constants changes what stored ints mean.
     */
    NOT_IN_QUEUE,
    ACTIVE,
    QUEUED,
    COMPLETE,
    FAILED,
    CANCELED,
    PAUSED,
    WAITING_FOR_CONNECTION,
    PAUSED_OUT_OF_SPACE,
    ;

    public static final String CONTENT_ID = "ContentID";
    /**
     * Holds the same three states for which isResumable returns true.
     */
    public static final DownloadStatus[] PAUSE_STATUSES = {PAUSED, PAUSED_OUT_OF_SPACE, FAILED};

    /**
     * This is the exact complement of isEndOfDownload. It is true only for NOT_IN_QUEUE, ACTIVE,
     * QUEUED and WAITING_FOR_CONNECTION.
     */
    public boolean isAutoDownloadable() {
        return this != COMPLETE &&
                this != CANCELED &&
                this != PAUSED &&
                this != PAUSED_OUT_OF_SPACE &&
                this != FAILED;
    }

    public boolean isEndOfDownload() {
        return this == COMPLETE || this == CANCELED || this == PAUSED || this == PAUSED_OUT_OF_SPACE || this == FAILED;
    }

    public boolean isCompleteOrNotInQueue() {
        return this == NOT_IN_QUEUE || this == COMPLETE;
    }

    public boolean isInProgress() {
        return this == ACTIVE || this == QUEUED || this == WAITING_FOR_CONNECTION;
    }

    public boolean isResumable() {
        return this == PAUSED || this == PAUSED_OUT_OF_SPACE || this == FAILED;
    }

    /**
     * NOT_IN_QUEUE counts as pausable here, even though it is not in progress.
     */
    public boolean isPausable() {
        return isInProgress() || this == NOT_IN_QUEUE;
    }

    public boolean canRemoveFromLibrary() {
        return this == PAUSED || this == PAUSED_OUT_OF_SPACE || this == COMPLETE || this == FAILED;
    }

    public boolean isWaiting() {
        return this == QUEUED || this == WAITING_FOR_CONNECTION;
    }

    public boolean isUnableToDownload() {
        return this == FAILED || this == PAUSED_OUT_OF_SPACE;
    }

    /**
     * A null status maps to 0, the ordinal of NOT_IN_QUEUE.
     */
    public static int toInt(DownloadStatus status) {
        return (status == null) ? DownloadStatus.NOT_IN_QUEUE.ordinal() : status.ordinal();
    }

    /**
     * For example, 3 gives COMPLETE, while 9 or -1 match no ordinal and give NOT_IN_QUEUE.
     */
    public static DownloadStatus fromInt(int val) {
        for (DownloadStatus value : DownloadStatus.values()) {
            if (value.ordinal() == val) {
                return value;
            }
        }
        return DownloadStatus.NOT_IN_QUEUE;
    }

    /**
     * The match is exact and case-sensitive: "complete" or null gives NOT_IN_QUEUE rather than
     * throwing, unlike valueOf.
     */
    public static DownloadStatus safeValueOf(String status) {
        for (DownloadStatus value : DownloadStatus.values()) {
            if (value.name().equals(status)) {
                return value;
            }
        }
        return DownloadStatus.NOT_IN_QUEUE;
    }
}
