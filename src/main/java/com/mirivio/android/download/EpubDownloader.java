/*
 * Downloads one volume's EPub at a chosen level and then fetches its DRM keys, reads its metadata
 * and table of contents, saves it and runs the post-download tasks. downloadVolume loads the
 * volume, clears old EPubs and, when needed, fills its download URLs from OneStore. It then either
 * downloads the EPub or only asks for its DRM link, handing the result to an
 * OnDrmLinkObtainedHandler. That handler fetches the DRM info on an IO thread, stores it in
 * drmInfo and counts down countDownLatch. onDownloadComplete waits on that latch before reading
 * drmInfo, so key storage follows the DRM request.
 */
package com.mirivio.android.download;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.ContentOrigin;
import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.content.library.item.ProgressEstimator;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.fontdownload.FontDownloadInfo;
import com.mirivio.android.fontdownload.FontDownloadManager;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.helpers.WebStoreHelper;
import com.mirivio.android.providers.BookmarkProvider.BookmarkProvider;
import com.mirivio.android.providers.SocialContentProvider;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.DrmInfo;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.providers.api.onestore.responses.metadata.BookMetadata;
import com.mirivio.android.providers.api.onestore.responses.metadata.OneStoreDownloadUrlFiller;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reading.EPubDecryptKeysStringStorableHashmap;
import com.mirivio.android.reading.TOCItemList;
import com.mirivio.android.readinglife.synching.ChapterSyncObject;
import com.mirivio.android.readinglife.synching.ISuccessHandler;
import com.mirivio.android.readinglife.synching.SocialReadingResponseHandler;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.LangUtil;
import com.mirivio.android.util.RxHelper;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import rx.Observable;
import rx.schedulers.Schedulers;

public class EpubDownloader extends AbstractDownloader {

    /**
     * Written by OnDrmLinkObtainedHandler on an IO thread and read in onDownloadComplete after the
     * latch opens; stays null if no DRM link was given or the request failed.
     */
    private DrmInfo drmInfo;
    /**
     * Created afresh in each downloadVolume call; its cancel and pause flags are checked at fixed
     * points, and abortDownload only sets the cancel flag.
     */
    private DownloadNotifier downloadNotifier;

    /**
     * Count of one: a single countDown from the handler releases onDownloadComplete. It is never
     * replaced, so once opened, later awaits on the same instance return at once.
     */
    private CountDownLatch countDownLatch = new CountDownLatch(1);

    EpubDownloader(final String volumeId) {
        super(volumeId);
    }

