/*
 * Shows a content cover that also tracks and displays that content's download state. setContent
 * stores the content id and type in the view tag and hands them to a DownloadableStateManager,
 * which drives the progress button and overlay. Attaching to a window registers a status listener
 * for the current content id and applies the current status at once; detaching removes that
 * listener. Status callbacks are posted to the view's queue and ignored unless they still match
 * the bound volume. Tapping the progress button broadcasts an intent that describes the content.
 */
package com.mirivio.android.views;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.flow.ui.DownloadableStateManager;
import com.garridex.readerlibrary.util.DownloadListenerManager;
import com.garridex.readerlibrary.util.DownloadStatusListener;
import com.garridex.readerlibrary.view.ProgressButton;
import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.images.ImageType;

public class DownloadableCoverItemView extends CoverItemView
{
    /**
     * Owns the progress button and overlay once setDownloadViews runs, and receives both the
     * initial status and every later status change.
     */
    protected DownloadableStateManager mStateManager = new DownloadableStateManager();
    /**
     * The same instance is added on attach and removed on detach, so removal matches the listener
     * that was registered.
     */
    protected DownloadStatusListener mDownloadStatusListener = new CoverItemDownloadStatusListener();

    /**
     * The view is inflated from viewResource inside super, so its download views can be looked up
     * right away; the XML constructor waits for onFinishInflate instead.
     */
    public DownloadableCoverItemView(Context context, int viewResource, boolean deleteOnDetach)
    {
        super(context, viewResource, deleteOnDetach);
        findDownloadViews();
    }

    public DownloadableCoverItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override protected void onFinishInflate()
    {
        super.onFinishInflate();
        findDownloadViews();
    }

    @Override public void setContent(Content volume, ImageType imageType)
    {
        super.setContent(volume, imageType);
        // getViewTag creates the tag on first use, so the id and type can be written even on a
        // freshly built view.
        ViewTagObject tag = getViewTag();
        tag.contentId = volume.getId();
        tag.contentType = volume.getType();

        setTag(tag);

        // The second argument is true only for magazine content.
        mStateManager.setVolumeInfo(volume.getId(), volume.getType() == ContentType.Magazine);
    }

    /**
     * Returns the view tag, creating an empty ViewTagObject if none is set; any tag already
     * present must be a ViewTagObject or the cast fails.
     */
    protected ViewTagObject getViewTag()
    {
        if (getTag() == null)
        {
            setTag(new ViewTagObject());
        }

        return (ViewTagObject) getTag();
    }

    public void setDownloadViews(ProgressButton progressButton, View download_overlay)
    {
        mStateManager.setDownloadViews(progressButton, download_overlay);
        // The listener reads getContent() when tapped, not when attached, so it always describes
        // whatever content was bound last.
        progressButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                Content content = getContent();
                Intent intent = new Intent("com.mirivio.android.tw.DownloadableItemClicked");
                intent.putExtra("ContentID", getVolumeID());
                intent.putExtra("DOWNLOAD_BUTTON_CLICKED_PARAM", true);
                intent.putExtra("IS_PROGRESS_DOWNLOAD", content.supportsProgressiveDownload());
                intent.putExtra("IS_FROM_LIBRARY", getViewTag().coverItemType.shouldShowDownloadStatus());
                // ContentType as well
                intent.putExtra("ContentType", content.getType());
                intent.putExtra("Slug", content.getSlug());
                Application.getContext().sendBroadcast(intent);
            }
        });
    }

    protected void findDownloadViews()
    {
        // The layout must contain R.id.download_progress, since setDownloadViews calls
        // setOnClickListener on the button it receives.
        ProgressButton progressButton = (ProgressButton) findViewById(R.id.download_progress);
        View download_overlay = findViewById(R.id.content_cover_download_overlay);
        setDownloadViews(progressButton,download_overlay);
    }

    @Override protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Without this the listener manager would keep a reference to this view after it leaves
        // the window.
        unregisterFromDownloadChanges();
    }

    @Override protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        Content content = getContent();
        // With no content bound yet, nothing is registered here; callers can register later
        // through registerForDownloadChanges.
        if(content!=null)
            registerForDownloadChanges(content.getId());
    }

    private void unregisterFromDownloadChanges()
    {
        DownloadListenerManager.getInstance().removeDownloadStatusListener(mDownloadStatusListener);
    }

    public void registerForDownloadChanges(String volumeID)
    {
      // Registration is keyed by volume id, so only that volume's changes reach this listener.
      DownloadListenerManager.getInstance().addDownloadStatusListener(mDownloadStatusListener, volumeID);
        // apply the current download status right away
        mStateManager.updateDownloadStatus(DownloadManager.getInstance().getDownloadStatusForVolume(volumeID), false);
    }

    protected class CoverItemDownloadStatusListener implements DownloadStatusListener
    {
        @Override public void onStatusChanged(final String aVolumeID,
                                              final DownloadStatus downloadStatus,
                                              final DownloadProgress downloadProgress)
        {
            // post() runs the update on the view's message queue, so the state manager and its
            // views are only touched from the UI thread.
            post(new Runnable(){
                public void run()
                {
                    // Checked again inside the runnable because the view may have been rebound to
                    // other content before it runs; TextUtils.equals also treats two nulls as
                    // equal.
                    if(TextUtils.equals(aVolumeID, getVolumeID()))
                        mStateManager.updateDownloadStatus(downloadStatus, true);
                }
            });

        }
        /**
         * Openable changes do not affect this view.
         */
        @Override public void onOpenableChanged(String volumeID, boolean isOpenable)
        {
        }
    }
}
