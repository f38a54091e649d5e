/*
 * Shows a choice between removing content from this device and removing it from the library, then
 * starts the chosen removal. newInstance keeps the callbacks and the device option as plain fields
 * and puts only the content ids into the arguments. After the system recreates the fragment, the
 * option and the library flag come back from the saved state, but the callbacks are gone.
 * onCreateDialog makes the two radio buttons behave as one group and preselects the first visible
 * row; the positive button then runs removeFromDevice or opens a delete confirmation dialog.
 */
package com.mirivio.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.storagemgmt.StorageManagementHelper;
import com.mirivio.android.tasks.DeleteItemTask;
import com.mirivio.android.tw.R;

import java.util.ArrayList;

public class RemoveItemDialog extends DialogFragment {

    /**
     * The order of this array sets which option is preselected: the device option first, then the
     * library option.
     */
    private final RadioButton[] mButtons = new RadioButton[2];
    private Runnable mOnProceed;
    private Runnable mOnCancel;
    private RadioButton mSelectedButton;
    private RemoveFromDeviceOption mRemoveFromDeviceOption;
    private boolean mShowRemoveFromLibrary;

    /**
     * volumeIds is the only value kept in the arguments Bundle; the runnables, the option and the
     * flag are set on this instance only, so a recreated fragment has null callbacks.
     */
    public static RemoveItemDialog newInstance(ArrayList<String> volumeIds, Runnable onProceed, Runnable onCancel, RemoveFromDeviceOption removeFromDeviceOption,
                                               boolean showRemoveFromLibrary) {
        RemoveItemDialog result = new RemoveItemDialog();
        result.mOnProceed = onProceed;
        result.mOnCancel = onCancel;
        result.mRemoveFromDeviceOption = removeFromDeviceOption;
        result.mShowRemoveFromLibrary = showRemoveFromLibrary;
        Bundle args = new Bundle();
        args.putStringArrayList("ContentIDs", volumeIds);
        result.setArguments(args);
        return result;
    }