    @Override
    protected void downloadVolume() throws IOException {

        // Local copy of the id used for the rest of the download.
        final String volumeId = currentDownloadId;

        Log.d("Downloader|EpubDownloader", "Started downloading item with ID: " + currentDownloadId);

        final SaxLiveContentProvider saxLiveContentProvider = SaxLiveContentProvider.getInstance();
        // The stored content for this id is cast to Volume, so it must be a Volume.
        final Volume currentBook = (Volume) saxLiveContentProvider.getContent(volumeId);
        String title = currentBook.getTitle();
        String author = currentBook.getAuthor();
        String imageId = currentBook.getImageId();
        String url = WebStoreHelper.INSTANCE.getOneStoreItemURL(currentBook);
        Log.d("Downloader|EpubDownloader", "Downloading item with title: " + title);

        downloadNotifier = new DownloadNotifier(volumeId, title, author, imageId, url);

        downloadStarted(downloadNotifier);

        // Empties the stored EPub items before the new download; onDownloadComplete later reads
        // them back and adds decrypt keys.
        currentBook.getEPubInfo().setEPubItems(null);

        saxLiveContentProvider.resetImagesOnlyStatus(currentBook);
        saxLiveContentProvider.resetRenditionSpreadType(currentBook);

        // force is true exactly when the content origin cannot resume a partial download.
        boolean force = !currentBook.getContentOrigin().supportsResumingPartialDownloads();
        EPubUtil.getInstance().deleteVolumeEPubs(volumeId, force);

        Volume libraryVolume = currentBook;

        // OneStore is asked only when the stored EPub level is not valid. With metadata, the URLs
        // are filled into the existing volume; without it, getBook supplies the volume, which may
        // be a different object or null.
        if (!libraryVolume.getEPubInfo().hasValidEpubLevel()) {

            BookMetadata metadata = OneStore.getInstance().getBookMetadata(volumeId);

            if (metadata != null) {
                OneStoreDownloadUrlFiller.fillUrls(libraryVolume, metadata);
            } else {
                libraryVolume = OneStore.getInstance().getBook(volumeId, libraryVolume);
            }
        }
        saxLiveContentProvider.saveContent(libraryVolume);
        Volume volume = libraryVolume;

        // A missing volume is treated as a connection problem rather than a hard failure.
        if (volume == null) {

            Log.e("Downloader|EpubDownloader", "Cannot retrieve volume:" + volumeId);
            pauseDownloadUntilConnected();

        } else if (downloadNotifier.isCanceled() || downloadNotifier.isPaused()) {

            // Cancel or pause may have been set while the metadata was being fetched.
            downloadInProgressStopped(downloadNotifier);

        } else {

            LibraryItem<Volume> libraryItem = saxLiveContentProvider.getLibraryItem(volume);

            // Without a library item, one is built from an instant-preview entitlement and the
            // bookmark stored under that entitlement's id; if that also yields null, the download
            // fails.
            if (libraryItem == null) {
                ReadableEntitlement instantPreviewEntitlement = BookHelper.createInstantPreviewEntitlement(volume);
                Bookmark instantPreviewBookmark = BookmarkProvider.getInstance().getBookmark(instantPreviewEntitlement.mId);
                libraryItem = LibraryItem.createLibraryItem(volume, instantPreviewEntitlement, instantPreviewBookmark, null);
                if (libraryItem == null) {
                    failDownload();
                    return;
                }
            }

            // The level depends on both the content and the item's accessibility, so a preview and
            // a full book may get different levels.
            int epubLevelToDownload = EPubUtil.getInstance().getEpubLevelToDownload(libraryItem.getContent(), libraryItem.getAccessibility());
            Log.d("Downloader|EpubDownloader", "epubLevel: " + epubLevelToDownload);
            EPubInfo.EPubData epubByLevel = volume.getEPubInfo().getEpubByLevel(epubLevelToDownload);
            boolean downloadCompleted = false;

            // Continues only when data exists for that level. downloadCompleted starts as true, so
            // the branch that skips the download counts as complete.
            if (epubByLevel != null && epubByLevel.exists()) {
                downloadCompleted = true;

                OnDrmLinkObtainedHandler onDrmLinkObtainedHandler = new OnDrmLinkObtainedHandler(this);

                // Fetches the cover image, then downloads the EPub; downloadEpub gets the handler
                // and returns whether the download finished.
                if (saxLiveContentProvider.epubNeedsDownloading(volume.getId(), epubByLevel.getLevel())) {
                    ImageConfig imageConfig = new ImageConfig(volume.getImageId(), ImageType.Cover);
                    saxLiveContentProvider.getImage(imageConfig, true);
                    DownloadContext downloadContext = new DownloadContext(volume.getId(), epubByLevel, downloadNotifier);
                    downloadCompleted = saxLiveContentProvider.downloadEpub(downloadContext, onDrmLinkObtainedHandler);
                } else {
                    Log.d("Downloader|EpubDownloader",
                            "Don't need to download volume, but will request drm keys for: " + volumeId);
                    // The file is already present, so only the DRM link is requested; the first
                    // element of the returned pair is what goes to the handler.
                    String onlineURL = epubByLevel.getURL();
                    String downloadUrl = null;
                    // need the drm
                    Pair<String, String> stringStringPair = OneStore.getInstance().getDrmLinkAndDownloadUrl(onlineURL);
                    downloadUrl = stringStringPair.first;

                    // A null link makes the handler count the latch down at once, so
                    // onDownloadComplete does not block.
                    onDrmLinkObtainedHandler.onDrmLinkObtained(downloadUrl);
                }

                if (downloadCompleted) {
                    // When the post-download steps report success, the file at the downloaded-EPub
                    // save path for this level is deleted.
                    if (onDownloadComplete(libraryItem, epubLevelToDownload, downloadNotifier)) {
                        //remove volume epub if needed
                        final EPubUtil epubUtil = EPubUtil.getInstance();
                        final String path = epubUtil.getDownloadedEPubSavePath(volumeId, epubLevelToDownload);
                        new File(path).delete();
                    }

                } else {
                    // A no-op here; subclasses override it to report the failure.
                    onDownloadFailed();
                }
            } else {

                // No EPub data exists for the chosen level, or it is not available.
                Log.e("Downloader|EpubDownloader", "Cannot retrieve EPubData:" + volumeId);
                failDownload();
            }
        }
    }

