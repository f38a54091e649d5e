/*
 * Shows the dialog that appears after a quick purchase. It tracks the bought item's download and
 * then offers to open it. onCreateDialog reads the content ID and reader-app flag from the
 * fragment arguments, then builds the dialog. setupUI shows either the "downloaded" state or the
 * progress state, depending on the current download status. In the progress case, the fragment
 * registers itself as a download listener, and onStatusChanged moves the dialog to the progress,
 * downloaded or failed state. The positive button opens the content. Cancelling or choosing the
 * negative button finishes the reading-experience activities.
 */
package com.mirivio.android.purchase.quickbuy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.DownloadListenerManager;
import com.garridex.readerlibrary.util.DownloadStatusListener;
import com.mirivio.android.ActivitiesManager;
import com.mirivio.android.content.Content;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.itemdetails.ItemDetailsActivity;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.external.BookDataContentHelper;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.screens.AppLoading;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.EPubUtil;

public class QuickBuyCompleteDialog extends DialogFragment implements DownloadStatusListener {

    public static final String TAG = QuickBuyCompleteDialog.class.getSimpleName();

    /**
     * Read from the "ContentID" argument. It keys the download status lookup, the EPub level
     * check, the listener registration and the content load.
     */
    private String contentId;
    private ProgressBar downloadProgressBar;
    private SaxLiveContentProvider contentProvider;
    /**
     * When true, "Read now" loads the content into the current host activity. When false, it
     * routes through AppLoading in a new task.
     */
    private boolean fromReaderApp;
    private AlertDialog dialog;
    private OnDismissListener onDismissListener;

    /**
     * The builder, the progress bar and every state view are created here, so the `dialog` and
     * `downloadProgressBar` fields are only usable after this runs.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        contentProvider = SaxLiveContentProvider.getInstance();
        Bundle args = getArguments();
        contentId = args.getString("ContentID");
        fromReaderApp = args.getBoolean("FROM_READER_APP", false);
        setupUI();
        return dialog;
    }

    private void setupUI() {
        // Both button handlers are set on the builder, so AlertDialog dismisses the dialog after
        // either one runs. The only exception is the "go to library" override installed by
        // showPurchaseDownloadFailedView.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.StandardKoboWhiteDialog));
        alertDialogBuilder
                .setTitle(R.string.quick_buy_download_complete_title)
                .setNegativeButton(R.string.quick_buy_read_later_message,
                        (dialogInterface, which) -> {
                            ActivitiesManager.INSTANCE.finishReadingExperienceActivities();
                        })
                .setPositiveButton(R.string.quick_buy_read_now_message,
                        (dialogInterface, which) -> {
                            doReadNowAction();
                        });

        // The progress bar is inflated without a parent and becomes the dialog's whole custom
        // view. This lets the state methods hide or show it by visibility alone.
        downloadProgressBar = (ProgressBar) getActivity().getLayoutInflater().inflate(R.layout.quick_buy_progress_bar, null);
        alertDialogBuilder.setView(downloadProgressBar);
        dialog = alertDialogBuilder.create();
        // Runs right after create() and before show(). At this point getButton can still return
        // null, which is why both state methods null-check the button and the show listener sets
        // the button state again.
        if (isPurchaseDownloaded()) {
            showPurchaseDownloadedView();
        } else {
            setupDownloadProgressBar();
        }


        // Runs once the dialog is shown and its buttons exist. It applies the visibility and
        // enabled rules that the earlier state calls may have skipped because the button was null.
        dialog.setOnShowListener((dialogInterface) -> {
            View positiveBtn = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveBtn != null) {
                positiveBtn.setVisibility(getActivity()==null ? View.GONE : View.VISIBLE);
                // Enabled only when the download is complete and the EPub level is 3. A dialog
                // opened mid-download therefore starts with "Read now" disabled until
                // onStatusChanged reports COMPLETE.
                positiveBtn.setEnabled(isPurchaseDownloaded());
            }

            // Align the progress bar horizontally with the dialog message text
            View messageView = ((AlertDialog) dialogInterface).findViewById(android.R.id.message);
            if (messageView != null) {
                int messageViewPaddingLeft = messageView.getPaddingLeft();
                int messageViewPaddingRight = messageView.getPaddingRight();
                // Copies only the left and right padding of the message view. The bar's own top
                // and bottom padding stay as they are.
                downloadProgressBar.setPadding(messageViewPaddingLeft, downloadProgressBar.getPaddingTop(), messageViewPaddingRight, downloadProgressBar.getPaddingBottom());
            }
        });

    }

    /**
     * Both conditions must hold. For example, a COMPLETE status with a highest EPub level of 2
     * still counts as not downloaded, so the progress view is shown.
     */
    private boolean isPurchaseDownloaded() {
        DownloadStatus downloadStatus = DownloadManager.getInstance().getDownloadStatusForVolume(contentId);
        int level =  EPubUtil.getInstance().getHighestExistingEPubLevel(contentId);
        return (downloadStatus == DownloadStatus.COMPLETE && level == 3);
    }

