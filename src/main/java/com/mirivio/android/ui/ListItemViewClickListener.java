/*
 * Click handler for cover views that turns a tap into the "DownloadableItemClicked" broadcast. It
 * reads the content ID, content type and cover item type from the view's ViewTagObject tag, and
 * reads the content from the view itself. It also forwards the host activity's IS_FROM_FLOW extra.
 */
package com.mirivio.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.SortType;
import com.mirivio.android.views.CoverItemView;
import com.mirivio.android.views.ViewTagObject;

public class ListItemViewClickListener implements View.OnClickListener {

    private Activity activity;
    private SortType sortType = SortType.BY_RECENTLY_READ;

    public ListItemViewClickListener(Activity base) {
        activity = base;
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
    }

    @Override
    public void onClick(View v) {
        // The clicked view must carry a ViewTagObject tag with a cover item type set, and must be
        // a CoverItemView (used below).
        ViewTagObject viewTag = (ViewTagObject) v.getTag();
        String contentId = viewTag.contentId;
        // Only magazines are flagged as progress downloads.
        boolean isProgressDownload = viewTag.contentType == ContentType.Magazine;
        // A cover type that shows download status counts as a library cover.
        boolean isFromLibrary = viewTag.coverItemType.shouldShowDownloadStatus();

        Intent intent = new Intent("com.mirivio.android.tw.DownloadableItemClicked");
        intent.putExtra("ContentID", contentId);
        // Always false here, because this listener handles a tap on the item itself.
        intent.putExtra("DOWNLOAD_BUTTON_CLICKED_PARAM", false);
        intent.putExtra("IS_PROGRESS_DOWNLOAD",  isProgressDownload);
        intent.putExtra("IS_FROM_LIBRARY", isFromLibrary);
        // Falls back to false when the activity's launching intent has no IS_FROM_FLOW extra.
        intent.putExtra("IS_FROM_FLOW", activity.getIntent().getBooleanExtra("IS_FROM_FLOW", false));

        Content content = ((CoverItemView) v).getContent();
        // ContentType and Slug extras are added only when the view has content bound.
        if (content != null) {
            intent.putExtra("ContentType", content.getType());
            intent.putExtra("Slug", content.getSlug());
        }

        v.getContext().sendBroadcast(intent);
    }
}
