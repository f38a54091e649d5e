/*
 * Extends the item-details screen for books with table-of-contents and annotations tabs, and
 * forwards lifecycle events to an annotations controller. When allowAllTabs() holds, the pager
 * gets contents and annotations views, plus the details view outside the Japan build. Once content
 * loads, a Volume's library item is handed to the annotations controller. Non-Volume content
 * instead swaps the pager back to the base tabs while keeping the selected page. Refreshes,
 * note-edit results and destruction are passed to the annotations controller whenever it exists.
 */
package com.mirivio.android.itemdetails;

import android.content.Intent;
import android.view.View;

import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.screens.ContentSource;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.SimplePagerAdapter;
import com.mirivio.android.util.ConnectionUtil;
import com.mirivio.android.util.EPubUtil;

import java.util.ArrayList;
import java.util.List;

public class ItemDetailsBookActivity extends ItemDetailsActivity {

    private AnnotationsListController mAnnotationsController;

    @Override
    protected SimplePagerAdapter getTabAdapter() {
        // The view order here must match getTabTitles. In the Japan build both drop the details
        // tab, leaving two tabs.
        return allowAllTabs() ?
                (Application.IS_JAPAN_APP ?
                        new SimplePagerAdapter(createTableOfContentsView(), createAnnotationsView()) :
                        new SimplePagerAdapter(mContentTabController.getView(), createTableOfContentsView(), createAnnotationsView()))
                : super.getTabAdapter();
    }
    
    @Override
    protected String[] getTabTitles() {
        // Titles are built in the same order as the adapter views, so the details title is added
        // only when its view is.
        List<String> tabTitles = new ArrayList<String>();
        if (!Application.IS_JAPAN_APP) {
            tabTitles.add(getString(R.string.item_details));
        }
        tabTitles.add(getString(R.string.information_page_contents_tab));
        tabTitles.add(getString(R.string.information_page_annotations_tab));
        final String[] titleArray = new String[tabTitles.size()];
        return tabTitles.toArray(titleArray);
    }

    private View createAnnotationsView() {
        // Building the view also creates the controller as a side effect. The controller stays
        // null unless the all-tabs adapter was built, which is why later callers check for null.
        mAnnotationsController = new AnnotationsListController(this);
        return mAnnotationsController.getView();
    }

    @Override
    protected void onContentLoaded(ContentHolderInterface<Content> content) {
        super.onContentLoaded(content);
        // The type check reads the activity's own content rather than the parameter.
        Content unwrappedContent = getContent().getContent();

        if (unwrappedContent.getType() == ContentType.Volume) {
            if (allowAllTabs() && content instanceof LibraryItem) {
                mAnnotationsController.onContentLoaded((LibraryItem) content);
            }
            // An anonymous user on Wi-Fi gets an instant-preview download queued automatically,
            // but only when the format supports it and no complete download exists yet.
            if (UserProvider.getInstance().isAnonymousUser()
                    && EPubUtil.getInstance().supportsInstantPreview(unwrappedContent)
                    && !DownloadManager.getInstance().isDownloadComplete(mContent.getId())
                    && ConnectionUtil.INSTANCE.isWifiConnected()) {
                // Because this branch only handles Volumes, the magazine flag passed here is
                // always false.
                DownloadManager.getInstance().queueDownload(mContent.getId(), unwrappedContent.getType() == ContentType.Magazine, true);
            }
        } else {
            // The current page index is captured before the adapter is replaced and then restored,
            // so the user stays on the same tab position.
            int index = mViewPager.getCurrentItem();
            mViewPagerAdapter = super.getTabAdapter();
            mViewPagerAdapter.setViewTitles(super.getTabTitles());
            setupTabPagerAndStrip();
            mViewPager.setCurrentItem(index);
        }
    }

    @Override
    public void refreshContents(ContentSource source) {
        // The annotations are refreshed before the base content refresh.
        if (mAnnotationsController != null) {
            mAnnotationsController.refreshContents();
        }
        super.refreshContents(source);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 199: result of editing a note
        if (requestCode == 199 && mAnnotationsController != null) {
            mAnnotationsController.onNoteEdited(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAnnotationsController != null) {
            mAnnotationsController.onDestroyActivity();
        }
    }
}
