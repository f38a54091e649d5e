package com.mirivio.android.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * An indeterminate progress dialog kept in a fragment, with its message and whether a touch
 * outside cancels it.
 */
public class ProgressDialogFragment extends DialogFragment {

    private String message;
    private boolean cancelableOnTouchOutside = true;

    public void setMessage(String message) {
        this.message = message;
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

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        return dialog;
    }
}
