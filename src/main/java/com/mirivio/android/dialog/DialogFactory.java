/*
 * Builds the app's dialogs as BaseDialog instances through the fluent DialogBuilder, one static
 * method per kind of prompt: confirmations, messages and errors, two- and three-button choices,
 * sign-in, downloads, deletion, sync and list pickers. Most button callbacks are wrapped in
 * DismissListener, which closes the dialog and then runs the caller's Runnable, or in
 * FinishActivityDismissListener, which also finishes the owning activity when asked. Most public
 * methods return a built dialog for the caller to show. The first getTwoButtonDialog overload and
 * getListDialog return the unbuilt builder so callers can add settings, and
 * showGoogleSignInGeneralErrorDialog shows its dialog itself. The class holds no fields, so calls
 * share no state and need no order.
 */
package com.mirivio.android.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Recommendation;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.helpers.DemoHelper;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.TasteProfileProvider;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.reading.common.BookmarkSyncer;
import com.mirivio.android.reading.fixedlayout.media.SMILFLEPubViewer;
import com.mirivio.android.reading.fixedlayout.media.SMILReadAlongHandler;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.social.buttons.SocialLoginButtonsHelper;
import com.mirivio.android.social.signin.SocialSignInActivity;
import com.mirivio.android.tasks.DeleteItemTask;
import com.mirivio.android.tasteprofile.FeedbackType;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.RxHelper;
import com.mirivio.android.util.StringUtil;

import rx.functions.Action1;

/**
 * Stateless holder of static factory methods; each call creates a fresh DialogBuilder, and the
 * nested listener classes carry the only per-dialog state.
 */
public class DialogFactory {

    /**
     * Returns the builder rather than a dialog so callers such as getDeleteHighlightDialog and
     * getMultipleAccountsDialog can apply more setters before build. The positive action runs
     * after the dismiss. The negative button calls cancel() rather than dismiss(), which fires the
     * cancel listener, so cancelRunnable runs both for the Cancel button and for a back press or
     * outside touch.
     */
    private static DialogBuilder getConfirmationDialogBuilder(String titleVal, CharSequence message,
            String onPositiveText, Runnable positiveRunnable, Runnable cancelRunnable) {

        return new DialogBuilder()
            .setTitleText(titleVal)
            .setMessage(message)
            .setPositiveText(onPositiveText)
            .setNegativeText(Application.getContext().getString(R.string.cancel))
            .setPositiveRunnable(new DismissListener(positiveRunnable))
            .setNegativeRunnable((dialog, which) -> dialog.cancel())
            .setCancelListener(dialog -> {
                // cancelRunnable is optional; the two shorter public overloads always pass null
                // here.
                if (cancelRunnable != null) {
                    cancelRunnable.run();
                }
            });
    }

    /**
     * Uses the localized OK label for the positive button and registers no cancel action.
     */
    public static BaseDialog getConfirmationDialog(String titleVal, CharSequence message,
                                                   Runnable onPositive) {
        return getConfirmationDialogBuilder(titleVal, message,
                Application.getContext().getString(R.string.ok), onPositive, null).build();

    }

    public static BaseDialog getConfirmationDialog(String titleVal, CharSequence message, String onPositiveText,
                                                   Runnable onPositive) {
        return getConfirmationDialogBuilder(titleVal, message, onPositiveText, onPositive, null).build();
    }

    /**
     * Only confirmation overload that forwards a cancel action; it runs for the Cancel button as
     * well as for any other cancel, because that button cancels the dialog.
     */
    public static BaseDialog getConfirmationDialog(String titleVal, CharSequence message, String onPositiveText,
                                                   Runnable onPositive, Runnable onCancel) {
        return getConfirmationDialogBuilder(titleVal, message, onPositiveText, onPositive, onCancel).build();
    }

    /**
     * Fixed error title, no click action and the activity is left open; the message dialog is not
     * cancelable, so the OK button is the only way out.
     */
    public static BaseDialog getErrorDialog(Activity activity, CharSequence message) {
        return getMessageDialog(activity, activity.getString(R.string.error_dialog_title), message, null, false);
    }

