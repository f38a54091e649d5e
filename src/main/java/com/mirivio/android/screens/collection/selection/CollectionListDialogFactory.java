/*
 * Builds the "add to collection" dialog around the list view that the controller has already
 * inflated. When the positive button is pressed, it sends one shelf update per shelf the adapter
 * marked for adding and then one per shelf marked for removal, passing the single content id each
 * time. Dismissing the dialog finishes the host activity unless the controller's flag says to keep
 * it. create() reads the controller's list holder, so the controller's views must exist before it
 * is called.
 */
package com.mirivio.android.screens.collection.selection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.mirivio.android.providers.api.shortcovers.DefaultShelvesCallback;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.tw.R;

import java.util.Collection;
import java.util.HashSet;

final class CollectionListDialogFactory {

    private final Activity mActivity;
    private final CollectionSelectionController mController;

    CollectionListDialogFactory(final Activity activity, final CollectionSelectionController controller) {
        mActivity = activity;
        mController = controller;
    }

    Dialog create() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setTitle(R.string.add_to_collection_dialog_title);

        // Non-null only after the controller's setupViews has run, which init does before building
        // this dialog.
        builder.setView(mController.getListHolder());

        builder.setPositiveButton(R.string.done_all_caps, (dialogInterface, which) -> {
            // The same one-element set is passed to every shelf request in both loops.
            final Collection<String> contents = new HashSet<>();
            contents.add(mController.getContentId());
            addContentToShelves(contents);
            // The adapter keeps a shelf id in at most one of the two sets, so the add and remove
            // loops never target the same shelf.
            removeContentFromShelves(contents);
        });

        final AlertDialog dialog = builder.create();

        // The dismiss listener fires for every dismissal, including the controller's own dismiss()
        // call when it swaps in the create dialog.
        dialog.setOnDismissListener(dismissedDialog -> {
            if (mController.shouldFinishOnDismiss()) {
                mActivity.finish();
            }
        });
        return dialog;
    }

    private void removeContentFromShelves(final Collection<String> contents) {
        for (String shelfId : mController.getShelfIdsToRemoveFrom()) {
            // The added argument is null and the content goes in the removed argument, the mirror
            // of the add loop below.
            TagsProvider.getInstance().setShelfContent(shelfId,
                    null,
                    contents, new DefaultShelvesCallback(mActivity, shelfId, null, null));
        }
    }

    private void addContentToShelves(final Collection<String> contents) {
        for (String shelfId: mController.getShelfIdsToAddTo()) {
            TagsProvider.getInstance().setShelfContent(shelfId,
                    contents,
                    null, new DefaultShelvesCallback(mActivity, shelfId, null, null));
        }
    }

}
