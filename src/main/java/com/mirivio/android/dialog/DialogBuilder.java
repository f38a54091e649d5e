/*
 * Collects dialog content through chained setters (title, message, custom view, up to three
 * buttons with click listeners, a plain or single-choice list, cancel and dismiss listeners), then
 * wraps itself in a BaseDialog through build. The BaseDialog calls buildView when it creates its
 * dialog, and buildView picks one of two renderers: a MaterialDialog with always-stacked buttons
 * when all three button texts are non-empty, otherwise a themed AlertDialog that adds only the
 * parts that are set. The constructor and most setters are protected, so concrete dialogs come
 * from subclasses or this package.
 */
package com.mirivio.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.afollestad.materialdialogs.Theme;
import com.mirivio.android.tw.R;

public class DialogBuilder {
    private View mView;
    private boolean mShouldAlignViewToMessage;
    private String mPositiveText;
    private String mNegativeText;
    private String mNeutralText;
    private DialogInterface.OnClickListener mPositiveClickListener;
    private DialogInterface.OnClickListener mNegativeClickListener;
    private DialogInterface.OnClickListener mNeutralClickListener;
    private DialogInterface.OnCancelListener mOnCancelListener;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private String mTitle;
    private CharSequence mMessage;
    /**
     * Defaults to false, so a dialog ignores the back key and outside taps unless
     * setCancelable(true) is called.
     */
    private boolean mCancelable = false;
    private CharSequence[] mListItems = null;
    /**
     * Passed as the checked item of a single-choice list; -1 leaves no item checked.
     */
    private int mSelectedIndex = -1;
    /**
     * Decides between setSingleChoiceItems and setItems in buildView; whichever of the two list
     * setters ran last wins.
     */
    private boolean isListSelectable;
    private DialogInterface.OnClickListener mOnListItemClicked;

    protected DialogBuilder() {
    }

    public DialogBuilder setView(View view) {
        this.mView = view;
        return this;
    }

    public View getView() {
        return mView;
    }

    public DialogBuilder setShouldAlignViewToMessage(boolean shouldAlignViewToMessage) {
        mShouldAlignViewToMessage = shouldAlignViewToMessage;
        return this;
    }

    public boolean shouldAlignViewToMessage() {
        return mShouldAlignViewToMessage;
    }

    protected DialogBuilder setPositiveText(String text) {
        mPositiveText = text;
        return this;
    }

    protected DialogBuilder setNegativeText(String text) {
        mNegativeText = text;
        return this;
    }

    protected DialogBuilder setNeutralText(String text) {
        mNeutralText = text;
        return this;
    }

    protected DialogBuilder setPositiveRunnable(DialogInterface.OnClickListener runnable) {
        mPositiveClickListener = runnable;
        return this;
    }

    protected DialogBuilder setNegativeRunnable(DialogInterface.OnClickListener runnable) {
        mNegativeClickListener = runnable;
        return this;
    }

    protected DialogBuilder setNeutralRunnable(DialogInterface.OnClickListener runnable) {
        mNeutralClickListener = runnable;
        return this;
    }

    protected DialogBuilder setCancelListener(DialogInterface.OnCancelListener listener) {
        mOnCancelListener = listener;
        return this;
    }

    protected DialogInterface.OnCancelListener getCancelListener() {
        return mOnCancelListener;
    }

    protected DialogInterface.OnDismissListener getOnDismissListener() {
        return mOnDismissListener;
    }

    protected DialogBuilder setTitleText(String text) {
        mTitle = text;
        return this;
    }

    protected DialogBuilder setMessage(CharSequence text) {
        mMessage = text;
        return this;
    }

    protected DialogBuilder setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    protected DialogBuilder setSingleChoiceItems(CharSequence[] items, int selectedIndex, DialogInterface.OnClickListener listener) {
        isListSelectable = true;
        mListItems = items;
        mSelectedIndex = selectedIndex;
        mOnListItemClicked = listener;
        return this;
    }

