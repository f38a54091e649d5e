/*
 * Handles a broadcast sent when a downloadable item is clicked and decides whether to open the
 * book, show its store information page, start, pause, resume or retry its download, or show a
 * dialog. The choice combines the intent extras with the volume's download status and download
 * information, both read from DownloadManager before any background work. Subscription books past
 * the cancellation date are stopped first with their own dialog. The rest runs inside a
 * StatelessAsyncTask only when storage is available; otherwise a storage dialog is shown.
 * Confirmation dialogs receive the original intent, with a confirmation extra set to true, as an
 * intent URI for their retry action.
 */
package com.mirivio.android.koboflow;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.download.DownloadInformation;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.download.DownloadType;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.screens.AppLoading;
import com.mirivio.android.screens.ShowDialogActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.ConnectionUtil;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.FileUtil;

public class DownloadClickBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Time in milliseconds of the last volume open, used by openVolume to ignore repeat opens
     * within 3 seconds; starting at 0 lets the first open through.
     */
    private long lastClicktime = 0;

    @Override
    public void onReceive ( Context context, Intent intent )
    {
        // Broadcasts with any other action are ignored.
        if ( intent.getAction().equals ( "com.mirivio.android.tw.DownloadableItemClicked" ) )
        {
            handleItemClicked ( context, intent );
        }
    }

    protected void handleItemClicked ( final Context context, final Intent intent )
    {
        final String volumeID = intent.getStringExtra ( "ContentID" );
        final boolean isProgressiveDownload = intent.getBooleanExtra ( "IS_PROGRESS_DOWNLOAD", false );
        // Status and information are read here on the calling thread, and the task below uses
        // these captured values rather than reading them again.
        final DownloadStatus downloadStatus = DownloadManager.getInstance().getDownloadStatusForVolume ( volumeID );
        final DownloadInformation downloadInformation = DownloadManager.getInstance().getDownloadInformationForVolume ( volumeID );
        final boolean isClickFromButton = intent.getBooleanExtra ( "DOWNLOAD_BUTTON_CLICKED_PARAM", false );
        final boolean isFromLibrary = intent.getBooleanExtra ( "IS_FROM_LIBRARY", false );
        final boolean isFromFlow = intent.getBooleanExtra ( "IS_FROM_FLOW", false );
        final boolean isPreview = intent.getBooleanExtra ( "IS_PREVIEW", false );
        final boolean addClearTopFlag = intent.getBooleanExtra ( "ADD_CLEAR_TOP_FLAG", false );
        final ContentType contentType = (ContentType) intent.getSerializableExtra ( "ContentType" );
        final String slug = intent.getStringExtra ( "Slug" );

        // This check runs before the storage check and before any task is submitted, so such a
        // book only ever gets the cancellation dialog.
        if (   SubscriptionProvider.getInstance().areSubsAvailable ()
            && SubscriptionProvider.getInstance().isBookInLibraryFromSubscription ( volumeID )
            && SubscriptionProvider.getInstance().isPastCancellationDate() )
        {
            showSubscriptionCancellationDialog ( context, volumeID );
            return;
        }
        
        // Wrapping the task in a Runnable lets it be submitted only after the storage check
        // further down passes.
        Runnable run = new Runnable()
        {
            public void run ()
            {
                new StatelessAsyncTask()
                {
                    @Override
                    protected void doTask ()
                    {
                        Intent dialogIntent = null;
                        // Compared against 2 below to decide whether a library click starts a
                        // fresh download.
                        int highestExistingEpubLevel = EPubUtil.getInstance().getHighestExistingEPubLevel ( volumeID );

                        try
                        {
                            //Normal Click
                            if ( downloadInformation == null || downloadInformation.isOpenable() == false )
                            {
                                // For an item that cannot be opened yet, a tile click from outside
                                // the library goes straight to the information page, while library
                                // clicks and button clicks fall through to the status checks.
                                if ( isClickFromButton == false )
                                {
                                    if ( isFromLibrary )
                                    {
                                        //We handle this later
                                    }
                                    else
                                    {
                                        openInformationPage ( volumeID,
                                                              addClearTopFlag );
                                        return;
                                    }
                                }
                            }
                            else
                            {
                                // For an openable item, a tile click opens it directly, and a
                                // button click falls through so the button can act on the download
                                // status.
                                if ( isClickFromButton == false )
                                {
                                    openVolume ( volumeID, addClearTopFlag );
                                    return;
                                }
                            }

                            // FAILED and PAUSED_OUT_OF_SPACE are tested before the generic
                            // in-progress and resumable checks, so these two states always get
                            // their own confirmation handling.
                            if ( downloadStatus == DownloadStatus.FAILED )
                            {
                                boolean isQueueDownloadConfirmed = intent.getBooleanExtra ( "IS_QUEUE_DOWNLOAD_CONFIRMED_PARAM", false );

                                if ( isQueueDownloadConfirmed == false )
                                {
                                    // The received intent is changed before it is serialized into
                                    // the dialog, so the retry copy carries true. For example, the
                                    // first click sees false and shows the dialog, and the retried
                                    // intent sees true and queues the download.
                                    intent.putExtra ( "IS_QUEUE_DOWNLOAD_CONFIRMED_PARAM", true );
                                    dialogIntent = buildDialogIntent (  context,
                                                                        R.string.something_went_wrong,
                                                                        R.string.notavailable_imreading_dialog_message,
                                                                        R.string.cancel,
                                                                        R.string.try_again,
                                                                        intent );
                                }
                                else
                                {
                                    DownloadManager.getInstance().queueDownload ( volumeID, isProgressiveDownload, true );
                                }
                            }
                            else if ( downloadStatus == DownloadStatus.PAUSED_OUT_OF_SPACE )
                            {
                                boolean isResumeDownloadConfirmed = intent.getBooleanExtra ( "IS_RESUME_DOWNLOAD_CONFIRMED_PARAM", false );

                                if ( isResumeDownloadConfirmed == false )
                                {
                                    // Same two-pass pattern as the failed case: the first pass
                                    // shows the out-of-space warning and the retried intent
                                    // resumes the download.
                                    intent.putExtra ( "IS_RESUME_DOWNLOAD_CONFIRMED_PARAM", true );
                                    dialogIntent = buildDialogIntent (  context,
                                                                        R.string.epub_download_out_of_space_warning_dialog_title,
                                                                        R.string.epub_download_out_of_space_warning_dialog_message,
                                                                        R.string.cancel,
                                                                        R.string.try_again,
                                                                        intent );
                                }
                                else
                                {
                                    //They confirmed the download
                                    DownloadManager.getInstance().resumeDownload ( volumeID, isProgressiveDownload );
                                }
                            }
                            else if ( downloadStatus.isInProgress() )
                            {
                                // Clicking a download that is in progress pauses it.
                                DownloadManager.getInstance().pauseDownload ( volumeID, true );
                            }
                            else if ( downloadStatus.isResumable() )
                            {
                                boolean is3GConfirmed = intent.getBooleanExtra ( "IS_3G_CONFIRMED_PARAM", false );

                                // Off a 3G connection the download resumes at once. On 3G the
                                // first click asks for confirmation, and the retried intent with
                                // the 3G extra set to true resumes it.
                                if ( ConnectionUtil.INSTANCE.is3GConnected() == false
                                        || ( is3GConfirmed == true ) )
                                {
                                    DownloadManager.getInstance().resumeDownload ( volumeID, isProgressiveDownload );
                                    Analytics.trackContentDownload ( SaxLiveContentProvider.getInstance ().getLibraryItem ( volumeID ) );
                                }
                                else
                                {
                                    intent.putExtra ( "IS_3G_CONFIRMED_PARAM", true );
                                    // The message comes from the book download type, with no and
                                    // yes as the two buttons.
                                    dialogIntent = buildDialogIntent (  context, R.string.library_sync_dialog_title,
                                                                        DownloadType.BOOK.getUIMessageResource(), R.string.no, R.string.yes, intent );
                                }
                            }
                            else if ( isFromLibrary && highestExistingEpubLevel < 2
                                    && !EPubUtil.getInstance().isEpubSideloaded ( volumeID ) )
                            {
                                // Reached for library items whose status matched none of the
                                // branches above. A fresh download starts only when the highest
                                // existing EPub level is below 2 and the item was not sideloaded.
                                // For example, level 1 and not sideloaded starts a download, while
                                // level 2 falls through to the branches below.
                                DownloadManager.getInstance().initDownload ( volumeID, isProgressiveDownload );
                            }
                            else if ( isClickFromButton || ( isPreview && isFromFlow ) )
                            {
                                //Show the info page
                                openInformationPage ( volumeID, addClearTopFlag );
                            }
                            else
                            {
                                // Reached only by non-button library clicks on items that are not
                                // openable, whose content already exists at level 2 or higher or
                                // is sideloaded, and that are not flow previews.
                                openVolume ( volumeID, addClearTopFlag );
                            }
                        }
                        catch ( Exception e )
                        {
                            // Any exception becomes a generic error dialog with only an OK button.
                            // Passing 0 and null leaves the retry text null and adds no retry
                            // intent.
                            Log.e ( getClass().getName(), "Error handling item click", e );
                            dialogIntent = buildDialogIntent (  context,
                                                                R.string.error_dialog_title, R.string.action_could_not_be_completed, R.string.ok, 0, null );
                        }

                        if ( dialogIntent != null )
                        {
                            // At most one dialog is started per click, because each branch sets
                            // dialogIntent only once.
                            context.startActivity ( dialogIntent );
                        }
                    }

                    // Opens the volume only if at least 3000 ms have passed since the last open,
                    // and updates lastClicktime only when it does. For example, opens at t=10000
                    // and t=11500 leave the second ignored, while t=13000 opens again.
                    private void openVolume ( String volumeID, boolean addClearTopFlag )
                    {
                        //If it's been more than 3 seconds since we last clicked
                        if ( ( System.currentTimeMillis() - lastClicktime ) >= 3000 )
                        {
                            lastClicktime = System.currentTimeMillis();
                            launchIntent ( volumeID, AppLoading.LAUNCH_READ, addClearTopFlag );
                        }
                    }

                    private void openInformationPage ( String volumeID, boolean addClearTopFlag )
                    {
                        // The content type and slug come from the clicked intent, and the source
                        // string is passed as it stands.
                        Intent intent = NavigationHelper.INSTANCE
                                .createSlideoutWebStoreInformationPageIntent (
                                        context,
                                        volumeID,
                                        contentType,
                                        slug,
                                        null,
                                        "DownloadListener",
                                        AnalyticsConstants.Origin.NotApplicable );

                        launchIntent ( intent, addClearTopFlag );
                    }

                    // Builds an intent for the given action, adding ContentID only when the volume
                    // ID is non-empty.
                    private void launchIntent ( String volumeID, String launchAction, boolean addClearTopFlag )
                    {
                        Intent intent = new Intent ( launchAction );
                        // Limits resolution of the action to this app's own components.
                        intent.setPackage ( context.getPackageName() );

                        if (!TextUtils.isEmpty(volumeID))
                        {
                            intent.putExtra("ContentID", volumeID);
                        }

                        launchIntent ( intent, addClearTopFlag );
                    }

                    @SuppressLint("InlinedApi")
                    private void launchIntent ( Intent intent, boolean addClearTopFlag )
                    {
                        // The flow origin of the click is copied onto every launched intent.
                        // FLAG_ACTIVITY_NEW_TASK is required because a receiver context is not an
                        // Activity.
                        intent.putExtra ( "IS_FROM_FLOW", isFromFlow );
                        intent.addFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
                        if ( addClearTopFlag )
                        {
                            intent.addFlags ( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                        }

                        // When Application.isKoboAndNotZeusLauncher() is true, the launched screen
                        // is also kept out of recents and replaces the existing task.
                        if ( Application.isKoboAndNotZeusLauncher ())
                        {
                            intent.addFlags ( Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                        }
                        context.startActivity ( intent );
                    }
                }.submit();
            }
        };

        // The storage dialog text depends only on whether the download is already COMPLETE:
        // opening wording if so, downloading wording otherwise.
        int usbMessage;

        if ( downloadStatus == DownloadStatus.COMPLETE )
        {
            usbMessage = R.string.usb_storage_message_for_opening_book;
        }
        else
        {
            usbMessage = R.string.usb_storage_message_for_downloading_book;
        }

        if ( FileUtil.INSTANCE.isStorageAvailable() )
        {
            // run() executes on the current thread, but it only submits the task, so the decision
            // logic still runs on the task.
            run.run();
        }
        else
        {
            Intent dialogIntent = buildDialogIntent (  context,
                                                       R.string.usb_storage_title,
                                                       usbMessage,
                                                       R.string.ok,
                                                       0,
                                                       null );
            context.startActivity ( dialogIntent );
        }
    }

    /**
     * A resource id of 0 becomes a null string through safeGetString. A non-null retryIntent is
     * stored as an intent-scheme URI string, and a null one leaves that extra unset.
     */
    private Intent buildDialogIntent ( Context context, int title, int message, int okButton, int retryButton, Intent retryIntent )
    {
        String titleStr = safeGetString ( context, title );
        String messageStr = safeGetString ( context, message );
        String okStr = safeGetString ( context, okButton );
        String retryStr = safeGetString ( context, retryButton );

        Intent dialogIntent = new Intent ( AppLoading.LAUNCH_SHOW_DIALOG );
        dialogIntent.addFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
        dialogIntent.putExtra ( "DIALOG_ID_INTENT_PARAM", R.id.download_error_dialog );
        dialogIntent.putExtra ( "TITLE_PARAM", titleStr );
        dialogIntent.putExtra ( "MESSAGE_PARAM", messageStr );
        dialogIntent.putExtra ( "OK_PARAM", okStr );
        dialogIntent.putExtra ( "RETRY_PARAM", retryStr );

        if ( retryIntent != null )
        {
            String retryUri = retryIntent.toUri ( Intent.URI_INTENT_SCHEME );
            dialogIntent.putExtra ( "RETRY_INTENT_PARAM", retryUri );
        }

        return dialogIntent;
    }
    
    /**
     * Sends only the volume ID and dialog id, with no title, message or button text, unlike
     * buildDialogIntent.
     */
    void showSubscriptionCancellationDialog ( Context context, String volumeId )
    {
        Intent dialogIntent = new Intent ( AppLoading.LAUNCH_SHOW_DIALOG );
        dialogIntent.addFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );

        if ( Application.isKoboAndNotZeusLauncher ())
        {
            dialogIntent.addFlags ( Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
        }

        dialogIntent.putExtra ( ShowDialogActivity.VOLUME_ID_TO_DOWNLOAD, volumeId );
        dialogIntent.putExtra ( "DIALOG_ID_INTENT_PARAM", R.id.subs_books_cancellation_dialog );

        context.startActivity ( dialogIntent );
    }
    
    private String safeGetString ( Context context, int resource )
    {
        // Android resource ids are never 0, so 0 marks an absent string and yields null instead of
        // a lookup.
        return resource == 0 ? null : context.getString ( resource );
    }
}
