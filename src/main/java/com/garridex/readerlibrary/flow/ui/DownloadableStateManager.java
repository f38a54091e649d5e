package com.garridex.readerlibrary.flow.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import com.garridex.readerlibrary.R;
import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.download.DownloadInfoCache;
import com.garridex.readerlibrary.external.BookDataContentResolver;
import com.garridex.readerlibrary.view.ProgressButton;

/**
 * Shows the download state of one volume on a progress button and on a cover tint or overlay.
 * Callers set the volume with setVolumeInfo and the views with setDownloadViews, which also
 * supplies the context needed by setCoverView and the resolver lookup, so setDownloadViews must
 * run first. Every updateDownloadStatus overload ends in the four-argument form, which picks a
 * downloading, paused or hidden presentation. The progress button may be shared across volumes, so
 * it is re-tagged with the current volume id before it is used.
 */
public class DownloadableStateManager {
    private Context mContext;
    private String mVolumeId;
    private boolean mIsMagazine;

    private ProgressButton mDownloadProgress;
    private View mOverlay;
    private ImageView mCoverView;
    private PorterDuffColorFilter mCoverColorFilter;

    private BookDataContentResolver mBookDataContentResolver;

    public void setVolumeInfo(String volumeId, boolean isMagazine) {
        mVolumeId = volumeId;
        mIsMagazine = isMagazine;
    }

    public void setDownloadViews(ProgressButton downloadProgress, View overlay) {
        mContext = downloadProgress.getContext();
        mDownloadProgress = downloadProgress;
        mOverlay = overlay;
    }

    /**
     * Created on first use from mContext, so it depends on setDownloadViews having run.
     */
    private BookDataContentResolver getBookDataContentResolver() {
        if (mBookDataContentResolver == null) {
            mBookDataContentResolver = new BookDataContentResolver(mContext);
        }

        return mBookDataContentResolver;
    }

    /**
     * SRC_ATOP paints the tint only over the cover's opaque pixels; setCoverOverlayVisibility
     * applies or clears this filter.
     */
    public void setCoverView(ImageView coverView) {
        mCoverView = coverView;
        int coverTintColor = mContext.getResources().getColor(R.color.arl__cover_download_overlay_color);
        mCoverColorFilter = new PorterDuffColorFilter(coverTintColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Does nothing until setDownloadViews has supplied a context. It reads the stored progress for
     * the volume and takes the openable flag only for magazines; for any other volume the flag
     * stays false, so the cover stays dimmed while a download is active.
     */
    public void updateDownloadStatus(DownloadStatus downloadStatus, boolean showAll) {
        if (mContext != null) {
            Pair<DownloadProgress, Boolean> progressAndIsOpenable = getBookDataContentResolver().getDownloadProgress(mVolumeId);
            DownloadProgress downloadProgress = null;
            boolean isOpenable = false;

            if(progressAndIsOpenable != null) {
                downloadProgress = progressAndIsOpenable.first;
                if (mIsMagazine) {
                    isOpenable = progressAndIsOpenable.second;
                }
            }

            updateDownloadStatus(downloadStatus, downloadProgress, isOpenable, showAll);
        }
    }

    /**
     * Applies a cached snapshot with showAll false, so the fallback path hides and resets the
     * button instead of animating it away.
     */
    public void updateDownloadStatus(DownloadInfoCache.DownloadInfo downloadInfo) {
        updateDownloadStatus(downloadInfo.downloadStatus, downloadInfo.downloadProgress, downloadInfo.isOpenable, false);
    }

    public void updateDownloadStatus(
        DownloadStatus downloadStatus,
        DownloadProgress downloadProgress,
        boolean isOpenable,
        boolean showAll)
    {
        // Never set a mismatched progress to the control.
        if(downloadStatus == null || downloadProgress == null) {
            downloadStatus = DownloadStatus.NOT_IN_QUEUE;
        }

        // Work around issue with download progress object being reused.
        if(mDownloadProgress != null) {
            // Special case, initialization.
            if(TextUtils.isEmpty(mDownloadProgress.getDownloadID())) {
                mDownloadProgress.setDownloadID(mVolumeId);
            }

            // When using a common progress view, we need to re-init the progress button if the volumeID has changed.
            if(mVolumeId != null && !mVolumeId.equals(mDownloadProgress.getDownloadID())) {
                // Clears the previous volume's progress before re-tagging; a null volume id skips
                // this step.
                mDownloadProgress.reset();
                mDownloadProgress.setDownloadID(mVolumeId);
            }
        }

        // Active or waiting: the button shows progress against the download length at the
        // downloading level, and the cover stays dimmed unless the item can already be opened.
        if (downloadStatus == DownloadStatus.ACTIVE || downloadStatus.isWaiting()) {
            // set to pause progress
            if(mDownloadProgress != null) {
                mDownloadProgress.setVisibility(View.VISIBLE);
                mDownloadProgress.setMax(downloadProgress.getLength());
                mDownloadProgress.setProgress(downloadProgress.getProgress());
                mDownloadProgress.setLevel(ProgressButton.DOWNLOADING);
            }
            // hide overlay when the item is already openable
            setCoverOverlayVisibility(!isOpenable);
        } else if (downloadStatus.isResumable() || downloadStatus.isUnableToDownload()) {
            // set to resume progress
            if(mDownloadProgress != null) {
                // Resumable or failed downloads show the same progress fraction at the paused
                // level, and the cover is left undimmed.
                mDownloadProgress.setVisibility(View.VISIBLE);
                mDownloadProgress.setMax(downloadProgress.getLength());
                mDownloadProgress.setProgress(downloadProgress.getProgress());
                mDownloadProgress.setLevel(ProgressButton.PAUSED);
            }
            setCoverOverlayVisibility(false);
        } else {
            // couldn't show any progress button, so reset to default
            hideViews(downloadProgress, showAll);
        }
    }

    /**
     * The cover tint or overlay is always cleared. With showAll and a known progress, the button
     * is filled to the full length and scaled away; otherwise it is hidden and reset at once.
     */
    public void hideViews(DownloadProgress downloadProgress, boolean showAll) {
        setCoverOverlayVisibility(false);
        if(mDownloadProgress != null) {
            if(showAll && downloadProgress != null) {
                mDownloadProgress.setProgress(downloadProgress.getLength());
                mDownloadProgress.startScaleDownAnimation();
            } else {
                mDownloadProgress.hideAndReset();
            }
        }
    }

    /**
     * When a cover view is set it takes precedence and is tinted or untinted, leaving the overlay
     * view untouched; otherwise the overlay is shown, or set to GONE so it takes no layout space.
     */
    private void setCoverOverlayVisibility(boolean visible) {
        if (mCoverView != null) {
            mCoverView.setColorFilter(visible ? mCoverColorFilter : null);
        } else {
            setViewVisibility(mOverlay, visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}
