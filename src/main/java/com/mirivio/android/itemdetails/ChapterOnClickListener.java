/*
 * Click listener that opens the book at one annotation's position once storage is available. The
 * volume, chapter, progress, anchor, highlight ID and tag ID are all fixed at construction, so
 * each annotation row needs its own listener.
 */
package com.mirivio.android.itemdetails;

import android.app.Activity;
import android.view.View;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;

public class ChapterOnClickListener<T extends Content> implements View.OnClickListener {
    private final Activity activity;
    private final LibraryItem<T> libraryItem;
    private final int chapterIndex;
    private final double chapterProgress;
    private final String highlightID;
    private final String anchor;
    private final String tagID;

    public ChapterOnClickListener(Activity activity, LibraryItem<T> libraryItem, int chapterIndex, String anchor, double chapterProgress, String highlightID, String tagID) {
        this.activity = activity;
        this.libraryItem = libraryItem;
        this.chapterIndex = chapterIndex;
        this.chapterProgress = chapterProgress;
        this.highlightID = highlightID;
        this.anchor = anchor;
        this.tagID = tagID;
    }

    @Override
    public void onClick(View v) {
        // The constructor takes anchor before progress and highlight ID before tag ID, but
        // openAnnotation receives progress, tag ID, highlight ID, then anchor. Keep this mapping
        // when changing either signature. The second argument is always true.
        UIHelper.INSTANCE.runIfStorageAvailable(
            () -> NavigationHelper.INSTANCE.openAnnotation(activity, true, libraryItem, chapterIndex, chapterProgress, tagID, highlightID, anchor),
            activity,
            activity.getString(R.string.usb_storage_message_for_opening_book),
            false);
    }
}