    public static BaseDialog getErrorDialog(Activity activity, CharSequence message, boolean finishActivity) {
        return getMessageDialog(activity, activity.getString(R.string.error_dialog_title), message, null,
                finishActivity);
    }

    /**
     * Same as the other error overloads, but runs onClick after the OK button dismisses the
     * dialog; the activity is never finished here.
     */
    public static BaseDialog getErrorDialog(Activity activity, CharSequence message, Runnable onClick) {
        return getMessageDialog(activity, activity.getString(R.string.error_dialog_title), message, onClick, false);
    }

    public static BaseDialog getMessageDialog(Activity activity, String title, CharSequence message) {
        return getMessageDialog(activity, title, message, null, false);
    }

    /**
     * Fills in the localized OK label as the single button text.
     */
    public static BaseDialog getMessageDialog(Activity activity, String title, CharSequence message, Runnable onClick, boolean finishActivity) {
        return getMessageDialog(activity, title, message, activity.getString(R.string.ok), onClick, finishActivity);
    }

    public static BaseDialog getMessageDialog(Activity activity, String title, CharSequence message,
                                              String button, Runnable onClick, boolean finishActivity) {
        return getMessageDialogBuilder(activity, title, message, button, onClick, finishActivity).build();
    }

    /**
     * Not cancelable, so a back press or outside touch does nothing and the single button is the
     * only exit. The button dismisses, runs onClick if it is non-null, then finishes the activity
     * when finishActivity is true. Kept as a builder so showGoogleSignInGeneralErrorDialog can
     * switch cancelable back on and add a dismiss listener.
     */
    private static DialogBuilder getMessageDialogBuilder(Activity activity, String title, CharSequence message,
                                                         String button, Runnable onClick, boolean finishActivity) {

        return new DialogBuilder()
                .setTitleText(title)
                .setMessage(message)
                .setPositiveText(button)
                .setCancelable(false)
                .setPositiveRunnable(new FinishActivityDismissListener(activity, finishActivity, onClick));
    }

    /**
     * The caller's view supplies all content; there is no title or negative button, so the cancel
     * listener fires only on a back press or outside touch.
     */
    public static BaseDialog getCustomOneButtonDialog(View view, String button,
                                                      Runnable confirm, DialogInterface.OnCancelListener cancel) {
        return new DialogBuilder()
                .setView(view)
                .setPositiveText(button)
                .setPositiveRunnable(new DismissListener(confirm))
                .setCancelListener(cancel)
                .setCancelable(true)
                .build();
    }

    /**
     * Returns the unbuilt builder so the caller can add a cancel listener, a view or other
     * settings. Both buttons dismiss before running their Runnable, and either Runnable may be
     * null.
     */
    public static DialogBuilder getTwoButtonDialog(String title, CharSequence message, String positiveButton, String negativeButton,
                                                   Runnable positive, Runnable negative, boolean cancelable) {

        return new DialogBuilder()
                .setTitleText(title)
                .setMessage(message)
                .setPositiveText(positiveButton)
                .setNegativeText(negativeButton)
                .setPositiveRunnable(new DismissListener(positive))
                .setNegativeRunnable(new DismissListener(negative))
                .setCancelable(cancelable);
    }

    /**
     * Built variant that is always cancelable. Its cancel listener runs only on a back press or
     * outside touch, because both buttons dismiss rather than cancel.
     */
    public static BaseDialog getTwoButtonDialog(String title, CharSequence message, String positiveButton, String negativeButton,
                                                   Runnable positive, Runnable negative, DialogInterface.OnCancelListener cancelListener) {

        return new DialogBuilder()
            .setTitleText(title)
            .setMessage(message)
            .setPositiveText(positiveButton)
            .setNegativeText(negativeButton)
            .setPositiveRunnable(new DismissListener(positive))
            .setNegativeRunnable(new DismissListener(negative))
            .setCancelListener(cancelListener)
            .setCancelable(true)
            .build();
    }

