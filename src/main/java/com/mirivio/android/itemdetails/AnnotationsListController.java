/*
 * Runs the annotations tab of the item-details screen. ItemDetailsTabStateController shows the
 * empty state, the needs-download state or the list. This class owns the current volume and its
 * AnnotationsListAdapter. Loading or updating content builds a new adapter from the reading-order
 * chapters and calls updateContainer. updateContainer may start an async AnnotationsListPopulator
 * and then re-applies the tab state. Deleting a highlight or dogear removes it from the list at
 * once and deletes it from SaxLiveContentProvider in a background task. It also broadcasts within
 * the app so the reader refreshes that kind of annotation on resume.
 */
package com.mirivio.android.itemdetails;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.Application;
import com.mirivio.android.content.Dogear;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reading.AnnotationsListAdapter;
import com.mirivio.android.reading.TOCItemList;
import com.mirivio.android.reading.dogear.DogEarController;
import com.mirivio.android.reading.epub3.textselection.AnnotationsController;
import com.mirivio.android.tw.R;

public class AnnotationsListController implements ItemDetailsDownloadController.ItemDetailsDownloadListener<Volume> {
    private final Activity mActivity;

    /**
     * Null until onContentLoaded or onContentUpdated. The adapter is only created alongside it, so
     * code that finds the adapter non-null can use mVolume.
     */
    private LibraryItem<Volume> mVolume;
    private ViewGroup mAnnotationsContainer;
    private AnnotationsListAdapter mAnnotationsListAdapter;

    private final ItemDetailsTabStateController mTabSateController;

    AnnotationsListController(Activity activity) {
        mActivity = activity;
        mTabSateController = new ItemDetailsTabStateController(mActivity, this,
            R.string.this_is_where_youll_find_annotations, R.drawable.annotations_empty_state, R.string.you_need_to_download_this_book_to_see_annotations);

    }

    void onContentLoaded(LibraryItem<Volume> volume) {
        mTabSateController.onContentLoaded(volume.getContent());
        mVolume = volume;

        // Fixed-layout EPUBs and comics swap the empty-state text for the bookmarks message.
        if (mVolume.getContent().getEPubInfo().isFLEPubOrComic()) {
            mTabSateController.setEmptyStateMsg(R.string.this_is_where_youll_find_bookmarks);
        }

        TOCItemList toc = volume.getContent().getEPubInfo().getEPubItems().getChaptersInReadingOrder();
        mAnnotationsListAdapter = new AnnotationsListAdapter(mActivity, toc, volume, this);
        updateContainer(true);
    }

    void refreshContents() {
        populateAdapter();
    }

    private void populateAdapter() {
        // Populates only once the download is complete; before that the tab keeps its empty or
        // needs-download state. The completion callback calls updateContainer(false), which
        // refreshes the state without starting another population, so it cannot loop.
        if (mAnnotationsListAdapter != null && DownloadManager.getInstance().isDownloadComplete(mVolume.getId())) {
            Runnable onPostRunnable = () -> updateContainer(false);
            new AnnotationsListPopulator(mVolume.getContent(), mAnnotationsListAdapter, onPostRunnable).submit();
        }
    }

    public View getView() {
        // The container is created lazily. If no volume is loaded yet, state setup is left to a
        // later updateContainer call.
        if (mAnnotationsContainer == null) {
            mAnnotationsContainer = mTabSateController.getView();

            if (mVolume != null) {
                mTabSateController.setupState(mVolume.getContent(), mAnnotationsListAdapter);
            }
        }

        return mAnnotationsContainer;
    }

    private void updateContainer(boolean populateAdapter) {
        if (mVolume != null) {
            if (populateAdapter) {
                populateAdapter();
            }

            // The first call creates the view around the adapter; later calls swap the new adapter
            // into the existing view.
            if (mAnnotationsContainer == null) {
                mAnnotationsContainer = mTabSateController.getView(mAnnotationsListAdapter);
            } else {
                mTabSateController.setAdapter(mAnnotationsListAdapter);
            }

            mTabSateController.setupState(mVolume.getContent(), mAnnotationsListAdapter);
        }
    }

    public void onDestroyActivity() {
        mTabSateController.onDestroyActivity();
    }

    @Override
    public void onContentUpdated(LibraryItem<Volume> libraryItem) {
        mVolume = libraryItem;

        TOCItemList toc = mVolume.getContent().getEPubInfo().getEPubItems().getChaptersInReadingOrder();
        mAnnotationsListAdapter = new AnnotationsListAdapter(mActivity, toc, mVolume, this);
        updateContainer(true);
    }

    @Override
    public void onDownloadStatusChanged(DownloadStatus newStatus) {
        // Re-running population on every status change is what fills the list once a download
        // completes.
        updateContainer(true);
    }

    public void deleteHighlightFromListAdapter(final Highlight highlight, final boolean delete) {
        // The provider delete runs only when delete is true. With false, used from onNoteEdited,
        // the highlight is only dropped from the list.
        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                if (delete) {
                    SaxLiveContentProvider.getInstance().deleteHighlight(highlight);
                }
            }
        }.submit();

        // The list is updated immediately, without waiting for the background delete to finish.
        if (mAnnotationsListAdapter != null) {
            mAnnotationsListAdapter.removeItemByID(highlight.getId());
        }
        updateContainer(false);

        setEPubViewerToUpdateHighlights();
    }

    private void setEPubViewerToUpdateHighlights() {
        Intent intent = new Intent(AnnotationsController.REFRESH_HIGHLIGHTS_ON_RESUME_ACTION);
        // Restricting the intent to this app's package keeps the broadcast from reaching other
        // apps.
        intent.setPackage(Application.getContext().getPackageName());
        intent.putExtra("REFRESH_HIGHLIGHTS_ON_RESUME_INTENT_PARAM", true);
        mActivity.sendBroadcast(intent);
    }

    public void deleteDogearFromListAdapter(final Dogear dogear) {
        if (mAnnotationsListAdapter != null) {
            mAnnotationsListAdapter.removeItem(dogear);
        }
        updateContainer(false);

        // Here the broadcast is sent from inside the background task after the delete, so a reader
        // refresh triggered by it comes after the dogear is gone. The highlight broadcast, by
        // contrast, goes out immediately.
        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                SaxLiveContentProvider.getInstance().deleteDogear(dogear);
                Intent intent = new Intent(DogEarController.REFRESH_DOGEAR_ON_RESUME_ACTION);
                intent.setPackage(Application.getContext().getPackageName());
                intent.putExtra("REFRESH_DOGEAR_ON_RESUME_INTENT_PARAM", true);
                mActivity.sendBroadcast(intent);
            }
        }.submit();
    }

    public void onNoteEdited(int resultCode, Intent data) {
        // RESULT_OK reloads all annotations and tells the reader to refresh highlights.
        // RESULT_FIRST_USER drops the highlight carried in HIGHLIGHT_INTENT_PARAM from the list
        // without a provider delete. Any other result code does nothing.
        if (resultCode == Activity.RESULT_OK) {
            populateAdapter();
            setEPubViewerToUpdateHighlights();
        } else if (resultCode == Activity.RESULT_FIRST_USER) {
            Highlight highlight = (Highlight) data.getSerializableExtra("HIGHLIGHT_INTENT_PARAM");
            deleteHighlightFromListAdapter(highlight, false);
        }
    }
}
