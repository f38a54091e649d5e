/*
 * Cover item view whose download button starts a download through DownloadClickHandler.
 * setDownloadViews passes the button, the view to tint and the cover image to mStateManager. It
 * also wires the button click to use the activity given through setActivityForDialogs.
 */
package com.mirivio.android.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.garridex.readerlibrary.view.ProgressButton;
import com.mirivio.android.content.Content;
import com.mirivio.android.download.DownloadClickHandler;
import com.mirivio.android.tw.R;

public class DownloadableCardCoverItemView extends DownloadableCoverItemView {

    private Activity mActivity;

    public DownloadableCardCoverItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Activity used for download dialogs; download clicks are ignored while it is null.
     */
    public void setActivityForDialogs(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void setDownloadViews(ProgressButton downloadButton, View viewToTintGray) {
        mStateManager.setDownloadViews(downloadButton, viewToTintGray);
        // The cover is looked up by its id in this view's own hierarchy.
        ImageView coverView = (ImageView) findViewById(R.id.cover);
        mStateManager.setCoverView(coverView);

        // A single handler is created per setDownloadViews call and shared by every click on this
        // button.
        final DownloadClickHandler downloadClickHandler = new DownloadClickHandler();

        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    // The content is read at click time, so setContent must have been called
                    // before the button is pressed.
                    Content content = getContent();
                    downloadClickHandler.onClick(mActivity, getVolumeID(), content.supportsProgressiveDownload(), content.getType(), content.getSlug(), true);
                }
            }
        });
    }
}
