/*
 * Holds the activity, content, download level, optional handler and download and toast flags used
 * when adding content to the library; none of them change after construction. The constructor and
 * getters are package-private, so instances are made by AddContentContextBuilder.build() and read
 * by code in the adder package.
 */
package com.mirivio.android.helpers.adder;

import android.app.Activity;
import android.os.Handler;

import com.mirivio.android.content.Content;

public final class AddContentToLibraryContext {

    private final Activity mContext;
    private final Content mContent;
    private final int mDownloadLevel;
    /**
     * May be null; AddUtils.notifyHandler sends nothing in that case.
     */
    private final Handler mHandler;
    private final boolean mDownload;
    private final boolean mShowToast;

    AddContentToLibraryContext(Activity context, Content content, int downloadLevel, Handler handler, boolean download,
                               boolean showToast) {
        mContext = context;
        mContent = content;
        mDownloadLevel = downloadLevel;
        mHandler = handler;
        mDownload = download;
        mShowToast = showToast;
    }

    Activity getContext() {
        return mContext;
    }

    Content getContent() {
        return mContent;
    }

    int getDownloadLevel() {
        return mDownloadLevel;
    }

    Handler getHandler() {
        return mHandler;
    }

    boolean shouldDownload() {
        return mDownload;
    }

    boolean shouldShowToast() {
        return mShowToast;
    }
}
