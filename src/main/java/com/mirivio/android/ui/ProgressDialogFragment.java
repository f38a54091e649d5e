/*
 * The message, the cancel-on-touch-outside choice and the cancel listener are stored in fields,
 * and onCreateDialog applies them when the dialog is built. The setters also push the new values
 * to a dialog that already exists, so they can be called before or after it is shown.
 */
package com.mirivio.android.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * An indeterminate progress dialog kept in a fragment, with its message, whether a touch
 * outside cancels it and who is told of a cancel.
 */
public class ProgressDialogFragment extends DialogFragment {

    private String message;
    private boolean cancelableOnTouchOutside = true;
    private DialogInterface.OnCancelListener onCancelListener;

    public void setMessage(String message) {
        this.message = message;
        // When no dialog exists yet, getDialog gives null, which fails instanceof. The message is
        // then applied later by onCreateDialog.
        if (getDialog() instanceof ProgressDialog) {
            ((ProgressDialog) getDialog()).setMessage(message);
        }
    }

    public void setCancelableOnTouchOutSide(boolean cancelable) {
        this.cancelableOnTouchOutside = cancelable;
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(cancelable);
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.onCancelListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The caller's listener is told before the fragment does its own cancel handling in
        // super.onCancel.
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        return dialog;
    }
}
