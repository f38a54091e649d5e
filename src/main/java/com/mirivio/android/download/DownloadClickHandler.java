/*
 * Decides what a tap on a library item does, based on its download status: open, retry, resume,
 * pause, show an information page or start a new download. For subscription books, the public
 * onClick first shows a subscription dialog, which can stop the tap. It then checks storage and
 * hands the decision to handleClick, which runs it on a StatelessAsyncTask. Each confirmation
 * dialog calls the private onClick again with one force flag set, so the second pass skips that
 * dialog and acts. lastClickTime is kept per instance and throttles repeated opens.
 */
package com.mirivio.android.download;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.providers.subscriptions.dialogs.SubscriptionDialogBuilder;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.ConnectionUtil;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.FileUtil;

public class DownloadClickHandler {

    /**
     * Milliseconds of the last accepted open; it starts at 0, so the first open always passes the
     * 3000 ms check.
     */
    private long lastClickTime;

    public void onClick(final Activity activity, final String volumeID, final boolean isProgressiveDownload, final ContentType contentType,
                        final String slug, final boolean preventOpening){
        // All three force flags start false, so every confirmation dialog can appear on the first
        // pass.
        onClick(activity, volumeID, isProgressiveDownload, contentType, slug, preventOpening, false, false, false);
    }

    private void onClick(final Activity activity, final String volumeID, final boolean isProgressiveDownload, final ContentType contentType,
                         final String slug, final boolean preventOpening, final boolean forceQueueDownload,
                         final boolean forceResumeDownload, final boolean forceResumeOn3G) {
        boolean areSubsAvailable = SubscriptionProvider.getInstance().areSubsAvailable();

        if (areSubsAvailable && SubscriptionProvider.getInstance().isBookInLibraryFromSubscription(volumeID)) {
            // For a book from a subscription, a false result from show() ends the tap here; the
            // error runnable starts a library sync that shows an error toast.
            if (!new SubscriptionDialogBuilder(volumeID, SubscriptionProvider.getInstance())
                    .errorRunnable(LibrarySyncManager.INSTANCE::doLibrarySyncWithErrorToast).show(activity)) {
                return;
            }
        }

        // Read once before the async task, so the branches act on this snapshot even if the
        // download changes in the meantime.
        final DownloadStatus downloadStatus = DownloadManager.getInstance().getDownloadStatusForVolume(volumeID);

        if (FileUtil.INSTANCE.isStorageAvailable()) {
            handleClick(activity, volumeID, isProgressiveDownload, downloadStatus, contentType, slug, preventOpening,
                    forceQueueDownload, forceResumeDownload, forceResumeOn3G);
        } else {
            final int usbMessageID;
            // With no storage available, only the message differs: a complete book cannot be
            // opened, and anything else cannot be downloaded.
            if (downloadStatus == DownloadStatus.COMPLETE) {
                usbMessageID = R.string.usb_storage_message_for_opening_book;
            }
            else {
                usbMessageID = R.string.usb_storage_message_for_downloading_book;
            }
            // A positive button id of 0 becomes a null label in safeGetString, so this dialog has
            // only an OK button and no listener.
            showDialog(activity, R.string.usb_storage_title, usbMessageID, R.string.ok, 0, null);
        }
    }