    private void removeFromDevice(final ArrayList<String> volumeIds) {
        // Cloud content is archived on a background task and analytics are tracked per id; every
        // other option deletes the files through DeleteItemTask instead.
        if(mRemoveFromDeviceOption == RemoveFromDeviceOption.showCloud) {
            // Do the removal on a different thread.
            final StatelessAsyncTask removeFromDevice = new StatelessAsyncTask() {

                @Override
                protected void doTask() {
                    for (String id : volumeIds) {
                        Analytics.trackContentArchive(id);
                        SaxLiveContentProvider.getInstance().archiveContent(id);
                    }
                }
            };
            removeFromDevice.submit();
            // The toast and the success notification below both run right after the work is
            // submitted, not when it finishes.
            UIHelper.INSTANCE.showMessageToast(R.string.removed_from_device);
        } else { // delete file
            DeleteItemTask deleteTask = new DeleteItemTask(getActivity(), volumeIds, null, null);
            deleteTask.submit();
        }
        StorageManagementHelper.INSTANCE.onRemoveDialogSuccess();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The option is stored by ordinal and read back by index in onCreateDialog, so reordering
        // the enum constants changes what a restored dialog shows.
        outState.putInt("REMOVE_FROM_DEVICE_OPTION", mRemoveFromDeviceOption.ordinal());
        outState.putBoolean("SHOW_REMOVE_FROM_LIBRARY", mShowRemoveFromLibrary);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder;

        Bundle args = getArguments();
        final ArrayList<String> volumeIds = args.getStringArrayList("ContentIDs");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View layout = inflater.inflate(R.layout.remove_item_dialog, null, false);

        // The listener checks the clicked button and unchecks every other button in mButtons, then
        // records it as the selection the positive button reads.
        View.OnClickListener onclick = view -> {
            // set all other buttons to unselected
            for (RadioButton button : mButtons) {
                button.setChecked(view == button);
            }
            mSelectedButton = (RadioButton) view;
        };

        RadioButton removeFromDevice = (RadioButton) layout.findViewById(R.id.remove_from_device);
        mButtons[0] = removeFromDevice;
        RadioButton removeFromLibrary = (RadioButton) layout.findViewById(R.id.remove_from_library);
        mButtons[1] = removeFromLibrary;
        removeFromDevice.setOnClickListener(onclick);
        removeFromLibrary.setOnClickListener(onclick);

        if (savedInstanceState != null) {
            // The option is only read back when recreation has cleared it; a fresh instance keeps
            // the value from newInstance. The library flag is always taken from the saved state
            // when one exists.
            if (mRemoveFromDeviceOption == null) {
                mRemoveFromDeviceOption = RemoveFromDeviceOption.values()[savedInstanceState.getInt("REMOVE_FROM_DEVICE_OPTION")];
            }
            mShowRemoveFromLibrary = savedInstanceState.getBoolean("SHOW_REMOVE_FROM_LIBRARY");
        }

        // Tapping anywhere on the row clicks its radio button, which runs the shared listener. The
        // none option has no subtitle, so its row and divider are hidden.
        if(mRemoveFromDeviceOption != RemoveFromDeviceOption.none) {
            TextView deviceOptionSubtitleText = (TextView) layout.findViewById(R.id.remove_from_device_subtitle_text);
            deviceOptionSubtitleText.setText(mRemoveFromDeviceOption.mStringResource);
            layout.findViewById(R.id.remove_from_device_container).setOnClickListener(view -> removeFromDevice.performClick());
        } else {
            layout.findViewById(R.id.remove_from_device_container).setVisibility(View.GONE);
            layout.findViewById(R.id.remove_from_device_container_divider).setVisibility(View.GONE);
        }

        if(mShowRemoveFromLibrary) {
            layout.findViewById(R.id.remove_from_library_container).setOnClickListener(view -> removeFromLibrary.performClick());
        } else {
            layout.findViewById(R.id.remove_from_library_container).setVisibility(View.GONE);
        }

        // choose the first visible option
        for (int i = 0; i < mButtons.length; i++) {
            // Each radio button's parent is treated as its row. Clicking a visible row goes
            // through that row's listener to the button, so hidden rows are skipped, and when both
            // rows show, the device row is chosen.
            View container = (View) mButtons[i].getParent();
            if (container.getVisibility() == View.VISIBLE) {
                container.performClick();
                break;
            }
        }

        // This is a one-element array so the lambda can set it. When the library path hands
        // mOnProceed to the confirmation dialog, the flag stops mOnProceed from also running here.
        final boolean[] confirmationDialogShown = {false};

        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), R.style.StandardKoboWhiteDialog);
        alertDialogBuilder = new AlertDialog.Builder(context)
            .setTitle(R.string.remove_item_dialog_title)
            .setPositiveButton(R.string.remove_camelcase, (dialog, which) -> {
                // If no row is visible, nothing is selected and pressing the button starts no
                // removal.
                if (mSelectedButton != null) {
                    if (mSelectedButton.getId() == R.id.remove_from_device) {
                        removeFromDevice(volumeIds);
                    } else if (mSelectedButton.getId() == R.id.remove_from_library) {
                        confirmationDialogShown[0] = true;
                        // Removing from the library asks for a second confirmation. The delete
                        // task notifies StorageManagementHelper only through its own callback.
                        DialogFactory.getDeleteConfirmationDialog(getActivity(),
                                new DeleteItemTask(getActivity(), volumeIds, () -> {
                                    StorageManagementHelper.INSTANCE.onRemoveDialogSuccess();
                                }, null)
                            , false
                            , mOnProceed
                            , mOnCancel)
                            .show(getActivity());
                    }
                    dismiss();
                    if (mOnProceed != null && !confirmationDialogShown[0]) {
                        mOnProceed.run();
                    }
                }
            })
            .setView(layout)
            .setNegativeButton(R.string.cancel_camelcase, (dialog, which) -> {
                dismiss();
                if (mOnCancel != null) {
                    mOnCancel.run();
                }
            });

        return alertDialogBuilder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Pressing back or tapping outside the dialog reports cancellation in the same way as the
        // negative button.
        if (mOnCancel != null) {
            mOnCancel.run();
        }
    }

    public enum RemoveFromDeviceOption {
        /**
         * The 0 resource of none is never shown, because that option hides the row that holds the
         * subtitle.
         */
        none(0), showCloud(R.string.remove_item_dialog_this_device_subtitle), showSideloaded(R.string.remove_item_dialog_this_device_subtitle_sideloaded);

        int mStringResource;
        RemoveFromDeviceOption(int stringResource) {
            mStringResource = stringResource;
        }
    }
}
