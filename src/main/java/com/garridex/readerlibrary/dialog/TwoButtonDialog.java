/*
 * A dialog with a header, a caller-chosen body layout and a button footer. The footer is the
 * two-button one unless setFooterLayout replaces it before the dialog is shown. In onCreate it
 * builds the base layout and then looks up the cancel, done and neutral buttons by id, leaving
 * null any that the footer lacks. getButton maps DialogInterface button constants to those views.
 * An optional click listener, if set before onCreate, is attached to every button found.
 */
package com.garridex.readerlibrary.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garridex.readerlibrary.R;

public class TwoButtonDialog extends BaseDialog {
    private Button mCancelButton;
    private Button mOkButton;
    private Button mNeutralButton;
    private View.OnClickListener mOnClickListener;


    /**
     * This creates a cancelable dialog with no cancel listener.
     */
    public TwoButtonDialog (Context context, int customBodyLayout) {
        this(context, customBodyLayout, true, null);
    }

    public TwoButtonDialog (Context context, int customBodyLayout, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

        setDefaultLayouts(R.layout.arl__base_dialog_header, customBodyLayout, R.layout.arl__two_button_footer);
    }

    /**
     * This must run after setupBaseDialog, because findViewById only finds the buttons once the
     * footer has been inflated. A listener set after onCreate is never applied by this method.
     */
    protected void setupButtons() {
        mCancelButton = (Button)findViewById(R.id.btn_cancel);
        mOkButton = (Button)findViewById(R.id.btn_done);
        mNeutralButton = (Button)findViewById(R.id.btn_neutral);

        // setup click listeners, if we have one
        if (mOnClickListener != null) {
            if (mOkButton != null) {
                mOkButton.setOnClickListener(mOnClickListener);
            }

            if (mCancelButton != null) {
                mCancelButton.setOnClickListener(mOnClickListener);
            }

            if (mNeutralButton != null) {
                mNeutralButton.setOnClickListener(mOnClickListener);
            }
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupBaseDialog();
        // The order matters: the base layout and footer must exist before the buttons are looked
        // up.
        setupButtons();
    }

    /**
     * This returns null for any other constant, for a button missing from the footer, and for
     * every button before onCreate has run.
     */
    public Button getButton(int which) {
        Button buttonToRet = null;
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                buttonToRet = mCancelButton;
                break;
            case DialogInterface.BUTTON_POSITIVE:
                buttonToRet = mOkButton;
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                buttonToRet = mNeutralButton;
                break;
        }
        return buttonToRet;
    }
}