    private void handleClick(final Activity activity, final String volumeID, final boolean isProgressiveDownload, final DownloadStatus downloadStatus,
                             final ContentType contentType, final String slug, final boolean preventOpening, final boolean forceQueueDownload,
                             final boolean forceResumeDownload, final boolean forceResumeOn3G) {
        new StatelessAsyncTask() {

            @Override
            protected void doTask() {
                // Computed up front, although only the information-page branch reads it.
                final int highestExistingEPubLevel = EPubUtil.getInstance().getHighestExistingEPubLevel(volumeID);
                final DownloadInformation downloadInformation = DownloadManager.getInstance().getDownloadInformationForVolume(volumeID);
                final boolean isOpenable = downloadInformation != null && downloadInformation.isOpenable();
                try {
                    // && binds tighter than ||, so this reads (isOpenable && !preventOpening) ||
                    // COMPLETE; a complete volume opens even when preventOpening is true.
                    if (isOpenable && !preventOpening || downloadStatus == DownloadStatus.COMPLETE) {
                        openVolume(volumeID, activity);
                    }
                    else if (downloadStatus == DownloadStatus.FAILED) {
                        // forceQueueDownload is true only after the user pressed Try again in the
                        // dialog below; that pass queues the download directly.
                        if (!forceQueueDownload) {
                            DialogInterface.OnClickListener retryAction = (dialog, which) -> onClick(activity, volumeID, isProgressiveDownload, contentType,
                                    slug, preventOpening, true, forceResumeDownload, forceResumeOn3G);
                            showDialog(activity, R.string.something_went_wrong, R.string.notavailable_imreading_dialog_message, R.string.cancel,
                                    R.string.try_again, retryAction);
                        } else {
                            DownloadManager.getInstance().queueDownload(volumeID, isProgressiveDownload, true);
                        }
                    }
                    else if (downloadStatus == DownloadStatus.PAUSED_OUT_OF_SPACE) {
                        // Same pattern as the failed case, but Try again re-enters with
                        // forceResumeDownload true, which resumes instead of queueing.
                        if (!forceResumeDownload) {
                            DialogInterface.OnClickListener retryAction = (dialog, which) -> onClick(activity, volumeID, isProgressiveDownload, contentType,
                                    slug, preventOpening, forceQueueDownload, true, forceResumeOn3G);
                            showDialog(activity, R.string.epub_download_out_of_space_warning_dialog_title, R.string.epub_download_out_of_space_warning_dialog_message,
                                    R.string.cancel, R.string.try_again, retryAction);
                        } else {
                            DownloadManager.getInstance().resumeDownload(volumeID, isProgressiveDownload);
                        }
                    }
                    else if (downloadStatus.isInProgress()) {
                        DownloadManager.getInstance().pauseDownload(volumeID, true);
                    }
                    else if (downloadStatus.isResumable()) {
                        // On a 3G connection resuming asks first; Yes re-enters with
                        // forceResumeOn3G true, e.g. 3G connected and flag false shows the dialog,
                        // while Wi-Fi or flag true resumes at once.
                        if (ConnectionUtil.INSTANCE.is3GConnected() && !forceResumeOn3G) {
                            DialogInterface.OnClickListener retryAction = (dialog, which) -> onClick(activity, volumeID, isProgressiveDownload, contentType,
                                    slug, preventOpening, forceQueueDownload, forceResumeDownload, true);
                            showDialog(activity, R.string.library_sync_dialog_title, DownloadType.BOOK.getUIMessageResource(), R.string.no,
                                    R.string.yes, retryAction);
                        } else {
                            DownloadManager.getInstance().resumeDownload(volumeID, isProgressiveDownload);
                            // Download analytics are sent only on this resume path, not when a
                            // download is queued or first started.
                            Analytics.trackContentDownload(SaxLiveContentProvider.getInstance().getLibraryItem(volumeID));
                        }
                    }
                    else if (highestExistingEPubLevel >= 2 || EPubUtil.getInstance().isEpubSideloaded(volumeID)) {
                        openInformationPage(volumeID, activity, contentType, slug);
                    }
                    else {
                        // Any status not matched above starts a fresh download.
                        DownloadManager.getInstance().initDownload(volumeID, isProgressiveDownload);
                    }
                } catch (Exception e) {
                    // Any exception from the branches is logged and shown as a generic error
                    // dialog rather than escaping the task.
                    Log.e(DownloadClickHandler.class.getSimpleName(), "Error handling item click", e);
                    showDialog(activity, R.string.error_dialog_title, R.string.action_could_not_be_completed, R.string.ok, 0, null);
                }
            }
        }.submit();
    }

    protected boolean openVolume(String volumeID, Activity activity) {
        // Ignores an open within 3000 ms of the last accepted one: an accepted open at t=1000
        // makes t=3500 return false (2500 < 3000), while t=4000 is accepted; handleClick ignores
        // the return value.
        if (System.currentTimeMillis() - lastClickTime < 3000) {
            return false;
        }

        lastClickTime = System.currentTimeMillis();
        return DownloadClickHandlerHelper.launchRead(volumeID, activity);
    }

    private void openInformationPage(String volumeID, Activity activity, ContentType contentType, String slug) {
        // Without a content type and a slug the web store page cannot be built, so the
        // recommendations helper is used instead.
        if (contentType == null || TextUtils.isEmpty(slug)) {
            DownloadClickHandlerHelper.launchRecommendations(volumeID, activity);
        }
        else {
            final Intent intent = NavigationHelper.INSTANCE.createSlideoutWebStoreInformationPageIntent(activity, volumeID, contentType, slug,
                    null, "DownloadClickHandler", AnalyticsConstants.Origin.NotApplicable);
            activity.startActivity(intent);
        }
    }

    /**
     * Pass 0 for any id to leave that text out; the dialog gets null for it.
     */
    private void showDialog(final Activity activity, int titleId, int msgId, int negativeBtnId, int positiveBtnId,
                            DialogInterface.OnClickListener listener) {
        final String title = safeGetString(activity, titleId);
        final String msg = safeGetString(activity, msgId);
        final String negativeBtn = safeGetString(activity, negativeBtnId);
        final String positiveBtn = safeGetString(activity, positiveBtnId);

        DialogFactory.getDownloadErrorDialog(activity, title, msg, negativeBtn, positiveBtn, listener, false)
                .show(activity);
    }

    private String safeGetString(Context context, int resourceId) {
        // 0 is never a valid resource id, so it serves as the marker for no text.
        return resourceId == 0 ? null : context.getString(resourceId);
    }
}
