/*
 * Shares an image and text supplied by the subclass to Facebook. loginAndShareToFacebook checks
 * connectivity, then a background task logs in if needed, requests the publish_actions permission
 * if it is missing, and finally shares through either the native share dialog or the Facebook API.
 * A single progress dialog fragment, looked up again by the tag PROGRESS_DIALOG_TAG, is shown
 * during the work and dismissed on each outcome. The cancel flag is set only when that dialog is
 * cancelled, is reset at the start of each attempt, and is checked before each continuation.
 */
package com.mirivio.android.social.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.FacebookDialog;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.tasks.BaseAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.dialog.BaseDialog;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.ProgressDialogFragment;
import com.mirivio.android.ui.UIHelper;

public abstract class FacebookShareDelegate {

    private KoboActivity mActivity;
    private ProgressDialogFragment mSharingDialog;
    /**
     * True once the user cancels the progress dialog. loginAndShareToFacebook resets it, so a
     * retry starts uncancelled.
     */
    private boolean mIsShareCancelled;
    /**
     * The permission callback registered last, kept so that a repeated request can unregister it
     * before adding a new one.
     */
    private Session.StatusCallback mPublishStatusCallback;

    public FacebookShareDelegate(KoboActivity activity) {
        mActivity = activity;
    }

    /**
     * Returns the callback that completes a facebook native share dialog operation.
     */
    public FacebookDialog.Callback getFacebookShareDialogCallback() {
        // Native-dialog results go straight to onDialogSharingComplete: an error reports false and
        // completion reports true.
        return new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                onDialogSharingComplete(false);
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                onDialogSharingComplete(true);
            }
        };
    }

    public void loginAndShareToFacebook() {
        // Reset first, so a cancel from an earlier attempt does not block this one, including a
        // retry started from the failure dialog.
        mIsShareCancelled = false;
        if (!LiveContentRepository.getInstance().isConnected()) {
            DialogFactory.getErrorDialog(mActivity,
                    mActivity.getResources().getString(R.string.offline_connecting_to_facebook),
                    null).show(mActivity);
        } else {
            new BaseAsyncTask<Void, Boolean, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    if (!mIsShareCancelled) {
                        Session facebookSession = Session.getActiveSession();
                        // When logged in, show the sharing message, then either request
                        // publish_actions, whose status callback continues with
                        // shareImageToFacebook, or share at once if the permission is already
                        // granted.
                        if (FacebookHelper.isLoggedIntoFacebook()) {
                            publishProgress(false);
                            if (!facebookSession.getPermissions().contains("publish_actions")) {
                                requestFacebookPublishPermission();
                            } else {
                                shareImageToFacebook();
                            }
                        } else {
                            // After login the whole flow runs again, so connectivity is rechecked
                            // and the logged-in branch is taken. A cancel during login stops it.
                            Runnable onLoginSuccess = () -> {
                                if (!mIsShareCancelled) {
                                    loginAndShareToFacebook();
                                }
                            };

                            // On a failed login, any progress dialog under the shared tag is
                            // dismissed and nothing is reported to the subclass.
                            Runnable onLoginFailure = () -> UIHelper.INSTANCE.dismissDialogFragment(mActivity, "PROGRESS_DIALOG_TAG");

                            FacebookHelper.login(mActivity, onLoginSuccess, onLoginFailure);
                        }
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(Boolean... isLoggingIn) {
                    if (!mIsShareCancelled && mActivity.isCurrentlyDisplayed()) {
                        String dialogTitle;
                        if (isLoggingIn[0]) {
                            dialogTitle = mActivity.getResources().getString(R.string.logging_in_to_facebook);
                        } else {
                            dialogTitle = mActivity.getResources().getString(R.string.sharing_on_facebook);
                        }
                        getSharingDialog().setMessage(dialogTitle);
                        // The fragment is reused across attempts. With no dialog, it is shown
                        // under the tag the dismiss calls use, and the isAdded check keeps it from
                        // being added twice. If it already has a dialog, that dialog is shown
                        // again.
                        if (getSharingDialog().getDialog() == null) {
                            if (!getSharingDialog().isAdded()) {
                                getSharingDialog().show(mActivity.getFragmentManager(), "PROGRESS_DIALOG_TAG");
                            }
                        } else {
                            getSharingDialog().getDialog().show();
                        }
                    }
                }
            }.submit();
        }
    }

    /**
     * Shares through the facebook share dialog, or through the Facebook API when the dialog is not used
     */
    private void shareImageToFacebook() {
        new AsyncResultTask<Boolean>() {
            boolean isUsingFacebookDialog;

            @Override
            protected Boolean createResult() {
                // A true result means the native dialog took over, so createResult returns null
                // and the outcome is left to the dialog callback. Otherwise the API share is
                // attempted and its Boolean becomes the result.
                isUsingFacebookDialog = FacebookOpenGraphHelper.launchFacebookPictureQuoteShareDialog(
                        mActivity,
                        mActivity.getUiLifecycleHelper(),
                        getImageToShare(),
                        getTextToShare());

                return isUsingFacebookDialog ? null :FacebookHelper.shareImageAndTextToFacebook(getImageToShare(), getTextToShare());
            }

            @Override
            protected void onPostExecute(Boolean shareSuccessful) {
                UIHelper.INSTANCE.dismissDialogFragment(mActivity, "PROGRESS_DIALOG_TAG");
                // The isUsingFacebookDialog test comes first, so the null returned on the dialog
                // path is never unboxed.
                if (!isUsingFacebookDialog) { //if facebook dialog sharing, then nothing to do here
                    // A failed API share shows the failure dialog unless the share was cancelled;
                    // in that case nothing more is reported, since onSharingCanceled already ran.
                    if (!shareSuccessful) {
                        if (!mIsShareCancelled) {
                            showShareFailedDialog();
                        }
                    } else {
                        onApiSharingComplete(true);
                    }
                }
            }
        }.submit();
    }

    /**
     * Returns true if request for new permissions was successful. False if
     * request for new permissions failed so the caller can handle the failure.
     *
     * @return boolean
     */
    private boolean requestFacebookPublishPermission() {
        Session facebookSession = Session.getActiveSession();
        boolean requestForNewPermissionsSuccessful = false;
        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
                mActivity, "publish_actions");

        // One-shot listener for the permission request: it unregisters itself on its first call,
        // whatever the state. An exception dismisses the progress dialog and shows the failure
        // dialog on the UI thread. OPENED_TOKEN_UPDATED continues with the share, and any other
        // state ends the flow without a report.
        Session.StatusCallback statusCallback = new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                //use one execution of this callback, then remove it
                session.removeCallback(this);
                if (exception != null) {
                    if (!mIsShareCancelled) {
                        mActivity.runOnUiThread(() -> {
                            UIHelper.INSTANCE.dismissDialogFragment(mActivity, "PROGRESS_DIALOG_TAG");
                            showShareFailedDialog();
                        });
                    }
                } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
                    if (!mIsShareCancelled) {
                        shareImageToFacebook();
                    }
                }
            }
        };

        // Removing the previous one first keeps this one-shot callback from being added twice.
        if (mPublishStatusCallback != null) {
            facebookSession.removeCallback(mPublishStatusCallback);
        }
        mPublishStatusCallback = statusCallback;
        facebookSession.addCallback(statusCallback);
        try {
            // If the request throws, the callback is unregistered so it cannot fire later, the
            // failure dialog is shown, and the method returns false.
            facebookSession.requestNewPublishPermissions(newPermissionsRequest);
            requestForNewPermissionsSuccessful = true;
        } catch (FacebookException fEx) {
            facebookSession.removeCallback(statusCallback);
            if (!mIsShareCancelled) {
                mActivity.runOnUiThread(() -> {
                    UIHelper.INSTANCE.dismissDialogFragment(mActivity, "PROGRESS_DIALOG_TAG");
                    showShareFailedDialog();
                });
            }
        }
        return requestForNewPermissionsSuccessful;
    }

    /**
     * If the activity is in the background, the failure goes straight to
     * onApiSharingComplete(false) with no dialog.
     */
    private void showShareFailedDialog() {
        if (!mActivity.isCurrentlyDisplayed()) { //if app has gone to the background while this operation is executed, just report that it failed.
            onApiSharingComplete(false);
        } else {
            // Try again restarts the whole flow and resets the cancel flag. Cancel and dismiss
            // only close the progress dialog, if it has one, without notifying the subclass.
            BaseDialog errDialog = DialogFactory.getTwoButtonDialog(
                    mActivity.getResources().getString(R.string.oops),
                    mActivity.getResources().getString(getErrorDialogMessage()),
                    mActivity.getResources().getString(R.string.try_again),
                    mActivity.getResources().getString(R.string.cancel),
                    () -> loginAndShareToFacebook(), //try again
                    () -> {
                        if (getSharingDialog().getDialog() != null) {
                            getSharingDialog().getDialog().dismiss();
                        }
                    },
                    (dialog) -> {
                        if (getSharingDialog().getDialog() != null) {
                            getSharingDialog().getDialog().dismiss();
                        }
                    }
            );

            // Not shown while the activity is finishing, in which case the failure goes
            // unreported.
            if (!mActivity.isFinishing()) {
                errDialog.show(mActivity);
            }
        }
    }

    /**
     * Created on first use and reused for every attempt, so the cancel listener and the tag-based
     * lookups refer to the same fragment.
     */
    private ProgressDialogFragment getSharingDialog() {
        if (mSharingDialog == null) {
            // A listener, not a subclass: the platform's FragmentManager shows only a public static
            // fragment class.
            mSharingDialog = new ProgressDialogFragment();
            // Cancelling marks the share cancelled, which each pending step checks, and tells the
            // subclass through onSharingCanceled.
            mSharingDialog.setOnCancelListener(dialog -> {
                mIsShareCancelled = true;
                Log.d(mActivity.getClass().getSimpleName(), "Facebook share cancelled");
                onSharingCanceled();
            });
            mSharingDialog.setCancelableOnTouchOutSide(false);
        }
        return mSharingDialog;
    }

    /**
     * Image to share on facebook
     */
    protected abstract Bitmap getImageToShare();

    /**
     * Text sent with the image; it is read for the native dialog and read again when the API path
     * is taken.
     */
    public abstract String getTextToShare();

    /**
     * Return resource id of error string
     */
    protected abstract int getErrorDialogMessage();

    /**
     * Callback when sharing via the Facebook share dialog completes
     *
     * @param shareSuccessful
     */
    protected abstract void onDialogSharingComplete(boolean shareSuccessful);

    /**
     * Callback when sharing via the Facebook API completes
     *
     * @param shareSuccessful
     */
    protected abstract void onApiSharingComplete(boolean shareSuccessful);

    /**
     * Callback if sharing is canceled
     */
    protected abstract void onSharingCanceled();
}
