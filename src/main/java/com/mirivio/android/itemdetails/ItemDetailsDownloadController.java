/*
 * Watches the download of one content id for the item-details screen and supplies click listeners
 * that start or pause it. The constructor registers a status listener with the shared
 * DownloadListenerManager. unsubscribeFromDownloadStatusUpdates removes it, so callers must pair
 * the two. Status changes go to the ItemDetailsDownloadListener, except COMPLETE and becoming
 * openable. Those two trigger a background reload of the library item, which is delivered through
 * onContentUpdated.
 */
package com.mirivio.android.itemdetails;

import android.app.Activity;
import android.view.View;

import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.DownloadListenerManager;
import com.garridex.readerlibrary.util.DownloadStatusListener;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.download.DownloadType;
import com.mirivio.android.itemdetails.buttonscontroller.ItemDetailsButtonClickListener;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.ConnectionUtil;

public class ItemDetailsDownloadController {

    private final String mContentId;
    private final ItemDetailsDownloadListener mIddListener;
    private final DownloadListener mDownloadListener;


    public ItemDetailsDownloadController(final String contentId, final ItemDetailsDownloadListener iddListener) {
        mContentId = contentId;
        mIddListener = iddListener;
        mDownloadListener = new DownloadListener();
        // Registration happens at construction, so updates can arrive as soon as the object
        // exists.
        DownloadListenerManager.getInstance().addDownloadStatusListener(mDownloadListener);
    }
    
    public DownloadClickListener getDownloadClickListener() {
        return new DownloadClickListener();
    }

    DownloadToggleClickListener getDownloadToggleClickListener(final Content content, final Activity activity) {
        return new DownloadToggleClickListener(content, activity);
    }

    public void unsubscribeFromDownloadStatusUpdates() {
        DownloadListenerManager.getInstance().removeDownloadStatusListener(mDownloadListener);
    }

    private class DownloadListener implements DownloadStatusListener {

        /**
         * Holds the last status forwarded, so repeated identical statuses are dropped. For
         * example, PAUSED followed by PAUSED notifies only once. Starting at null lets the first
         * non-null status through.
         */
        DownloadStatus lastStatus = null;

        @Override
        public void onStatusChanged(final String downloadVolumeID, final DownloadStatus status, final DownloadProgress downloadProgress) {
            if (downloadVolumeID.equals(mContentId) && status != lastStatus) {
                // COMPLETE is not passed to onDownloadStatusChanged; it starts a content reload
                // instead.
                if (status == DownloadStatus.COMPLETE) {
                    handleContentUpdate();
                } else {
                    mIddListener.onDownloadStatusChanged(status);
                }
                lastStatus = status;
            }
        }

        @Override
        public void onOpenableChanged(final String downloadVolumeID, final boolean isOpenable) {
            // Becoming openable triggers the same reload independently of status, so a single
            // download can cause more than one reload.
            if (downloadVolumeID.equals(mContentId) && isOpenable) {
                handleContentUpdate();
            }
        }
    }

    private void handleContentUpdate() {
        if (mIddListener != null) {
            new AsyncResultTask<LibraryItem<Content>>() {

                @Override
                protected LibraryItem<Content> createResult() {
                    // The first attempt requires valid EPUB data and the second drops that
                    // requirement. If both throw, the failure is logged and null is returned,
                    // which onPostExecute ignores.
                    try {
                        return getLibraryItem(true);
                    } catch (Exception ex) {
                        try {
                            return getLibraryItem(false);
                        } catch (Exception ex2) {
                            Log.e(ItemDetailsDownloadController.class.getName(),
                                    "Could not retrieve newer Content after download was complete");
                        }
                    }
                    return null;
                }

                private LibraryItem<Content> getLibraryItem(final boolean requireValidEpubs) {
                    final Content newItem = SaxLiveContentProvider.getInstance().
                            getContentWithEPubData(mContentId, requireValidEpubs);
                    return SaxLiveContentProvider.getInstance().getLibraryItem(newItem);
                }

                @Override
                protected void onPostExecute(final LibraryItem<Content> bookmarkableContent) {
                    if (bookmarkableContent != null) {
                        mIddListener.onContentUpdated(bookmarkableContent);
                    }
                }
            }.submit();
        }
    }

    private DownloadType getDownloadType(final String contentId) {
        // Free content is classed as a full book download, and anything else as a preview. This
        // type is passed to the mobile-data download dialog.
        return PriceProvider.getInstance().isFree(contentId) ? DownloadType.BOOK : DownloadType.PREVIEW;
    }


    class DownloadToggleClickListener implements View.OnClickListener {

        private final ItemDetailsDownloadController.DownloadClickListener mDownloadClickListener = new ItemDetailsDownloadController.DownloadClickListener();
        private final Content mContent;
        private final Activity mActivity;


        private DownloadToggleClickListener(final Content content, final Activity activity) {
            mContent = content;
            mActivity = activity;
        }

        @Override
        public void onClick(final View v) {
            final DownloadStatus status = DownloadManager.getInstance().getDownloadStatusForVolume(mContentId);
            if (status != DownloadStatus.COMPLETE) {
                if (status.isInProgress()) {
                    DownloadManager.getInstance().pauseDownload(mContentId, true);
                } else {
                    mDownloadClickListener.call(v, mContent, mActivity);
                }
            }
        }
    }

    public class DownloadClickListener implements ItemDetailsButtonClickListener {

        DownloadClickListener() {}

        @Override
        public void call(final View v, final Content content, final Activity activity) {
            // The download is deferred in a runnable so it runs only if the connection check
            // passes and the dialog allows it. Magazines are flagged through the second argument.
            final Runnable download = () -> DownloadManager.getInstance().queueDownload(content.getId(), content.getType() == ContentType.Magazine, true);
            // When offline, a connection error dialog is shown and nothing is queued.
            if (!ConnectionUtil.INSTANCE.isConnected()) {
                DialogFactory.getConnectionErrorDialog(activity, null).show(activity);
            } else {
                UIHelper.INSTANCE.show3GDownloadDialogIfNeeded(activity, download, null, getDownloadType(content.getId()));
            }

        }
    }

    /**
     * Callback for the item-details screen. It receives status changes other than COMPLETE, and
     * the reloaded library item once a download completes or becomes openable.
     */
    public interface ItemDetailsDownloadListener<T extends Content> {
        void onDownloadStatusChanged(final DownloadStatus status);
        void onContentUpdated(final LibraryItem<T> bookmarkableContent);
    }
}
