package com.mirivio.android.download;

import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DownloadManager's in-memory cache: the DownloadInformation of each volume, the volumes waiting
 * for a connection and the hidden downloads with whether each is done. The cache counts as
 * available once setDownloadInformation has loaded it from the database.
 */
class DownloadInformationManager {
    private final Map<String, DownloadInformation> downloadInformation = new LinkedHashMap<>();
    private final List<String> downloadsWaitingForConnection = new ArrayList<>();
    private final Map<String, Boolean> hiddenDownloads = new LinkedHashMap<>();
    private boolean downloadInfoAvailable;

    synchronized boolean isDownloadInfoAvailable() {
        return downloadInfoAvailable;
    }

    synchronized void setDownloadInformation(Map<String, DownloadInformation> information) {
        downloadInformation.putAll(information);
        downloadInfoAvailable = true;
    }

    synchronized Map<String, DownloadInformation> getDownloadInformation() {
        return downloadInformation;
    }

    private DownloadInformation getOrCreate(String volumeID) {
        DownloadInformation info = downloadInformation.get(volumeID);
        if (info == null) {
            info = new DownloadInformation();
            info.volumeID = volumeID;
            downloadInformation.put(volumeID, info);
        }
        return info;
    }

    synchronized DownloadStatus getDownloadInfoStatus(String volumeID) {
        DownloadInformation info = downloadInformation.get(volumeID);
        return info != null ? info.status : null;
    }

    synchronized void setDownloadInfoStatus(String volumeID, DownloadStatus status) {
        getOrCreate(volumeID).status = status;
    }

    synchronized DownloadProgress getDownloadProgress(String volumeID) {
        DownloadInformation info = downloadInformation.get(volumeID);
        return info != null ? info.progress : null;
    }

    synchronized void setDownloadInfoProgress(String volumeID, DownloadProgress progress) {
        getOrCreate(volumeID).progress = progress;
    }

    synchronized boolean getDownloadInfoIsProgressive(String volumeID) {
        DownloadInformation info = downloadInformation.get(volumeID);
        return info != null && info.isProgressive;
    }

    synchronized void setDownloadInfoIsProgressive(String volumeID, boolean isProgressive) {
        getOrCreate(volumeID).isProgressive = isProgressive;
    }

    synchronized DownloadNotifier getDownloadInfoNotifier(String volumeID) {
        DownloadInformation info = downloadInformation.get(volumeID);
        return info != null ? info.notifier : null;
    }

    synchronized void setDownloadInfoNotifier(String volumeID, DownloadNotifier notifier) {
        getOrCreate(volumeID).notifier = notifier;
    }

    synchronized void setDownloadInfoOpenable(String volumeID, boolean isOpenable) {
        getOrCreate(volumeID).setIsOpenable(isOpenable);
    }

    synchronized void clearDownloadInfo(String volumeID, boolean clearProgress) {
        DownloadInformation info = downloadInformation.get(volumeID);
        if (info != null) {
            info.clear(clearProgress);
        }
    }

    synchronized void clearAllDownloads() {
        downloadInformation.clear();
        downloadsWaitingForConnection.clear();
        downloadInfoAvailable = false;
    }

    synchronized void addWaitForConnection(String volumeID) {
        addWaitForConnection(Arrays.asList(volumeID));
    }

    synchronized void addWaitForConnection(Collection<String> volumeIDs) {
        for (String volumeID : volumeIDs) {
            if (!downloadsWaitingForConnection.contains(volumeID)) {
                downloadsWaitingForConnection.add(volumeID);
            }
        }
    }

    synchronized boolean isDownloadsWaitingForConnection() {
        return !downloadsWaitingForConnection.isEmpty();
    }

    /**
     * The list itself: the caller removes the volumes it queues again.
     */
    synchronized List<String> getDownloadsWaitingForConnection() {
        return downloadsWaitingForConnection;
    }

    synchronized List<String> getActiveDownloads() {
        return getDownloadsWithStatus(DownloadStatus.ACTIVE, DownloadStatus.QUEUED, DownloadStatus.WAITING_FOR_CONNECTION);
    }

    synchronized int getNumActiveDownloads() {
        return getActiveDownloads().size();
    }

    synchronized int getNumPausedDownloads() {
        return getDownloadsWithStatus(DownloadStatus.PAUSE_STATUSES).size();
    }

    /**
     * Downloads running or queued to run.
     */
    synchronized int getNumScheduledDownloads() {
        return getDownloadsWithStatus(DownloadStatus.ACTIVE, DownloadStatus.QUEUED).size();
    }

    private List<String> getDownloadsWithStatus(DownloadStatus... statuses) {
        List<DownloadStatus> wanted = Arrays.asList(statuses);
        List<String> volumeIDs = new ArrayList<>();
        for (DownloadInformation info : downloadInformation.values()) {
            if (info.status != null && wanted.contains(info.status)) {
                volumeIDs.add(info.volumeID);
            }
        }
        return volumeIDs;
    }

    synchronized void addHiddenDownload(String contentID) {
        hiddenDownloads.put(contentID, false);
    }

    synchronized void updateHiddenDownload(String contentID, boolean isDownloaded) {
        if (hiddenDownloads.containsKey(contentID)) {
            hiddenDownloads.put(contentID, isDownloaded);
        }
    }

    synchronized void removeHiddenDownload(String contentID) {
        hiddenDownloads.remove(contentID);
    }

    synchronized boolean containsHiddenDownload(String contentID) {
        return hiddenDownloads.containsKey(contentID);
    }

    synchronized boolean isHiddenDownloadComplete(String contentID) {
        return Boolean.TRUE.equals(hiddenDownloads.get(contentID));
    }
}