    /**
     * mSelectedIndex is left as it was, but buildView ignores it because isListSelectable is now
     * false.
     */
    protected DialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        isListSelectable = false;
        mListItems = items;
        mOnListItemClicked = listener;
        return this;
    }

    public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
        return this;
    }

    /**
     * Cannot be overridden; each call creates a new BaseDialog that keeps a reference to this
     * builder, so later setter calls still change what buildView reads.
     */
    public final BaseDialog build() {
        BaseDialog dialog = new BaseDialog();
        dialog.setBuilder(this);
        return dialog;
    }

    /**
     * Shortcut for build().show(activity), including the UI-thread check and the
     * foreground-activity retry.
     */
    public void show(Activity activity) {
        BaseDialog dialog = this.build();
        dialog.show(activity);
    }

    protected Dialog buildView(BaseDialog dialog) {
        // Example: positive, negative and neutral texts all non-empty take the MaterialDialog
        // path; if the neutral text is null or empty, an AlertDialog with just the positive and
        // negative buttons is built.
        if (!TextUtils.isEmpty(mPositiveText) &&
                !TextUtils.isEmpty(mNegativeText) &&
                !TextUtils.isEmpty(mNeutralText)) {
            // If all three buttons are visible, show a stacked dialog layout
            return buildThreeButtonDialogView(dialog);
        } else {
            // The wrapper applies the app's dialog style to the AlertDialog; the three-button path
            // uses Theme.LIGHT instead.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(dialog.getActivity(), R.style.StandardKoboWhiteDialog));
            if (!TextUtils.isEmpty(mPositiveText)) {
                builder.setPositiveButton(mPositiveText, mPositiveClickListener);
            }
            if (!TextUtils.isEmpty(mNegativeText)) {
                builder.setNegativeButton(mNegativeText, mNegativeClickListener);
            }
            if (!TextUtils.isEmpty(mNeutralText)) {
                builder.setNeutralButton(mNeutralText, mNeutralClickListener);
            }
            if (!TextUtils.isEmpty(mMessage)) {
                builder.setMessage(mMessage);
            }
            if (mView != null) {
                builder.setView(mView);
            }
            if (!TextUtils.isEmpty(mTitle)) {
                builder.setTitle(mTitle);
            }
            // An empty array is treated the same as no list.
            if (mListItems != null && mListItems.length > 0) {
                if (isListSelectable) {
                    builder.setSingleChoiceItems(mListItems, mSelectedIndex, mOnListItemClicked);
                } else {
                    builder.setItems(mListItems, mOnListItemClicked);
                }
            }

            // The flag is set on the fragment as well, because DialogFragment applies its own
            // cancelable flag to the dialog it shows and would otherwise override the builder's
            // setting.
            builder.setCancelable(mCancelable);
            dialog.setCancelable(mCancelable);

            // Swallow Search key events while a dialog is shown
            builder.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> keyCode == KeyEvent.KEYCODE_SEARCH);

            // Outside taps follow the same cancelable flag, set on the created dialog rather than
            // the builder.
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(mCancelable);

            return alertDialog;
        }
    }

    /**
     * Uses only the title, message, three buttons and cancelable flag; the custom view, list items
     * and Search-key filter apply to the AlertDialog path alone. Each button callback invokes its
     * listener directly, so all three click listeners must be non-null when this path is taken.
     */
    private Dialog buildThreeButtonDialogView(BaseDialog baseDialog) {
        baseDialog.setCancelable(mCancelable);
        return new MaterialDialog.Builder(baseDialog.getActivity())
                .theme(Theme.LIGHT)
                .title(mTitle)
                .content(mMessage)
                .positiveText(mPositiveText)
                .onPositive((dialog, which) -> mPositiveClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE))
                .negativeText(mNegativeText)
                .onNegative((dialog, which) -> mNegativeClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE))
                .neutralText(mNeutralText)
                .onNeutral((dialog, which) -> mNeutralClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL))
                .cancelable(mCancelable)
                .stackingBehavior(StackingBehavior.ALWAYS)
                .build();
    }
}