    /**
     * Each of the three buttons gets its own FinishActivityDismissListener with the same activity
     * and flag. With finishActivity set to true, the activity ends whichever button is pressed,
     * and also on cancel through the listener below. A cancel happens only when cancelable is
     * true.
     */
    public static BaseDialog getThreeButtonDialog(final Activity activity, String title, String message,
                                                  String negativeButton, String neutralButton, String positiveButton,
                                                  Runnable negativeRunnable, Runnable neutralRunnable,
                                                  Runnable positiveRunnable, boolean cancelable,
                                                  DialogInterface.OnCancelListener cancelListener, final boolean finishActivity) {
        return new DialogBuilder()
                .setTitleText(title)
                .setMessage(message)
                .setPositiveText(positiveButton)
                .setNegativeText(negativeButton)
                .setNeutralText(neutralButton)
                .setPositiveRunnable(new FinishActivityDismissListener(activity, finishActivity, positiveRunnable))
                .setNegativeRunnable(new FinishActivityDismissListener(activity, finishActivity, negativeRunnable))
                .setNeutralRunnable(new FinishActivityDismissListener(activity, finishActivity, neutralRunnable))
                .setCancelable(cancelable)
                .setCancelListener(dialog -> {
                    // The caller's listener is optional and runs before the activity is finished,
                    // so it can still use the activity.
                    if (cancelListener != null) {
                        cancelListener.onCancel(dialog);
                    }
                    // Mirrors the button wrappers so closing by back press follows the same finish
                    // rule as the buttons.
                    if (finishActivity) {
                        activity.finish();
                    }
                })
                .build();
    }

    /**
     * Error dialog with a stock message, for failures that carry no specific text.
     */
    public static BaseDialog getGenericErrorDialog(Activity activity, boolean finishActivity) {
        return getErrorDialog(activity, activity.getString(R.string.action_could_not_be_completed), finishActivity);
    }

    /**
     * Display sign in dialog to the users. The buttons launch account creation, the login page or
     * a social sign in.
     *
     * @param activity the activity
     * @param body     the body to display in the dialog
     * @param volumeId the volume id
     */
    public static BaseDialog getSignInDialog(final Activity activity, CharSequence body, final String volumeId,
                                             final int requestCode, final Handler handler, final Intent extras,
                                             final Runnable backAction) {
        return getSignInDialog(activity, null, body, volumeId, requestCode, handler, extras, backAction);
    }

    /**
     * The fragment parameter lets the result be delivered to a fragment's onActivityResult; the
     * public overload passes null, so the activity receives it. The page view is tracked each time
     * the dialog is built, not when it is shown.
     */
    private static BaseDialog getSignInDialog(final Activity activity, final Fragment fragment, CharSequence body, final String
            volumeId,
                                            final int requestCode, final Handler handler, final Intent extras, final Runnable backAction) {
        Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.FTE_JoinKobo);

        // One listener serves both buttons and tells them apart by which. BUTTON_POSITIVE (-1)
        // opens account creation, and any other value, such as BUTTON_NEGATIVE (-2), opens the
        // login page. Both intents carry volumeId.
        DialogInterface.OnClickListener buttonAction = (dialog, which) -> {
            Intent intent;
            if (which == DialogInterface.BUTTON_POSITIVE) {
                intent = NavigationHelper.INSTANCE.createLaunchCreateAccountIntent(activity, volumeId);
            } else {
                intent = NavigationHelper.INSTANCE.createLaunchLoginPageIntent(activity, volumeId);
            }

            // Copies the caller's extras onto the navigation intent so they travel with the
            // sign-in flow.
            if (extras != null) {
                intent.putExtras(extras);
            }

            // Starts the activity from the fragment when one is given, so requestCode comes back
            // to that fragment rather than to the activity.
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        };