    /**
     * Blocks until the DRM handler has finished. Then it merges any content keys into the volume's
     * EPub items, sets the level and reads metadata and TOC, saves the volume, and returns the
     * result of performPostDownloadTasks.
     */
    protected boolean onDownloadComplete(LibraryItem<Volume> volumeLibraryItem, int epubLevel, DownloadNotifier downloadNotifier) throws IOException {

        Volume volume = volumeLibraryItem.getContent();
        try {
            // If interrupted, the method goes on without waiting; drmInfo may then still be null
            // and no keys are stored.
            countDownLatch.await();
        } catch (InterruptedException e) {
            // not cool, but we can proceed anyway
        }

        if (drmInfo != null) {
            // save the decript keys if we got them
            String contentPath = EPubUtil.getInstance().getEPubSavePath(volume.getId(), epubLevel);
            EPubDecryptKeysStringStorableHashmap ePubItems = volume.getEPubInfo().getEPubItems();
            Map<String, String> contentKeys = drmInfo.getContentKeys();
            for (Map.Entry<String, String> contentTuple : contentKeys.entrySet()) {
                // The key is appended to the content save path as is, with no separator inserted;
                // for path P and key K the lookup path is P followed by K.
                String fullPath = contentPath + contentTuple.getKey();
                // Looked up by full path but stored under item.getKey(), so an existing item keeps
                // its own key.
                EPubItem item = ePubItems.get(fullPath);
                if (item == null) {
                    item = new EPubItem();
                    item.setFullPath(fullPath);
                }
                item.setDecryptKey(contentTuple.getValue());
                ePubItems.put(item.getKey(), item);
            }

            volume.getEPubInfo().setEPubItems(ePubItems);
        }

        getMetaDataAndToc(volumeLibraryItem, epubLevel);

        SaxLiveContentProvider.getInstance().saveContent(volume);

        return performPostDownloadTasks(volumeLibraryItem, epubLevel, downloadNotifier);
    }

    /**
     * Injects HTML if needed and, for supported Kobo books, requests chapter comments in the
     * background. It then ensures the language's font package is present and records progress,
     * bookmark and completion. Returns true only if no cancel or pause is found at either check.
     */
    protected boolean performPostDownloadTasks(LibraryItem<Volume> volumeLibraryItem, int downloadedEpubLevel, DownloadNotifier downloadNotifier) throws IOException {

        Volume volume = volumeLibraryItem.getContent();

        //inject Kobo HTML if the volume needs it
        if (volume.needsKoboHtmlInjection()) {
            EPubUtil.getInstance().injectHTML(volume);
        }

        boolean sendExtraProgress = false;

        if (isPreviewBTBSupported(volume)) {
            sendExtraProgress = true;
            if (!volumeLibraryItem.isPreview()) {
                // only download comments if this is a full book and not a preview
                final ArrayList<ChapterSyncObject> chapters = new ArrayList<>();
                // One sync object per chapter in reading order, keyed by a content path derived
                // from the chapter's full path.
                TOCItemList tocItemList = volume.getEPubInfo().getEPubItems().getChaptersInReadingOrder();
                for (int i = 0; i < tocItemList.size(); i++) {
                    EPubItem epubItem = tocItemList.getEPubItem(i);
                    String chapterContentPath = EPubUtil.getInstance().getChapterContentPathFromFullPath(epubItem.getFullPath(), volume.getId());
                    chapters.add(new ChapterSyncObject(volume.getId(), chapterContentPath));
                }
                Map<String, Integer> allChaptersInReadingOrder = volume.getEPubInfo().getEPubItems().getChaptersInReadingOrderAsMap();
                // Runs asynchronously; the download does not wait for comments, and only a
                // non-empty result updates the social content store.
                SocialRequestHelper.getInstance().getAllChapterComments(chapters, allChaptersInReadingOrder, new ISuccessHandler<SocialReadingResponseHandler>() {
                            @Override
                            public void handleSuccess(SocialReadingResponseHandler responseHandler) {
                                HashMap<String, Comment> comments = responseHandler.getComments();
                                if (comments != null && comments.size() != 0) {
                                    SocialContentProvider.getInstance().updateComments(responseHandler.getComments());
                                }
                            }

                            @Override
                            public void handleFailure() {
                                Log.e("Downloader|EpubDownloader", "Failed to predownload comments for " + volume.getId());
                            }
                        }
                );
            }
        }

        // 96 is reported for every supported volume, previews included.
        if (sendExtraProgress) {
            DownloadManager.getInstance().downloadProgressChanged(downloadNotifier, 96);
        }

        boolean downloadCompleted = false;

        // First cancel check, before the font work starts.
        if (downloadNotifier.isCanceled() || downloadNotifier.isPaused()) {
            downloadInProgressStopped(downloadNotifier);
        } else {

            //download fonts here
            final FontDownloadManager fontDownloadManager = FontDownloadManager.getInstance();
            // Any Japanese language maps to the "ja" package; other languages are looked up by
            // their own code, and a null result skips the font step.
            FontDownloadInfo fdi = FontDownloadInfo.getByLanguage(LangUtil.isJapanese(volume.getLanguage()) ? "ja" : volume.getLanguage());
            if (fdi != null) {
                // Waits for any font download in progress
                synchronized (fontDownloadManager) {
                    if (fdi.needsDownload()) {
                        // Font package download will called without schedule
                        fontDownloadManager.downloadPackage(fdi.getId(), null);
                    }
                }

                // Waits at most 3 * 60 * 1000 = 180000 ms; the book counts as downloaded whatever
                // the font result.
                fontDownloadManager.waitForFinish(fdi.getId(), 3 * 60 * 1000);
            }
            downloadCompleted = true;

            // Checked again because the font wait can be long.
            if (downloadNotifier.isCanceled() || downloadNotifier.isPaused()) {
                downloadCompleted = false;
                downloadInProgressStopped(downloadNotifier);
            } else {

                ProgressEstimator.setEstimatedBookProgress(volumeLibraryItem);
                BookmarkProvider.getInstance().saveBookmark(volumeLibraryItem.getBookmark(), volumeLibraryItem.isPreview());
                reportDownloadComplete(volume.getId());
                // The same progress value is passed for both progress arguments.
                BookDataContentChangedNotifier.notifyBookProgressChanged(
                        Application.getContext(), volume.getId(),
                        volumeLibraryItem.getProgress(), volumeLibraryItem.getProgress());
            }
        }

        return downloadCompleted;
    }

