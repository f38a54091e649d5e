/*
 * Static factories that build TwoButtonDialog instances with a text or custom body and one, two or
 * three buttons, each wired to a caller-supplied PostDialogRunner. Buttons, labels and body text
 * are bound inside an OnShowListener, because the views are inflated in the dialog's onCreate,
 * which runs when it is first shown. Before a runner runs, it is handed the dialog through
 * setDialog so it can dismiss or inspect it. OK and neutral clicks do not close the dialog
 * themselves. Cancel clicks call cancel(), which reaches the cancel runner through the
 * OnCancelListener.
 */
package com.garridex.readerlibrary.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garridex.readerlibrary.R;

public class DialogHelper {

    /**
     * This is a Runnable that also carries the dialog whose button fired it. getDialog returns
     * null until the first click. A runner shared by several dialogs holds whichever one fired
     * last.
     */
    public static abstract class PostDialogRunner implements Runnable {
        private Dialog mDialog;
        public Dialog getDialog() {
            return mDialog;
        }

        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }
    }

    /**
     * Either runner may be null. OK then does nothing, and cancelling just closes the dialog.
     */
    public static Dialog createTextBodyDialog(Context context, final PostDialogRunner ok, final PostDialogRunner cancel, String header, final String bodyText, final String btnOkText, final String btnCancelText) {
        // create the dialog
        final TwoButtonDialog dialog = new TwoButtonDialog(context, R.layout.arl__two_button_text_body);

        // onShow runs on every show, so showing the same dialog again rebinds its listeners and
        // texts.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TwoButtonDialog dialog = (TwoButtonDialog)dialogInterface;
                // make the connection between the dialog buttons and those in the layout
                Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // getButton returns the views TwoButtonDialog found by id in its footer during
                // onCreate. That lookup is why this wiring has to wait for onShow.
                Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                // setup the click listener
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ok != null) {
                            ok.setDialog(dialog);
                            ok.run();
                        }
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This uses cancel() rather than dismiss(), so the OnCancelListener below
                        // fires. Cancelling with the button then runs the same cancel runner as
                        // the back key.
                        dialog.cancel();
                    }
                });

                // set the text for the buttons
                okButton.setText(btnOkText);
                cancelButton.setText(btnCancelText);

                // set up the actual text for the dialog
                ViewGroup body = dialog.getBodyContainer();
                // The body layout must contain two_button_body_text, or findViewById returns null
                // and setText throws.
                TextView message = (TextView) body.findViewById(R.id.two_button_body_text);
                message.setText(bodyText);

                dialog.setHeaderTitle(header);
            }
        });

        // With cancelable set, the back key and, where the theme allows it, an outside touch also
        // go through onCancel.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (cancel != null) {
                    cancel.setDialog(dialog);
                    cancel.run();
                }
            }
        });

        return dialog;
    }

    /**
     * This single-button variant swaps in the one-button footer before the dialog is shown, so
     * setupBaseDialog inflates that footer instead of the two-button one. It sets no cancel
     * listener, so the dialog is still cancelable through the constructor default but runs no
     * runner on cancel.
     */
    public static Dialog createTextBodyOKDialog(Context context, final PostDialogRunner ok, String header, final String bodyText, final String btnOkText) {
        // create the dialog
        final TwoButtonDialog dialog = new TwoButtonDialog(context, R.layout.arl__two_button_text_body);
        // use the one button footer
        dialog.setFooterLayout(R.layout.arl__one_button_footer);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TwoButtonDialog dialog = (TwoButtonDialog)dialogInterface;
                // make the connection between the dialog buttons and those in the layout
                Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                // setup the click listener
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ok != null) {
                            ok.setDialog(dialog);
                            ok.run();
                        }
                    }
                });

                // set the text for the buttons
                okButton.setText(btnOkText);

                // This uses the same text-body layout as the two-button dialog, so the same
                // two_button_body_text id is required.
                ViewGroup body = dialog.getBodyContainer();
                TextView message = (TextView) body.findViewById(R.id.two_button_body_text);
                message.setText(bodyText);
                dialog.setHeaderTitle(header);
            }
        });

        return dialog;
    }

    /**
     * customViewId becomes the body layout. backgroundColor goes straight to setBackgroundColor,
     * so it must be a resolved color value, not a color resource id.
     */
    public static Dialog createCustomBodyDialog(Context context, final PostDialogRunner ok, String header, int customViewId, int backgroundColor, String okButtonText) {
        // create the dialog
        final TwoButtonDialog dialog = new TwoButtonDialog(context, customViewId);
        // use the one button footer
        dialog.setFooterLayout(R.layout.arl__one_button_footer);

        // The custom body gets no text binding. Its views are left for the caller's layout and
        // runner to handle.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TwoButtonDialog dialog = (TwoButtonDialog)dialogInterface;
                // make the connection between the dialog buttons and those in the layout
                Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                // setup the click listener
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ok != null) {
                            ok.setDialog(dialog);
                            ok.run();
                        }
                    }
                });

                // set the text for the buttons
                okButton.setText(okButtonText);

                dialog.setHeaderTitle(header);
                // The header, body and OK button are painted with the same color, while the footer
                // container keeps its own background.
                dialog.getHeaderContainer().setBackgroundColor(backgroundColor);
                dialog.getBodyContainer().setBackgroundColor(backgroundColor);
                okButton.setBackgroundColor(backgroundColor);
            }
        });

        return dialog;
    }

    /**
     * This follows the two-button flow, with a three-button footer added. The footer must provide
     * btn_done, btn_neutral and btn_cancel, which getButton maps to POSITIVE, NEUTRAL and
     * NEGATIVE.
     */
    public static Dialog createThreeButtonDialog(Context context, final PostDialogRunner ok, final PostDialogRunner neutral, final PostDialogRunner cancel,
                                                 String header, final String bodyText, final String btnOkText, final String btnNeutralText, final String btnCancelText) {
        // create the dialog
        final TwoButtonDialog dialog = new TwoButtonDialog(context, R.layout.arl__two_button_text_body);
        dialog.setFooterLayout(R.layout.arl__three_button_footer);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TwoButtonDialog dialog = (TwoButtonDialog)dialogInterface;

                final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setText(btnOkText);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ok != null) {
                            ok.setDialog(dialog);
                            ok.run();
                        }
                    }
                });

                // setup the click listener
                Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                neutralButton.setText(btnNeutralText);
                // Like OK, the neutral button only runs its runner and leaves the dialog open.
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    if (neutral != null) {
                        neutral.setDialog(dialog);
                        neutral.run();
                    }
                    }
                });

                // setup the click listener
                Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                cancelButton.setText(btnCancelText);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Cancelling here reaches the cancel runner through the OnCancelListener
                        // set below.
                        dialog.cancel();
                    }
                });

                // set up the actual text for the dialog
                ViewGroup body = dialog.getBodyContainer();
                TextView message = (TextView) body.findViewById(R.id.two_button_body_text);
                message.setText(bodyText);
                dialog.setHeaderTitle(header);
            }
        });

        dialog.setCancelable(true);
        // This is the same cancel path as createTextBodyDialog, covering both the cancel button
        // and the back key.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (cancel != null) {
                    cancel.setDialog(dialog);
                    cancel.run();
                }
            }
        });

        return dialog;
    }

}
