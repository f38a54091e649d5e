/*
 * Collects the settings for adding one content item to the library and turns them into an
 * immutable AddContentToLibraryContext. The activity and content are fixed when the builder is
 * made. The download level comes from the constructor and can be overridden. The handler defaults
 * to null and both flags default to false unless a setter or the copying constructor supplies
 * them.
 */
package com.mirivio.android.helpers.adder;

import android.app.Activity;
import android.os.Handler;

import com.mirivio.android.content.Content;

public final class AddContentContextBuilder {

    private final Activity mContext;
    private final Content mContent;
    private int mDownloadLevel;
    private Handler mHandler;
    private boolean mDownload;
    private boolean mShowToast;

    /**
     * Each call creates a new context from the values held at that moment, so the builder can be
     * changed further and built again.
     */
    public AddContentToLibraryContext build() {
        return new AddContentToLibraryContext(mContext, mContent, mDownloadLevel, mHandler, mDownload, mShowToast);
    }

    public AddContentContextBuilder handler(Handler handler) {
        mHandler = handler;
        return this;
    }

    public AddContentContextBuilder shouldDownload(boolean download) {
        mDownload = download;
        return this;
    }

    public AddContentContextBuilder shouldShowToast(boolean showToast) {
        mShowToast = showToast;
        return this;
    }

    public AddContentContextBuilder downloadLevel(int downloadLevel) {
        mDownloadLevel = downloadLevel;
        return this;
    }

    public AddContentContextBuilder(Activity context, Content content, int downloadLevel) {
        mContext = context;
        mContent = content;
        mDownloadLevel = downloadLevel;
    }

    /**
     * Copies all six values from an existing context, so calling build() with no setters yields a
     * context with the same values; this lets a caller alter one setting of a context it already
     * has.
     */
    public AddContentContextBuilder(AddContentToLibraryContext context) {
        mContext = context.getContext();
        mContent = context.getContent();
        mDownloadLevel = context.getDownloadLevel();
        mHandler = context.getHandler();
        mDownload = context.shouldDownload();
        mShowToast = context.shouldShowToast();
    }
}
