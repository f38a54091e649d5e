/*
 * Dialog fragment whose real dialog is produced by a DialogBuilder: DialogBuilder.build hands
 * itself over through setBuilder, and onCreateDialog calls back into the builder's buildView. The
 * fragment is retained across configuration changes, so the builder reference survives them.
 * Without a builder it logs, returns a default dialog and dismisses itself once the activity is
 * created. Cancel and dismiss events reach the framework first and then the listeners taken from
 * the builder, and showing is retried once on the foreground activity if it throws.
 */
package com.mirivio.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.ActivitiesManager;
import com.mirivio.android.Application;
import com.mirivio.android.ui.UIHelper;

public class BaseDialog extends DialogFragment {
    private DialogBuilder mBuilder;
    private DialogInterface.OnCancelListener mCancelListener;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private View mView;
    private boolean mShouldAlignViewToMessage;

    /**
     * Copies the builder's cancel and dismiss listeners, view and alignment flag at this moment,
     * so setters called on the builder afterwards don't reach these fields; the remaining content
     * is read by buildView when the dialog is created.
     */
    void setBuilder(DialogBuilder builder) {
        mBuilder = builder;
        mCancelListener = mBuilder.getCancelListener();
        mOnDismissListener = mBuilder.getOnDismissListener();
        mView = mBuilder.getView();
        mShouldAlignViewToMessage = mBuilder.shouldAlignViewToMessage();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            View messageView = dialog.findViewById(android.R.id.message);
            if (messageView != null && messageView instanceof TextView) {
                ((TextView) messageView).setMovementMethod(LinkMovementMethod.getInstance());
                // Gives the custom view the message's left and right padding and zero vertical
                // padding, so it lines up under the message text.
                if (mShouldAlignViewToMessage && mView != null) {
                    mView.setPadding(messageView.getPaddingLeft(), 0, messageView.getPaddingRight(), 0);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        // mBuilder is null when the framework recreates this fragment through its no-argument
        // constructor; the default dialog returned then is closed again by the check in
        // onActivityCreated.
        if (mBuilder != null) {
            dialog = mBuilder.buildView(this);
        } else {
            Log.e(BaseDialog.class.getSimpleName(), "Error while trying to show dialog: DialogBuilder is null");
            dialog = super.onCreateDialog(savedInstanceState);
        }

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mBuilder == null) {
            Log.e(BaseDialog.class.getSimpleName(), "DialogBuilder is null. Dismissing dialog.");
            dismiss();
        }
    }

    public void show(Activity activity) {
        // When UIThreadStillActive returns false the call returns without showing anything.
        if (Application.UIThreadStillActive())
        {
            try {
                show(activity.getFragmentManager(), null);
            } catch (Throwable e) {
                // Any Throwable from the fragment transaction is logged under UIHelper's tag and
                // triggers exactly one retry.
                Log.e(UIHelper.class.getSimpleName(), "Error while trying to show dialog (Activity: " + activity.getClass().getSimpleName() + "). Trying to display dialog using foreground activity...", e);
                showUsingHack(activity);
            }
        }
    }

    private void showUsingHack(Activity activity) {
        // Retry on the foreground activity, falling back to the given one if there is none
        Activity contextToUse = ActivitiesManager.INSTANCE.getForegroundActivity();
        if (contextToUse == null) {
            contextToUse = activity;
        }

        try {
            // A second failure is only logged, leaving the dialog unshown; with no foreground
            // activity this repeats the same attempt on the original activity.
            show(contextToUse.getFragmentManager(), null);
        } catch (Throwable e) {
            Log.e(UIHelper.class.getSimpleName(), "Error while trying to show dialog using foreground activity (Activity: " + contextToUse.getClass().getSimpleName() + ").", e);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }
}
