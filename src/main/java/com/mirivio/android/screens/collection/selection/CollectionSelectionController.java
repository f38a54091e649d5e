/*
 * Holds the list view, its adapter and the list dialog for one content item, and coordinates them.
 * init must run its steps in order: the adapter is created, the views are inflated and given the
 * adapter, rows are filled from TagsProvider, and then the dialog is built around the list holder
 * and shown. mShouldFinishOnDismiss is shared with the dialog's dismiss listener. It is cleared
 * just before the list dialog is hidden for the create-collection dialog, and set again when that
 * flow calls back, so only that swap keeps the activity alive.
 */
package com.mirivio.android.screens.collection.selection;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.mirivio.android.content.CollectionListItem;
import com.mirivio.android.content.Shelf;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;

import java.util.ArrayList;
import java.util.List;

final class CollectionSelectionController {

    private CollectionsListAdapter mListAdapter;
    private View mListHolder;
    private ListView mListView;
    private Dialog mListDialog;
    /**
     * Starts true so any ordinary dismissal of the list dialog ends the activity.
     */
    private boolean mShouldFinishOnDismiss = true;
    private final Activity mActivity;

    private final String mContentId;

    CollectionSelectionController(final Activity activity, final String contentId) {
        mActivity = activity;
        mContentId = contentId;
    }

    void init() {
        mListAdapter = new CollectionsListAdapter(mActivity, this);
        setupViews();
        populateAdapter();
        // Must follow setupViews, because the factory reads mListHolder.
        mListDialog = new CollectionListDialogFactory(mActivity, this).create();
        showListDialog();
    }

    boolean shouldFinishOnDismiss() {
        return mShouldFinishOnDismiss;
    }

    private void setupViews() {
        mListHolder = mActivity.getLayoutInflater().inflate(R.layout.collections_list_view, null);
        mListView = ButterKnife.findById(mListHolder, R.id.collection_list_view);
        mListView.setAdapter(mListAdapter);
    }

    private void populateAdapter() {
        final List<CollectionListItem> items = new ArrayList<>();
        // Every user shelf becomes a row carrying its current content ids, and a create row is
        // always appended last. Pending ticks live in the adapter's own sets, which this method
        // does not touch.
        for (final Shelf shelf : TagsProvider.getInstance().getUserTags()) {
            items.add(new CollectionListItem(shelf.getName(), shelf.getId(), TagsProvider.getInstance().getCustomShelfContentIds(shelf.getId())));
        }
        items.add(CollectionListItem.createAddToCollectionItem());
        mListAdapter.setItems(items);
    }

    Iterable<String> getShelfIdsToAddTo() {
        return mListAdapter.getShelfIdsToAddTo();
    }

    Iterable<String> getShelfIdsToRemoveFrom() {
        return mListAdapter.getShelfIdsToRemoveFrom();
    }

    void onShelfIdChanged() {
        // The restored position is one past the first visible row: if row 3 is first visible, row
        // 4 is placed at the top.
        final int scrollPosition = mListView.getFirstVisiblePosition() + 1;
        populateAdapter();
        // Posted to the view's queue so the selection is applied after the current UI work,
        // including the refresh from the new items.
        mListView.post(() -> mListView.setSelectionFromTop(scrollPosition, 0));
    }

    void showCreateCollectionDialog() {
        final int scrollPosition = mListView.getFirstVisiblePosition() + 1;
        // The callback restores the finish flag, reloads rows so the new shelf appears, and shows
        // the list dialog again at the saved position.
        UIHelper.INSTANCE.showCreateCollectionDialog(mActivity, mContentId, () -> {
            mShouldFinishOnDismiss = true;
            populateAdapter();
            showListDialog();
            mListView.setSelectionFromTop(scrollPosition, 0);
        });

        // Keep the activity alive while the create dialog replaces the list dialog
        mShouldFinishOnDismiss = false;
        mListDialog.dismiss();
    }

    private void showListDialog() {
        UIHelper.INSTANCE.showDialogOnUIThread(mActivity, mListDialog);
    }

    String getContentId() {
        return mContentId;
    }

    View getListHolder() {
        return mListHolder;
    }
}
