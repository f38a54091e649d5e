/*
 * Supplies the table-of-contents tab on an item-details screen and delegates the container, empty
 * panel and download prompt to an ItemDetailsTabStateController, which it creates with itself as
 * download listener. When an item arrives, setupToc builds the chapter list: EPUB chapters in
 * reading order for an openable volume, or a ZAve list for a magazine. updateContainer then wraps
 * that list in a fresh adapter and pushes it into the tab. getView may be called before or after
 * the item loads; either order ends with the container holding the current adapter and state.
 */
package com.mirivio.android.itemdetails;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.aquafadas.utils.crypto.InputStreamFactory;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.crypto.Crypto2;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.reading.ChapterListAdapter;
import com.mirivio.android.reading.EpubTOCListAdapter;
import com.mirivio.android.reading.TOCItemList;
import com.mirivio.android.reading.ZAveTOCAdapter;
import com.mirivio.android.reading.ZaveTOCItemList;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Base64;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.ZAveUtil;

class TableOfContentsController<T extends Content> implements ItemDetailsDownloadController.ItemDetailsDownloadListener<T> {

    private final Activity mActivity;
    private final ItemDetailsTabStateController mTabStateController;

    private TOCItemList mToc;
    private View mTocContainer;
    private LibraryItem<T> mLibraryItem;
    private ChapterListAdapter<?, ?> mTocAdapter;

    TableOfContentsController(Activity activity) {
        mActivity = activity;
        // Uses toc_not_available as the empty message, -1 for no empty image, and the
        // download-to-see-contents text for the undownloaded prompt.
        mTabStateController = new ItemDetailsTabStateController(mActivity, this, R.string.toc_not_available, -1, R.string.you_need_to_download_this_book_to_see_contents);
    }

    void onContentLoaded(LibraryItem<T> item) {
        mLibraryItem = item;
        mTabStateController.onContentLoaded(mLibraryItem.getContent());
        setupToc();
        updateContainer();
    }

    void onStartActivity(){
        updateContainer();
    }

    private void setupToc() {
        // Starts from an empty list, so content that matches neither branch, or whose sources
        // yield nothing, still has a non-null TOC.
        mToc = new TOCItemList();
        T content = mLibraryItem.getContent();
        // Volume chapters are read only when the book is openable, and the rendition spread type
        // is updated before the EPUB items are read.
        if (content.getType() == ContentType.Volume
                && BookHelper.isOpenable(mLibraryItem.getId())) {
            EPubUtil.getInstance().updateRenditionSpreadType((Volume)content);
            if (((Volume)content).getEPubInfo().getEPubItems() != null) {
                mToc = ((Volume)content).getEPubInfo().getEPubItems().getChaptersInReadingOrder();
            }
        }

        if (content instanceof Magazine) {
            Magazine magazine = (Magazine) content;
            // The save path differs depending on whether the item is a preview.
            String fullPath = EPubUtil.getInstance().getEPubSavePath(mLibraryItem.getId(), mLibraryItem.isPreview()?
                    2 : 3);
            String decryptKey = magazine.getDecryptKey();

            String key = null;

            // Without a decrypt key, null is passed as the key.
            if (!TextUtils.isEmpty(decryptKey)) {
                byte[] realKey = Crypto2.extractKey(false, decryptKey);
                key = Base64.encodeBytes(realKey);
            }
            // The returned instance is discarded; this call is made before the ZaveTOCItemList is
            // built from the same magazine.
            InputStreamFactory.getInstance(fullPath, key);
            final ZaveTOCItemList tocItemList = new ZaveTOCItemList((Magazine)content);

            // The magazine list replaces the default only when it has TOC content.
            if (tocItemList.getTocContent() != null) {
                mToc = tocItemList;
            }
        }

    }

     private int getCurrentChapter() {
         // Maps the saved bookmark onto mToc to get a chapter number, which is passed to the EPUB
         // adapter.
         return Helper.getChapterNumberFromBookmark(mLibraryItem.getBookmark(), mToc);
     }

    public View getView(){
        // The first call inflates without an adapter. If an item is already loaded, state is
        // applied with whatever adapter exists, and a null adapter counts as empty.
        if (mTocContainer == null) {
            mTocContainer = mTabStateController.getView();

            if (mLibraryItem != null){
                mTabStateController.setupState(mLibraryItem.getContent(), mTocAdapter);
            }
        }
        return mTocContainer;
    }

    /**
     * Does nothing until an item is loaded. Each call builds a new adapter, ZAve for magazines and
     * EPUB otherwise, and calls onShow before handing it over.
     */
    private void updateContainer() {
        if (mLibraryItem != null) {
            final T content = mLibraryItem.getContent();

            if (content instanceof Magazine) {
                mTocAdapter = new ZAveTOCAdapter(mActivity, (LibraryItem) mLibraryItem, mToc);
            } else {
                mTocAdapter = new EpubTOCListAdapter(mActivity, (LibraryItem) mLibraryItem, getCurrentChapter());
            }

            mTocAdapter.onShow();

            // Once the container exists it is reused and only its adapter is swapped.
            if (mTocContainer == null) {
                mTocContainer = mTabStateController.getView(mTocAdapter);
            } else {
                mTabStateController.setAdapter(mTocAdapter);
            }

            mTabStateController.setupState(content, mTocAdapter);
        }
    }

    void onDestroyActivity() {
        if (mTabStateController != null) {
            mTabStateController.onDestroyActivity();
        }
    }

    @Override
    public void onContentUpdated(LibraryItem<T> item) {
        // A null item keeps the current item and TOC but still refreshes the container.
        if (item != null) {
            mLibraryItem = item;
            setupToc();
        }

        updateContainer();
    }

    @Override
    public void onDownloadStatusChanged(DownloadStatus status) {
        // Magazines are checked with ZAveUtil and other content with BookHelper by id. Whatever
        // the result, the state controller refreshes its download widgets right after this method
        // returns.
        final T content = mLibraryItem.getContent();
        boolean downloaded;
        if (content.getType() == ContentType.Magazine) {
            downloaded = ZAveUtil.getInstance().isOpenable(content);
        } else {
            downloaded = BookHelper.isOpenable(mLibraryItem.getId());
        }

        // Once the content is openable, the adapter and state are rebuilt so the tab can leave the
        // undownloaded panel.
        if (downloaded){
            updateContainer();
        }

    }
}
