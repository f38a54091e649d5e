/*
 * Screen that shows a book's covers and progress while its content downloads, then opens the
 * reader once the book can be opened. onCreate reads the content id, builds an ObservablesFactory
 * for it, and starts cover loading, a download-status subscription and a volume-info lookup. When
 * the volume info arrives, finishSettingUpUI takes one of four paths: it launches the reader at
 * once, shows an error, registers a broadcast receiver for the hidden downloader's complete and
 * failed actions, or waits for the status subscription. Both the receiver and
 * handleDownloadStatusChanged reach handleDownloadComplete, which checks the volume info again
 * before launching. Subscriptions are split between one group cleared when the download ends and
 * one cleared on destroy.
 */
package com.mirivio.android.reading.preview.downloading.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.view.ProgressButton;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.download.HiddenDownloader;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.reading.TOCItemList;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.RxHelper;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class PreviewDownloadingPage extends KoboActivity {

    /**
     * The view fields are package-private so the view binder can assign them during
     * ButterKnife.bind in onCreate.
     */
    @Bind(R.id.preview_downloading_page_small_cover)
    ImageView mSmallCoverImageView;

    @Bind(R.id.preview_downloading_page_large_cover)
    ImageView mLargeCoverImageView;

    @Bind(R.id.preview_downloading_page_download_progress)
    ProgressButton mProgressIndicator;

    @Bind(R.id.preview_downloading_page_infinite_progress)
    View mInfiniteProgressIndicator;


    private ObservablesFactory mObservablesFactory;

    /**
     * These are read by launchReader. mContent chooses the viewer activity class, and mBookmark
     * together with mToc supplies the starting chapter and the chapter progress.
     */
    Volume mContent;
    TOCItemList mToc;
    Bookmark mBookmark;
    /**
     * Taken from the "ContentID" intent extra. It filters broadcasts and keys every download,
     * openability and dialog call.
     */
    private String mContentId;

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver () {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String contentID = intent.getStringExtra("ContentID");
            // Both the action and the content id must match, so broadcasts about other downloads
            // are ignored. TextUtils.equals also counts two null ids as a match.
            if (HiddenDownloader.HIDDEN_DOWNLOAD_COMPLETE_ACTION.equals(action) && TextUtils.equals(contentID, mContentId)) {
                handleDownloadComplete();
            } else if (HiddenDownloader.HIDDEN_DOWNLOAD_FAILED_ACTION.equals(action) && TextUtils.equals(contentID, mContentId)) {
                DialogFactory.getBookLoadingError(PreviewDownloadingPage.this, mContentId, true).show(PreviewDownloadingPage.this);
            }
        }
    };
    /**
     * Holds the status subscription. It is unsubscribed at the first end-of-download status, so
     * later status emissions cannot repeat the complete or error handling.
     */
    private final CompositeSubscription mUnsubscribeOnDownloadComplete = new CompositeSubscription();
    /**
     * Holds cover loading and volume-info lookups, which stay active until the activity is
     * destroyed.
     */
    private final CompositeSubscription mUnsubscribeOnDestroy = new CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_downloading_page_layout);
        ButterKnife.bind(this);

        // The result stays RESULT_CANCELED unless launchReader runs. A back press or an error path
        // therefore reports cancellation to the caller.
        setResult(RESULT_CANCELED);

        mContentId = getIntent().getStringExtra("ContentID");
        // The factory needs the content id, so it must be built before the three calls below, all
        // of which use it.
        mObservablesFactory = new ObservablesFactory(this, mContentId);

        fillCoverView();
        subscribeToStatusChanges();
        loadVolume();
    }

    private void fillCoverView() {
        final String articleId = getIntent().getStringExtra("INTENT_PARAM_IMAGE_ID");
        // When this check is true, larger image types are requested for both the large and the
        // small cover.
        final boolean is7Inch = DeviceFactory.INSTANCE.isSmallestWidth350dp(this);
        final ImageType coverType = is7Inch ? ImageType.iPadBookCover : ImageType.Cover; //large cover
        final ImageType avatarCoverType = is7Inch ? ImageType.TabOrTOC : ImageType.Avatar; //small cover

        final ImageConfig largeImageConfig = new ImageConfig(articleId, coverType);
        final ImageConfig smallImageConfig = new ImageConfig(articleId, avatarCoverType);

        mUnsubscribeOnDestroy.add(mObservablesFactory.createCoverLoadingSubscription(smallImageConfig, largeImageConfig));
    }

    private void subscribeToStatusChanges() {
        mUnsubscribeOnDownloadComplete.add(mObservablesFactory.createDownloadStatusSubscription());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing an already-unsubscribed CompositeSubscription does nothing, so this call
        // is harmless if handleDownloadStatusChanged already ran.
        mUnsubscribeOnDownloadComplete.unsubscribe();
        mUnsubscribeOnDestroy.unsubscribe();
        Helper.unregisterBroadcastReceivers(this, mBroadcastReceiver);
    }

    @Override
    public String getTrackingPageName() {
        // No tracking page name is reported for this screen.
        return null;
    }

    void handleDownloadStatusChanged(DownloadStatus currentStatus) {
        // A null status and any status that has not ended the download are ignored. COMPLETE leads
        // to the launch path, and every other ending status shows the loading error.
        if (currentStatus != null && currentStatus.isEndOfDownload()) {
            if (currentStatus == DownloadStatus.COMPLETE) {
                handleDownloadComplete();
            } else {
                DialogFactory.getBookLoadingError(PreviewDownloadingPage.this, mContentId, true).show(this);
            }
            mUnsubscribeOnDownloadComplete.unsubscribe();
        }
    }

    /**
     * Rather than launching straight away, this queries the volume info again. A true result opens
     * the reader, false shows the error dialog, and a thrown error is logged through
     * RxHelper.errorAction.
     */
    private void handleDownloadComplete() {
        final Subscription loadBookSubscription = mObservablesFactory.volumeInfoObtained().subscribe((volumeInfoObtained) -> {
            if (volumeInfoObtained) {
                launchReader();
            } else {
                DialogFactory.getBookLoadingError(PreviewDownloadingPage.this, mContentId, true).show(PreviewDownloadingPage.this);
            }
        }, RxHelper.errorAction(PreviewDownloadingPage.class.getSimpleName(), "Error loading book"));
        mUnsubscribeOnDestroy.add(loadBookSubscription);
    }

    private void launchReader() {
        // RESULT_OK is set before finish so that the caller receives it. REORDER_TO_FRONT brings
        // an existing viewer instance forward instead of stacking a new one.
        setResult(RESULT_OK);
        final Intent intent = new Intent(this, UIFactory.getViewerClass(mContent));
        intent.putExtra("ContentID", mContentId);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (mBookmark != null) {
            intent.putExtra("CURRENT_CHAPTER_INTENT_PARAM", Helper.getChapterNumberFromBookmark(mBookmark, mToc));
            // A null chapter progress is sent as 0.
            intent.putExtra("CHAPTER_PROGRESS_INTENT_PARAM", mBookmark.getChapterProgress() == null ? 0 : mBookmark.getChapterProgress().doubleValue());
        }
        startActivity(intent);
        // Finishing removes this page, so going back from the reader skips it.
        finish();
    }

    private void finishSettingUpUI() {
        final DownloadStatus status = DownloadManager.getInstance().getDownloadStatusForVolume(mContentId);
        // Openability is checked before the status, so a book that can already be opened launches
        // whatever the download status is.
        if (BookHelper.isOpenable(mContentId)) {
            launchReader();
        } else if (status.isEndOfDownload()) { //download ended without an openable book
            DialogFactory.getBookLoadingError(this, mContentId, true).show(this);
        } else if (!status.isInProgress()) { //not downloading yet - wait for the download broadcast
            final IntentFilter filter;
            filter = new IntentFilter();
            filter.addAction(HiddenDownloader.HIDDEN_DOWNLOAD_COMPLETE_ACTION);
            filter.addAction(HiddenDownloader.HIDDEN_DOWNLOAD_FAILED_ACTION);
            registerBroadcastReciever(mBroadcastReceiver, filter);
        }
    }

    private void loadVolume() {
        // This is the first volume-info lookup. True continues into finishSettingUpUI, and false
        // shows the loading error without touching the download.
        final Subscription loadBookSubscription = mObservablesFactory.volumeInfoObtained().subscribe((volumeInfoObtained) -> {
            if (volumeInfoObtained) {
                finishSettingUpUI();
            } else {
                DialogFactory.getBookLoadingError(PreviewDownloadingPage.this, mContentId, true).show(PreviewDownloadingPage.this);
            }
        }, RxHelper.errorAction(PreviewDownloadingPage.class.getSimpleName(), "Error loading book"));
        mUnsubscribeOnDestroy.add(loadBookSubscription);
    }
}
