/*
 * Renders each user shelf as a checkbox row and a trailing create-collection row, and records
 * pending changes without touching shelves. Tapping a shelf row moves its id between two sets, so
 * an id sits in at most one of them. The factory reads both sets when the positive button is
 * pressed. A row shows checked when the shelf already holds the content and is not pending
 * removal, or when it is pending addition.
 */
package com.mirivio.android.screens.collection.selection;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirivio.android.content.CollectionListItem;
import com.mirivio.android.screens.BaseListAdapter;
import com.mirivio.android.tw.R;
import com.mirivio.android.views.list.CollectionListItemView;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

final class CollectionsListAdapter extends BaseListAdapter {

    /**
     * Both sets are keyed by shelf id and survive the controller's row reloads because they belong
     * to this adapter.
     */
    private final Collection<String> mShelfIdsToAddTo = new HashSet<>();
    private final Collection<String> mShelfIdsToRemoveFrom = new HashSet<>();
    private final CollectionSelectionController mController;

    CollectionsListAdapter(final Activity activity, final CollectionSelectionController controller) {
        super(activity);

        mController = controller;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final CollectionListItem listItem = (CollectionListItem) getItem(position);
        final CollectionListItemView listItemView = getListItemView(convertView, parent);

        // The sentinel id marks the create row added after all shelves.
        if (TextUtils.equals(listItem.getId(), "CREATE_NEW_COLLECTION_ID")) {
            handleCreateCollectionItem(listItemView);
        } else {
            handleCollectionItem(listItem, listItemView);
        }

        listItemView.setText(listItem.getTitle());

        return listItemView;
    }

    private void handleCollectionItem(final CollectionListItem listItem, final CollectionListItemView listItemView) {
        listItemView.setCheckBoxVisibility(View.VISIBLE);

        // Example: a shelf holding the content and in neither set shows checked. A tap puts it in
        // the remove set and redraws it unchecked. A second tap moves it to the add set and shows
        // it checked again.
        final boolean isChecked = shouldBeChecked(listItem);
        listItemView.setSelectable(false);
        listItemView.setChecked(isChecked);

        // isChecked is captured when the row is bound, and notifyDataSetChanged rebinds the rows
        // so the next tap sees the new state.
        listItemView.setOnClickListener(view -> {
            if (isChecked) {
                mShelfIdsToRemoveFrom.add(listItem.getId());
                mShelfIdsToAddTo.remove(listItem.getId());
            } else {
                mShelfIdsToRemoveFrom.remove(listItem.getId());
                mShelfIdsToAddTo.add(listItem.getId());
            }
            notifyDataSetChanged();
        });
    }

    private boolean shouldBeChecked(final CollectionListItem listItem) {
        return (listItem.contains(mController.getContentId()) && !mShelfIdsToRemoveFrom.contains(listItem.getId())) || mShelfIdsToAddTo.contains(listItem.getId());
    }

    private void handleCreateCollectionItem(final CollectionListItemView listItemView) {
        listItemView.setCheckBoxVisibility(View.GONE);
        listItemView.setSelectable(true);
        // Hands control to the controller, which hides this list while the create dialog is shown.
        listItemView.setOnClickListener(view -> mController.showCreateCollectionDialog());
    }

    private CollectionListItemView getListItemView(final View convertView, final ViewGroup parent) {
        final CollectionListItemView listItemView;
        // Recycled rows are reused as they are, and every field is set again in getView.
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            listItemView = (CollectionListItemView) inflater.inflate(R.layout.add_to_collection_list_item, parent, false);
        } else {
            listItemView = (CollectionListItemView) convertView;
        }
        return listItemView;
    }

    Iterable<String> getShelfIdsToAddTo() {
        // A read-only view backed by the live set, so later taps still show through it.
        return Collections.unmodifiableCollection(mShelfIdsToAddTo);
    }

    Iterable<String> getShelfIdsToRemoveFrom() {
        return Collections.unmodifiableCollection(mShelfIdsToRemoveFrom);
    }

}