        // The social button view is created before build so it can be attached to the dialog, and
        // its click listeners are wired after build, below.
        View view = UIHelper.INSTANCE.getSocialSignInButtonsForDialog(activity);
        BaseDialog dialog = new DialogBuilder()
                .setTitleText(activity.getString(R.string.join_kobo_title))
                .setMessage(body)
                .setPositiveText(DeviceFactory.INSTANCE.hasNativeCreateAccount() ? activity.getString(R.string
                        .join_kobo_create_account) : null)
                .setNegativeText(activity.getString(R.string.join_kobo_sign_in))
                .setCancelable(true)
                .setPositiveRunnable(buttonAction)
                .setNegativeRunnable(buttonAction)
                .setCancelListener(dialogInterface -> {
                    // Both cancel actions are optional. The handler receives the cancel_sign_in
                    // message id, and backAction runs after it.
                    if (handler != null) {
                        handler.sendEmptyMessage(R.id.cancel_sign_in);
                    }
                    if (backAction != null) {
                        backAction.run();
                    }
                })
                .setView(view)
                .setShouldAlignViewToMessage(true)
                .build();

        // Wired after build because each click listener must hold the built dialog to dismiss it.
        // The activity must be an instance of the subclass named in the cast, or the cast throws
        // ClassCastException.
        SocialLoginButtonsHelper.configureDialogButtons()
                .dialogView(view)
                .googleClickListener(getSocialOnClickListener((KoboActivity) activity, volumeId, requestCode, dialog,
                        SocialSignInActivity.SignInProvider.GOOGLE))
                .facebookClickListener(getSocialOnClickListener((KoboActivity) activity, volumeId, requestCode, dialog,
                        SocialSignInActivity.SignInProvider.FACEBOOK))
                .apply();
        return dialog;
    }

    /**
     * The same method serves both GOOGLE and FACEBOOK.
     * The login permission check starts before the dialog is dismissed.
     */
    private static View.OnClickListener getSocialOnClickListener(KoboActivity activity, String volumeId, int requestCode,
            BaseDialog dialog, SocialSignInActivity.SignInProvider provider) {
        // Starts the provider's permission check and login with the caller's request code, and
        // only then dismisses the sign-in dialog.
        return v -> {
            activity.initLoginPermissionsDelegate(volumeId).checkPermissionsAndLogin(provider, requestCode);
            dialog.dismiss();
        };
    }

    /**
     * The message resource is chosen from volumeId by UIFactory. The dialog is not cancelable, and
     * OK finishes the activity when finishActivity is true.
     */
    public static BaseDialog getBookLoadingError(Activity activity, String volumeId, boolean finishActivity) {
        String message = activity.getString(R.string.book_content_error_title);
        return getMessageDialog(activity, message, activity.getString(UIFactory.getBookLoadingErrorMsgID(volumeId)), null,
                finishActivity);
    }

    /**
     * Not cancelable, so only the two buttons close it. Yes reports true to the listener, if one
     * is present, then dismisses. No just cancels and never calls the listener.
     */
    public static BaseDialog getSyncToBookmarkDialog(final Activity activity, final BookmarkSyncer.UseRemoteBookmarkConfirmationListener listener) {
        return new DialogBuilder()
            .setTitleText(activity.getString(R.string.bookmark_sync_dialog_title))
            .setMessage(activity.getString(R.string.bookmark_sync_dialog_message))
            .setPositiveText(activity.getString(R.string.yes))
            .setNegativeText(activity.getString(R.string.no))
            .setPositiveRunnable((dialog, which) -> {
                if (listener != null) {
                    listener.confirm(true);
                }
                dialog.dismiss();
            })
            .setNegativeRunnable((dialog, which) -> dialog.cancel())
            .setCancelable(false)
            .build();
    }

    /**
     * The positive action queues the download, with the second argument true only for magazine
     * content, sets the return_to_im_reading result, and finishes the activity instead of
     * dismissing. The negative action only dismisses. The dialog is not cancelable.
     */
    public static BaseDialog getDownloadFreeContentDialog(final Activity activity, final Content content) {
        return new DialogBuilder()
            .setMessage(activity.getString(R.string.download_full_free_book))
            .setCancelable(false)
            .setPositiveText(activity.getString(R.string.download_free_ebook))
            .setNegativeText(activity.getString(R.string.no_thanks))
            .setPositiveRunnable((dialog, which) -> {
                DownloadManager.getInstance().queueDownload(content.getId(), content.getType() == ContentType.Magazine);
                activity.setResult(R.id.return_to_im_reading);
                activity.finish();
            })
            .setNegativeRunnable((dialog, which) -> dialog.dismiss())
            .build();
    }

    /**
     * The title and message switch between the sideloaded and regular resources on isSideloaded.
     */
    public static BaseDialog getDeleteConfirmationDialog(Activity activity, final DeleteItemTask deleteTask, boolean isSideloaded, final Runnable proceedAction, final Runnable cancelAction) {
        Resources res = activity.getResources();
        String title = res.getString(isSideloaded ? R.string.library_deletion_confirmation_title_sideloaded : R.string.library_deletion_confirmation_title);
        String message = res.getString(isSideloaded ? R.string.library_deletion_confirmation_sideloaded : R.string.library_deletion_confirmation);

        return new DialogBuilder()
            .setTitleText(title)
            .setMessage(message)
            .setPositiveText(activity.getString(R.string.remove_camelcase))
            .setNegativeText(activity.getString(R.string.cancel_camelcase))
            .setPositiveRunnable((dialog, which) -> {
                boolean success = true;
                AsyncTask.Status status = deleteTask.getStatus();
                // An AsyncTask can execute only once, so the task is started only while PENDING.
                // If it is RUNNING or FINISHED, success stays true and proceedAction still runs.
                if (status != AsyncTask.Status.RUNNING && status != AsyncTask.Status.FINISHED) {
                    success = deleteTask.executeIfConnected();
                }
                // Runs proceedAction only when it is non-null and the task either did not need
                // starting or executeIfConnected returned true.
                if (proceedAction != null && success) {
                    proceedAction.run();
                }
            })
            .setNegativeRunnable((dialog, which) -> {
                // cancelAction is optional; the dialog is dismissed after it runs.
                if (cancelAction != null) {
                    cancelAction.run();
                }
                dialog.dismiss();
            })
            .build();
    }


    /**
     * Reuses the confirmation builder for its cancel-style negative button and makes the dialog
     * cancelable.
     */
    public static BaseDialog getDeleteHighlightDialog(Activity activity, Runnable onConfirm) {
        return getConfirmationDialogBuilder(activity.getString(R.string.delete_highlight_confirmation_title),
                activity.getString(R.string.delete_highlight_confirmation_message),
                activity.getString(R.string.delete_upper),
                onConfirm,
                null)
            .setCancelable(true)
            .build();
    }

    /**
     * Demo builds swap in their own title and message, but the buttons and actions stay the same.
     */
    public static BaseDialog getRetryDialog(Activity activity, final Runnable tryAgainAction, final Runnable closeAction) {
        String title = activity.getString(R.string.no_connection_to_server_title);
        String message = activity.getString(R.string.no_connection_to_server_message);
        if (DemoHelper.isDemoVersion()) {
            title = activity.getString(R.string.demo_no_store_title);
            message = activity.getString(R.string.demo_no_store_message);
        }
        DialogBuilder builder = new DialogBuilder();
        // closeAction runs for the Close button and, through the cancel listener, for a back press
        // or outside touch. The listener calls it without a null check, so it must be non-null
        // whenever the dialog can be cancelled.
        builder.setTitleText(title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeText(activity.getString(R.string.close_upper))
                .setNegativeRunnable(new DismissListener(closeAction))
                .setCancelListener(dialog -> closeAction.run())
                .setPositiveText(activity.getString(R.string.try_again))
                .setPositiveRunnable(new DismissListener(tryAgainAction));
        return builder.build();
    }

    public static BaseDialog getConnectionErrorDialog(Activity activity) {
        return getConnectionErrorDialog(activity, null);
    }

    /**
     * Connection error with a Close button; the runnable, which may be null, runs after it, and
     * the activity stays open.
     */
    public static BaseDialog getConnectionErrorDialog(Activity activity, Runnable runnable) {
        return getConnectionErrorDialog(activity, runnable, false);
    }

    /**
     * Reuses the no-connection strings from the retry dialog, with a Close label, as a
     * single-button message dialog.
     */
    public static BaseDialog getConnectionErrorDialog(Activity activity, Runnable runnable, boolean finishActivity) {
        return getMessageDialog(activity, activity.getString(R.string.no_connection_to_server_title),
                activity.getString(R.string.no_connection_to_server_message), activity.getString(R.string.close_upper),
                runnable, finishActivity);
    }

    /**
     * The logout itself happens in UIHelper.doLogout after Continue; onPostExecuteRunner is passed
     * through for it to run.
     */
    public static BaseDialog getLogoutDialog(final Activity activity, final Runnable onPostExecuteRunner) {

        return getConfirmationDialog(activity.getString(R.string.page_settings_clear_data_title),
                activity.getString(R.string.page_settings_logout_confirm_message),
                activity.getString(R.string.continue_text_upper),
                () -> UIHelper.INSTANCE.doLogout(activity, onPostExecuteRunner));
    }

    /**
     * Starts from the generic message resource; the branch below picks another string and reads it
     * directly, while the default path passes the resource through StringUtil to insert the app
     * name.
     */
    public static BaseDialog getMultipleAccountsDialog(final Activity activity) {
        int messageStringResID = R.string.multiple_users_message;
        String messageString;
        if (Application.isFnac()) {
            messageStringResID = R.string.multiple_users_message_fnac;
            messageString = activity.getString(messageStringResID);
        } else {
            messageString = StringUtil.INSTANCE.getStringWithAppName(messageStringResID);
        }
        // Change account opens a second confirmation. Any cancel finishes the activity, including
        // the Cancel button, because that button calls cancel() and so fires this listener.
        return getConfirmationDialogBuilder(activity.getString(R.string.multiple_users_title), messageString,
                activity.getString(R.string.change_account),
                () -> getSwitchUserDialog(activity).show(activity), null)
                .setCancelListener(dialog -> activity.finish())
                .build();
    }

    /**
     * Second step of the account switch; confirming it launches the login activity.
     */
    private static BaseDialog getSwitchUserDialog(final Activity activity) {
        return getConfirmationDialog(activity.getString(R.string.switch_user_confirmation_title),
                activity.getString(R.string.switch_user_confirmation_message),
                activity.getString(R.string.change_account),
                () -> NavigationHelper.INSTANCE.launchLoginActivity(activity));
    }

    /**
     * Plain message dialog with a fixed SD-card title and the caller's message; no click action.
     */
    public static BaseDialog getSDCardWarningDialog(final Activity activity, final CharSequence message) {
        return getMessageDialog(activity, activity.getString(R.string.sd_card_missing_title), message, null, false);
    }

    /**
     * Confirmation with the OK label; onPositive runs after the dismiss, and nothing runs on
     * cancel.
     */
    public static BaseDialog getMarkAsClosedDialog(Context context, Runnable onPositive) {
        return getConfirmationDialog(context.getString(R.string.mark_as_finished_camel),
                context.getString(R.string.reading_tip_mark_desc_finished), onPositive);
    }

    /**
     * Not cancelable, so the user must choose. Each button dismisses before running its optional
     * Runnable.
     */
    public static BaseDialog getYesNoDialog(Activity activity, String title, CharSequence message,
                                            Runnable onYes, Runnable onNo) {
        return new DialogBuilder()
                .setTitleText(title)
                .setMessage(message)
                .setPositiveText(activity.getString(R.string.yes))
                .setNegativeText(activity.getString(R.string.no))
                .setPositiveRunnable(new DismissListener(onYes))
                .setNegativeRunnable(new DismissListener(onNo))
                .setCancelable(false)
                .build();
    }

    /**
     * Retry dismisses, then starts a library sync if possible and subscribes the caller's
     * listener. Errors go to RxHelper's error action, tagged with this class name. OK only
     * dismisses. The dismiss listener fires after either button.
     */
    public static BaseDialog getSyncErrorDialog(Activity activity, Action1<LibrarySyncEvent<?>> listener,
            DialogInterface.OnDismissListener onDismissListener) {
        return new DialogBuilder()
                .setTitleText(activity.getString(R.string.library_sync_failed_title))
                .setMessage(activity.getString(R.string.library_sync_failed_message))
                .setPositiveText(activity.getString(R.string.retry))
                .setNegativeText(activity.getString(R.string.ok))
                .setPositiveRunnable(new DismissListener(() -> LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible()
                        .subscribe(listener, RxHelper.errorAction(DialogFactory.class.getSimpleName(), "Error while doing library sync"))))
                .setNegativeRunnable(new DismissListener(null))
                .setOnDismissListener(onDismissListener)
                .build();
    }

    /**
     * Both buttons share the reader listener, which must tell them apart by the which argument.
     * Cancelling starts read-along playback at the viewer's start SMIL index.
     */
    public static BaseDialog getSMILPromptDialog(SMILFLEPubViewer epubViewer, DialogInterface.OnClickListener reader, SMILReadAlongHandler readAlongHandler) {
        DialogBuilder builder = new DialogBuilder();
        builder.setTitleText(epubViewer.getString(R.string.smil_play_audio));
        builder.setMessage(epubViewer.getString(R.string.smil_play_audio_prompt));
        builder.setPositiveText(epubViewer.getString(R.string.smil_read_to_me));
        builder.setNegativeText(epubViewer.getString(R.string.smil_let_me_read));
        builder.setPositiveRunnable(reader);
        builder.setNegativeRunnable(reader);
        builder.setCancelable(true);
        builder.setCancelListener(dialog -> readAlongHandler.startPlayingChapter(epubViewer.getStartSMILIndex()));
        return builder.build();
    }

    /**
     * Single-choice list with no cancel action.
     */
    public static BaseDialog getSingleChoiceListDialog(String title,
            CharSequence[] items,
            int initialSelection,
            DialogInterface.OnClickListener onSelect) {
        return getSingleChoiceListDialog(title, items, initialSelection, onSelect, null);
    }

    /**
     * onSelect gets the tapped index as which; onCancel may be null and fires on a back press or
     * outside touch.
     */
    public static BaseDialog getSingleChoiceListDialog(String title,
            CharSequence[] items,
            int initialSelection,
            DialogInterface.OnClickListener onSelect,
            DialogInterface.OnCancelListener onCancel) {

        return new DialogBuilder()
            .setTitleText(title)
            .setSingleChoiceItems(items, initialSelection, onSelect)
            .setCancelable(true)
            .setCancelListener(onCancel)
            .build();
    }

    /**
     * get a builder for a simple list dialog
     */
    public static DialogBuilder getListDialog(String title,
                                              CharSequence[] items,
                                              DialogInterface.OnClickListener onSelect) {
        // Returned unbuilt so callers, as getRemoveRecommendationsDialog does, can adjust it
        // before build.
        return new DialogBuilder()
            .setTitleText(title)
            .setItems(items, onSelect)
            .setCancelable(true);
    }

    public static BaseDialog getDownloadErrorDialog(Activity activity,
                                                    String titleStr,
                                                    CharSequence messageStr,
                                                    String okStr,
                                                    String retryStr,
                                                    Intent retryIntent,
                                                    boolean finishActivity) {
        // Stays null when there is no retry intent, so the retry button, if shown, gets no click
        // action.
        DialogInterface.OnClickListener action = null;
        if (retryIntent != null) {
            action = (dialog, which) -> {
                // The retry broadcast is sent through the activity, so it is skipped when activity
                // is null, and finishing depends on the flag.
                if (activity != null) {
                    activity.sendBroadcast(retryIntent);
                    if (finishActivity) {
                        activity.finish();
                    }
                }
            };
        }

        return getDownloadErrorDialog(activity, titleStr, messageStr, okStr, retryStr, action, finishActivity);
    }

    /**
     * Each button is added only when its label is non-empty; the OK label goes to the positive
     * slot and the retry label to the negative slot. OK and cancel both finish the activity when
     * finishActivity is true and activity is non-null.
     */
    public static BaseDialog getDownloadErrorDialog(Activity activity, String titleStr, CharSequence messageStr, String okStr, String retryStr, DialogInterface.OnClickListener action, boolean finishActivity) {
        DialogBuilder builder = new DialogBuilder();
        builder.setTitleText(titleStr);
        builder.setMessage(messageStr);
        if (!TextUtils.isEmpty(okStr)) {
            builder.setPositiveText(okStr);
            builder.setPositiveRunnable((dialog, which) -> {
                if (activity != null && finishActivity) {
                    activity.finish();
                }
            });
        }
        if (!TextUtils.isEmpty(retryStr)) {
            builder.setNegativeText(retryStr);
            if (action != null) {
                builder.setNegativeRunnable(action);
            }
        }
        builder.setCancelListener(dialog -> {
            if (activity != null && finishActivity) {
                activity.finish();
            }
        });
        return builder.build();
    }

    /**
     * @param activity       The activity to launch the dialog
     * @param recommendation The recommendation to provide feedback for.
     * @return The dialog created
     */
    public static BaseDialog getRemoveRecommendationsDialog(final Activity activity, final Recommendation recommendation) {
        // The chosen index is mapped onto feedback types, so the order of this string array must
        // match the branches below.
        final String[] items = activity.getResources().getStringArray(R.array.remove_recommendation_options);
        return DialogFactory.getListDialog(activity.getString(R.string.remove_recommendation_title),
                items,
                (dialog, which) -> {
                    // Index 0 is reported as ALREADY_READ and any other index as NOT_INTERESTED;
                    // for example, tapping index 1 sends NOT_INTERESTED.
                    if (which == 0) {
                        TasteProfileProvider.getInstance().removeRecommendationWithFeedback(recommendation, FeedbackType.ALREADY_READ);
                    } else {
                        TasteProfileProvider.getInstance().removeRecommendationWithFeedback(recommendation, FeedbackType.NOT_INTERESTED);
                    }
                })
                .build();
    }

    /**
     * Shows a general Google sign in error dialog that finishes the activity when dismissed.
     */
    public static void showGoogleSignInGeneralErrorDialog(Activity activity) {
        // Built with finishActivity set to true, so OK finishes the activity through
        // FinishActivityDismissListener. Making it cancelable and adding a dismiss listener means
        // a back press also ends the activity.
        DialogBuilder builder = DialogFactory.getMessageDialogBuilder(activity,
                activity.getString(R.string.oops_ellipsis),
                activity.getString(R.string.internal_error_error_message),
                activity.getString(R.string.ok),
                null,
                true)
                .setCancelable(true)
                .setOnDismissListener(dialog -> activity.finish());
        builder.show(activity);
    }

    /**
     * Extends DismissListener with an optional finish of the given activity after the click
     * action.
     */
    private static final class FinishActivityDismissListener extends DismissListener {

        private final Activity mActivity;
        private final boolean mFinishActivity;

        private FinishActivityDismissListener(Activity activity, boolean finishActivity, Runnable onClickAction) {
            super(onClickAction);

            mActivity = activity;
            mFinishActivity = finishActivity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Order matters here: the dialog is dismissed and the action is run first, and only
            // then is the activity finished.
            super.onClick(dialog, which);
            if (mFinishActivity && mActivity != null) {
                mActivity.finish();
            }
        }
    }

    /**
     * Button listener that always dismisses before running its optional action. A null action
     * makes a plain close button, as the OK button of getSyncErrorDialog uses.
     */
    private static class DismissListener implements DialogInterface.OnClickListener {

        private final Runnable mOnClick;

        private DismissListener(Runnable onClickAction) {
            mOnClick = onClickAction;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Dismissing first lets the action open another dialog, as getMultipleAccountsDialog
            // does, without this one staying on screen.
            dialog.dismiss();
            if (mOnClick != null) {
                mOnClick.run();
            }
        }
    }

}
