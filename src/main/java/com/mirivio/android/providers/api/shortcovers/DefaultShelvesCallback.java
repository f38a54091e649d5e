/*
 * Tag-operation callback for shelf actions that turns the result into UI feedback. A failure only
 * runs the optional failure runnable. A success with a DuplicateName result shows an error dialog
 * instead; any other result runs the optional success runnable and then signals that the shelf and
 * its contents finished syncing.
 */
package com.mirivio.android.providers.api.shortcovers;

import android.app.Activity;
import android.util.Pair;

import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.providers.tags.TagCallback;
import com.mirivio.android.providers.tags.TagOperation;
import com.mirivio.android.providers.tags.TagResult;
import com.mirivio.android.tw.R;

public class DefaultShelvesCallback implements TagCallback<Pair<TagOperation, TagResult>, Pair<TagOperation, Exception>> {
    private Activity activity;
    private String shelfId;
    private Runnable onFailure;
    private Runnable onSuccess;

    public DefaultShelvesCallback(Activity activity, String shelfId, Runnable onFailure, Runnable onSuccess) {
        this.activity = activity;
        this.shelfId = shelfId;
        this.onFailure = onFailure;
        this.onSuccess = onSuccess;
    }

    @Override
    public void failure(Pair<TagOperation, Exception> error) {
        if (onFailure != null) {
            onFailure.run();
        }
    }

    @Override
    public void success(Pair<TagOperation, TagResult> t) {
        // DuplicateName arrives through success, not failure, so it is checked here, and onSuccess
        // and the shelf notification are both skipped for it.
        if (t.second == TagResult.DuplicateName) {
            DialogFactory.getMessageDialog(
                    activity,
                    activity.getString(R.string.duplicate_name_error_title),
                    activity.getString(R.string.duplicate_name_error_message)
            ).show(activity);
        } else {
            if (onSuccess != null) {
                onSuccess.run();
            }
            // Runs after onSuccess, and also when onSuccess is null, using the shelf id given at
            // construction.
            BookDataContentChangedNotifier.notifyShelfAndContentsSyncFinished(activity, shelfId);
        }
    }
}