    /**
     * True only outside the Japan app, for Kobo-origin volumes whose EPub type is KEPUB or EPUB3;
     * it gates the comment prefetch and the 96 progress step.
     */
    public boolean isPreviewBTBSupported(Volume volume) {

        boolean isSupported = false;

        if (!Application.IS_JAPAN_APP) {

            //We only want sync on KEPUB and EPUB3, so lets check the EPUB type
            EPubInfo.Type epubType = volume.getEPubInfo().getType();

            isSupported = (volume.getContentOrigin() == ContentOrigin.KOBO) && (epubType == EPubInfo.Type.KEPUB || epubType == EPubInfo.Type.EPUB3);
        }

        return isSupported;
    }

    /**
     * Hook for failure reporting; empty in this class.
     */
    protected void onDownloadFailed() {

    }

    /**
     * Sets the current EPub level on the volume first, then reads metadata and TOC for that
     * library item.
     */
    protected void getMetaDataAndToc(LibraryItem<Volume> volumeLibraryItem, int epubLevel) {

        Volume volume = volumeLibraryItem.getContent();
        volume.getEPubInfo().setCurrentEPubLevel(epubLevel);
        EPubUtil.getInstance().readEPubMetaDataAndGetToc(volumeLibraryItem);
    }

    @Override
    public void abortDownload() {
        // Only flags the notifier; the running download stops at its next cancel check, not at
        // once.
        downloadNotifier.setCanceled(true);
    }

    /**
     * Holds the downloader weakly, so a collected downloader gets neither the DRM info nor the
     * latch count-down.
     */
    public static class OnDrmLinkObtainedHandler {

        private WeakReference<EpubDownloader> epubDownloader;

        OnDrmLinkObtainedHandler(EpubDownloader epubDownloader) {
            this.epubDownloader = new WeakReference<>(epubDownloader);
        }

        /**
         * Every non-null link ends in a count-down. An empty string is filtered out, so the stream
         * completes with no request, and doAfterTerminate runs after completion or after an error.
         * The request itself runs on an IO thread, so this call returns before drmInfo is set.
         */
        public void onDrmLinkObtained(String drmLink) {
            if (drmLink == null) {
                countDown();

            } else {

                Observable.just(drmLink)
                          .filter(url -> !TextUtils.isEmpty(url))
                          .observeOn(Schedulers.io())
                          .doAfterTerminate(this::countDown)
                          .subscribe(
                                  url -> {
                                      DrmInfo drmInfo = OneStore.getInstance().getDrm(url);
                                      // A debug setting adds a 10000 ms pause to test a slow DRM
                                      // reply.
                                      if (DebugPrefs.getInstance().addDelayDuringDrmRequest()) {
                                          Log.d("Downloader|EpubDownloader", "[START] Wait for 10 seconds during Book DRM request due to debug option");
                                          SystemClock.sleep(10000);
                                          Log.d("Downloader|EpubDownloader", "[END]   Wait for 10 seconds during Book DRM request due to debug option");
                                      }
                                      if (epubDownloader.get() != null) {
                                          epubDownloader.get().drmInfo = drmInfo;
                                      }
                                  },
                                  RxHelper.errorAction("Downloader|EpubDownloader", "Error getting drm")
                          );
            }
        }

        /**
         * Opens the downloader's latch if the downloader still exists.
         */
        final void countDown() {
            if (epubDownloader.get() != null) {
                epubDownloader.get().countDownLatch.countDown();
            }
        }
    }
}