    private void showPurchaseDownloadedView() {
        dialog.setTitle(R.string.quick_buy_download_complete_title);
        dialog.setMessage(getString(R.string.quick_buy_purchase_downloaded_message));
        downloadProgressBar.setVisibility(View.GONE);
        View positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveBtn != null) {
            positiveBtn.setVisibility(getActivity()==null ? View.GONE : View.VISIBLE);
            positiveBtn.setEnabled(true);
        }
    }

    /**
     * Registers two listeners for the same content ID: this fragment, which drives the UI, and a
     * helper listener from BookDataContentHelper for the purchased content.
     */
    private void setupDownloadProgressBar() {
        dialog.setTitle(getString(R.string.quick_buy_download_in_progress_title));
        dialog.setMessage(getString(R.string.quick_buy_purchase_complete_message));
        DownloadListenerManager.getInstance().addDownloadStatusListener(QuickBuyCompleteDialog.this, contentId);
        DownloadListenerManager.getInstance().addDownloadStatusListener(BookDataContentHelper.createNotifyPurchaseDownloadStatusListener(contentId), contentId);
        downloadProgressBar.setVisibility(View.VISIBLE);
        View positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveBtn != null) {
            positiveBtn.setEnabled(false);
        }
    }

    /**
     * Switches to the UI thread before touching any views. The checks run in order: ACTIVE with a
     * non-null progress updates the bar, COMPLETE switches to the downloaded view, and any other
     * status that ends the download shows the failure view. ACTIVE with a null progress changes
     * nothing.
     */
    @Override
    public void onStatusChanged(String contentID, DownloadStatus status, DownloadProgress progress) {
        getActivity().runOnUiThread(() -> {
            if (status == DownloadStatus.ACTIVE && progress != null) {
                // The max is reset on every update, so the bar follows the length reported by each
                // progress event. For example, length 200 and progress 50 show a quarter-filled
                // bar.
                downloadProgressBar.setMax(progress.getLength());
                downloadProgressBar.setProgress(progress.getProgress());
            } else if(status == DownloadStatus.COMPLETE) {
                showPurchaseDownloadedView();
            } else if (status.isEndOfDownload()){
                showPurchaseDownloadFailedView();
            }
        });
    }

    @Override
    public void onOpenableChanged(String volumeID, boolean isOpenable) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters this fragment so later download events no longer reach a destroyed dialog.
        DownloadListenerManager.getInstance().removeDownloadStatusListener(this);
    }

    /**
     * Cancelling, whether by back press or by touching outside the dialog, acts like "read later"
     * and finishes the reading-experience activities.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        ActivitiesManager.INSTANCE.finishReadingExperienceActivities();
    }

    /**
     * Decides what "Read now" does. Once the download is complete, it opens the content in the
     * host or through AppLoading. Otherwise it returns to the reading list.
     */
    private void doReadNowAction() {
        if (getActivity() == null) {
            dismiss();
        }
        DownloadStatus downloadStatus = DownloadManager.getInstance().getDownloadStatusForVolume(contentId);
        // Only the download status is checked here, not the EPub level used by
        // isPurchaseDownloaded.
        if(downloadStatus == DownloadStatus.COMPLETE) {
            if(fromReaderApp) {
                // The host is captured before the background task starts, so onPostExecute still
                // targets that activity after the fragment is dismissed.
                final Activity hostActivity = getActivity();
                new AsyncResultTask<Content>() {
                    @Override
                    protected Content createResult() {
                        return contentProvider.getLocalContent(contentId);
                    }
                    @Override
                    protected void onPostExecute(Content content) {
                        Intent intent = new Intent();
                        // The after-purchase flag, together with FLAG_ACTIVITY_CLEAR_TOP, is
                        // handed to NavigationHelper.loadContent along with the content loaded
                        // from the local provider.
                        intent.putExtra(AbstractContentViewer.AFTER_PURCHASE_INTENT_PARAM, true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        Activity activity = hostActivity;
                        boolean isContentLoadedSuccess = NavigationHelper.INSTANCE.loadContent(activity, content, intent);
                        // The item-details screen is finished only when loading succeeded, so a
                        // failed load leaves the user where they were.
                        if (isContentLoadedSuccess && (activity instanceof ItemDetailsActivity)) {
                            activity.finish();
                        }
                    }
                }.submit(new Void[0]);
            } else {
                Intent intent = new Intent(getActivity(), AppLoading.class);
                intent.setAction(AppLoading.LAUNCH_READ);
                intent.putExtra("ContentID", contentId);
                // CLEAR_TOP and NEW_TASK start AppLoading as the task root with the LAUNCH_READ
                // action, and EXCLUDE_FROM_RECENTS keeps it out of the recents list.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
            }
        } else {
            NavigationHelper.INSTANCE.goBackToReadingList(getActivity());
        }
    }

    private void showPurchaseDownloadFailedView() {
        dialog.setTitle(R.string.quick_buy_download_failed_title);
        dialog.setMessage(getString(R.string.quick_buy_download_failed_message));
        downloadProgressBar.setVisibility(View.GONE);
        // Setting a click listener directly on the button replaces the dialog's own handler. That
        // handler would normally dismiss the dialog and call doReadNowAction, so this listener
        // dismisses explicitly and goes to the reading list instead.
        Button positiveBtn = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveBtn != null) {
            positiveBtn.setEnabled(true);
            // The same button is relabelled, so the failed state turns "Read now" into a "go to
            // library" action.
            positiveBtn.setText(R.string.quick_buy_go_to_library_message);
            positiveBtn.setOnClickListener((dlg) -> {
                dismiss();
                if(getActivity() != null) {
                    NavigationHelper.INSTANCE.goBackToReadingList(getActivity());
                }
            });

        }
    }

    /**
     * Must be set before the dialog is dismissed. The controller passes its own listener through
     * here.
     */
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The superclass runs first so the fragment finishes its own dismissal before the outside
        // listener is told.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

}
