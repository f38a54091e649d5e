/*
 * Collects UI helpers shared across screens behind one eagerly created singleton: toasts, progress
 * and alert dialogs, first-time hint dialogs anchored to points or views, view animations,
 * keyboard control, store links, logout, storage checks and shelf creation. Most toast and dialog
 * paths funnel into showMessageToast or showDialogOnUIThread, which move work onto the main thread
 * through the activity and skip showing when Application reports the UI thread inactive, logging
 * rather than throwing on failure. Some flows keep state in SettingsProvider preferences, such as
 * when the store-app prompt was last shown and whether the reading-menu help is still needed. The
 * animation helpers return an untyped handle that cancelAnimation takes back.
 */
package com.mirivio.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.garridex.readerlibrary.view.AnchoredView;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.Volume;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.dialog.DialogBuilder;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.download.DownloadType;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.helpers.TapestryPinHelper;
import com.mirivio.android.helpers.WebStoreHelper;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.providers.tags.TagCallback;
import com.mirivio.android.providers.tags.TagOperation;
import com.mirivio.android.providers.tags.TagResult;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.rakuten.RakutenDelegateProvider;
import com.mirivio.android.reading.EPubReadingDebugDialog;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.fixedlayout.AbstractFLEPubViewer;
import com.mirivio.android.reading.fixedlayout.FLEPubReadingDebugDialog;
import com.mirivio.android.screens.BlueFTEActivity;
import com.mirivio.android.screens.MainNavFragment;
import com.mirivio.android.screens.RateAppDialog;
import com.mirivio.android.social.buttons.FacebookLoginButton;
import com.mirivio.android.social.buttons.GoogleLoginButton;
import com.mirivio.android.social.buttons.SocialLoginButton;
import com.mirivio.android.social.facebook.FacebookHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.ConnectionUtil;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.FileUtil;
import com.mirivio.android.util.LangUtil;
import com.mirivio.android.util.ReportProblemHelper;
import com.mirivio.android.util.SessionManager;
import com.mirivio.android.util.StringUtil;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Holds no state besides the cached package name; callers reach it through INSTANCE, except
 * getAboutString and linkify, which are static and need no instance.
 */
public final class UIHelper {

    //region private fields

    private static final String MARKET_PACKAGE_NAME = Application.getContext().getPackageName();

    //endregion

    //region singleton init

    public static final UIHelper INSTANCE = new UIHelper();

    /**
     * Private so the eagerly built INSTANCE is the only object; every caller in this class also
     * goes through INSTANCE.
     */
    private UIHelper() {
    }

    //endregion

    //region public methods

    public void showGeneralErrorMessageToast() {
        // Resolves to the String overload with Toast.LENGTH_SHORT via showMessageToast(int).
        showMessageToast(R.string.action_could_not_be_completed);
    }

    public void showMessageToast(int textResourceId) {
        showMessageToast(Application.getContext().getString(textResourceId), Toast.LENGTH_SHORT);
    }

    public void showMessageToast(int textResourceId, int length) {
        showMessageToast(Application.getContext().getString(textResourceId), length);
    }

    /**
     * Builds the toast with the application context so no activity is needed, but the caller must
     * already be on a thread that can create a Toast; the OnUIThread variants exist for other
     * threads.
     */
    public void showMessageToast(CharSequence text, int length) {
        final Toast messageToast = Toast.makeText(Application.getContext(), text, length);
        // getDimension returns pixels as a float; the cast truncates, so 48.7px becomes an offset
        // of 48.
        int topMargin = (int) Application.getContext().getResources().getDimension(R.dimen.toast_y_offset);
        // Centres the toast, then the y offset pushes it below the exact centre by topMargin
        // pixels.
        messageToast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, topMargin);
        // Showing is wrapped so a toast shown while the app is going away is logged instead of
        // crashing the caller.
        try {
            if (Application.UIThreadStillActive()) {
                messageToast.show();
            }
        } catch (Exception e) {
            Log.e(UIHelper.class.getName(), "Showing a toast failed!", e);
        }
    }

    /**
     * Converts the resource id with the application context, then hands off to the private
     * CharSequence variant.
     */
    public void showMessageToastOnUIThread(Activity activity, int resourceID, final int duration) {
        showMessageToastOnUIThread(activity, Application.getContext().getString(resourceID), duration);
    }

    private void showMessageToastOnUIThread(Activity activity, final CharSequence text, final int duration) {
        // The active check runs on the UI thread after the post, so a toast queued just before the
        // UI shuts down is dropped; showMessageToast checks the same flag again.
        activity.runOnUiThread(() -> {
            if (Application.UIThreadStillActive()) {
                showMessageToast(text, duration);
            }
        });
    }

    /**
     * Returns the fragment without showing it; the caller must show it through a FragmentManager,
     * and only msgID reaches the dialog.
     */
    public DialogFragment createProgressFragmentDialog(Activity activity, final int msgID) {
        DialogFragment progressFragmentDialog = new ProgressFragmentDialog();
        Bundle args = new Bundle();
        // The key "msgID" must match the one read back in ProgressFragmentDialog.onCreateDialog,
        // since the arguments bundle is what survives fragment recreation.
        args.putInt("msgID", msgID);
        progressFragmentDialog.setArguments(args);
        // Makes the fragment non-cancelable, so back presses and outside taps leave it up until
        // code dismisses it.
        progressFragmentDialog.setCancelable(false);
        return progressFragmentDialog;
    }

    /** The fragment manager takes only public static fragment classes. */
    public static class ProgressFragmentDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Rebuilds a fresh spinner dialog from the saved arguments each time the system
            // creates the dialog, including after a configuration change.
            return INSTANCE.createProgressDialog(getActivity(), getArguments().getInt("msgID"));
        }
    }

    /**
     * Same spinner dialog as the fragment variant, but unmanaged and still cancelable unless the
     * caller changes that.
     */
    public ProgressDialog createPleaseWaitProgressDialog(Activity activity) {
        return createProgressDialog(activity, R.string.please_wait_text);
    }

    private ProgressDialog createProgressDialog(Activity activity, int msgID) {
        // Uses the holo light theme and spinner style; cancelability is left to callers, as
        // doLogout sets it itself.
        ProgressDialog progressDialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage(activity.getString(msgID));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return progressDialog;
    }

    /**
     * The dialog is created inside the posted runnable, so the builder can be filled on any thread
     * and only create runs on the UI thread.
     */
    public void createAndShowDialogOnUIThread(Activity activity, final AlertDialog.Builder dialogBuilder) {
        activity.runOnUiThread(() -> {
            try {
                AlertDialog dialog = dialogBuilder.create();
                // Called from the UI thread, so runOnUiThread inside showDialogOnUIThread runs at
                // once instead of posting a second time.
                showDialogOnUIThread(activity, dialog);
            } catch (Exception e) {
                Log.e(UIHelper.class.getName(), "Building a dialog failed!", e);
            }
        });
    }

    /**
     * Shows an already created dialog; exceptions such as a window token no longer valid are
     * logged rather than propagated.
     */
    public void showDialogOnUIThread(Activity activity, final Dialog dialog) {
        activity.runOnUiThread(() -> {
            try {
                if (Application.UIThreadStillActive()) {
                    dialog.show();
                }
            } catch (Exception e) {
                Log.e(UIHelper.class.getName(), "Showing a dialog failed!", e);
            }
        });
    }

    /**
     * Uses the activity's managed-dialog mechanism, so the activity must build the dialog for this
     * id in its onCreateDialog(int).
     */
    public void showDialogOnUIThread(final Activity activity, final int id) {
        activity.runOnUiThread(() -> {
            try {
                if (Application.UIThreadStillActive()) {
                    activity.showDialog(id);
                }
            } catch (Exception e) {
                Log.e(UIHelper.class.getName(), "Showing a dialog failed!", e);
            }
        });
    }

    /**
     * The menu must already hold the three share item ids; findItem returns null for a missing id
     * and the listener setup would then fail.
     */
    public void setupShareMenu(Menu menu, final Activity activity, final Content content, final Highlight highlight) {
        //get the menu items defined in the xml
        MenuItem itemPostToWall = menu.findItem(R.id.share_post_to_wall_menu);
        itemPostToWall.setOnMenuItemClickListener(item -> {
            FacebookHelper.postHighlightToWall(activity, content, highlight);
            return true;
        });

        // Unlike the wall post, the status update sends only the highlight text plus the content
        // id, not the whole highlight object.
        MenuItem itemSetStatus = menu.findItem(R.id.share_set_status_menu);
        itemSetStatus.setOnMenuItemClickListener(item -> {
            //for setting the status, we only share the Highlight text itself.
            FacebookHelper.postToStatus(activity, highlight.getHighlightText(), content.getId());
            return true;
        });

        MenuItem itemPinToTapestry = menu.findItem(R.id.pin_to_tapestry);
        // The pin item is hidden when pinning is disabled, but its click listener is still set so
        // it works as soon as the item is made visible.
        boolean showItemTapestry = TapestryPinHelper.INSTANCE.isPinToTapestryEnabled();
        itemPinToTapestry.setVisible(showItemTapestry);
        itemPinToTapestry.setOnMenuItemClickListener(item -> {
            TapestryPinHelper.INSTANCE.pinVolumeAnnotation(activity, content, highlight);
            return true;
        });
    }

    /**
     * Checks eligibility first, then shows a confirmation whose positive button opens the store
     * page of the other app.
     */
    public void checkAndShowRakutenAppDialog(final Activity activity) {
        if (shouldShowRakutenAppDialog()) {
            DialogFactory.getConfirmationDialog(activity.getString(R.string.rakuten_app_dialog_title),
                    activity.getString(R.string.rakuten_app_dialog_body),
                    activity.getString(R.string.rakuten_app_dialog_positive_button),
                    () -> activity.startActivity(getRakutenMarketDetailIntent())
            ).show(activity);

            // The timestamp is stored as soon as the dialog is shown, whatever the user picks,
            // which starts the 24-hour quiet period used by shouldShowRakutenAppDialog.
            SettingsProvider.LongPrefs.SETTINGS_LAST_RAKUTEN_APP_DIALOG_SHOWN_TIME.put(System.currentTimeMillis());
        }
    }

    /**
     * Returns true only in the global build, for users in Japan or with the debug option set, off
     * the dedicated device, and when the last showing is at least a day old.
     */
    private boolean shouldShowRakutenAppDialog() {
        if (Application.IS_GLOBAL_APP) {

            //make testing a little easier
            boolean debugOptionSet = DebugPrefs.getInstance().shouldShowRakutenAppDialog();

            String userCountry = UserProvider.getInstance().getUserGeo();
            // The debug preference stands in for the geo check, so testers see the dialog outside
            // Japan; a null country never equals "JP".
            boolean isUserInJapan = debugOptionSet || TextUtils.equals(userCountry, "JP");

            //if dialog hasn't been shown in 24 hrs
            boolean isDialogRecentlyDisplayed = false;
            long lastTimeDialogShown = SettingsProvider.LongPrefs.SETTINGS_LAST_RAKUTEN_APP_DIALOG_SHOWN_TIME.get();
            long twentyFourHrsInMillis = DateUtils.DAY_IN_MILLIS;
            // Example: shown at time T, now T plus 23 hours gives a difference under
            // DAY_IN_MILLIS, so it counts as recent; at T plus 25 hours it does not. A clock moved
            // backwards gives a negative difference, which also counts as recent.
            if (System.currentTimeMillis() - lastTimeDialogShown < twentyFourHrsInMillis) {
                isDialogRecentlyDisplayed = true;
            }

            boolean isRakutenDevice = Application.isKoboDevice();
            // All three conditions must hold; any single one being false suppresses the dialog.
            return !isRakutenDevice && isUserInJapan && !isDialogRecentlyDisplayed;
        }
        else {
            return false;
        }
    }

    /**
     * fadeIn true animates alpha 0 to 1, false animates 1 to 0; the same fadeIn value tells the
     * handler whether the view is appearing.
     */
    public AlphaAnimation createFadeAnimation(AppearingAnimationHandler fadingHandler, boolean fadeIn, int duration) {
        AlphaAnimation fadingInAnim;
        if (fadeIn) {
            fadingInAnim = new AlphaAnimation(0f, 1f);
        } else {
            fadingInAnim = new AlphaAnimation(1f, 0f);
        }
        setAnimationParams(duration, fadingInAnim, fadingHandler, fadeIn);
        return fadingInAnim;
    }

    /**
     * Duration is in milliseconds; the handler is attached only when it is non-null.
     */
    private void setAnimationParams(int duration, Animation anim, AppearingAnimationHandler handler, boolean isViewAppearing) {
        anim.setDuration(duration);
        setAppearingAnimationHandler(anim, handler, isViewAppearing);
    }

    /**
     * With a null handler no listener is set, so start and end callbacks go nowhere.
     */
    private void setAppearingAnimationHandler(Animation anim, final AppearingAnimationHandler handler, final boolean isViewAppearing) {
        if (handler != null) {
            anim.setAnimationListener(new BaseAnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Passes the direction chosen at creation so one handler can tell a fade-in
                    // end from a fade-out end.
                    handler.handleAppearingAnimationEnd(isViewAppearing);
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    handler.handleAppearingAnimationStart(isViewAppearing);
                }
            });
        }
    }

    public Intent getMarketDetailIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MARKET_PACKAGE_NAME));
    }

    private Intent getRakutenMarketDetailIntent() {
        // Points at a fixed package id instead of this app's own package.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.co.rakuten.kobo"));
    }

    public boolean isAppFromMarket() {
        return MARKET_PACKAGE_NAME.equals(Application.getContext().getPackageName());
    }

    public boolean isMarketInstalled() {
        final PackageManager pm = Application.getContext().getPackageManager();
        List<ResolveInfo> marketIntents = pm.queryIntentActivities(getMarketDetailIntent(), 0);
        return !marketIntents.isEmpty();
    }

    public void showRateMyAppDialog(final Activity activity, boolean shouldBypassLaunchCount) {
        // shouldBypassLaunchCount forces the dialog; otherwise UIFactory decides from its own
        // launch rules.
        if (shouldBypassLaunchCount || UIFactory.shouldShowRateAppDialog()) {
            // Posted to the UI thread because DialogFragment.show commits a fragment transaction
            // that must run there.
            activity.runOnUiThread(() -> {
                DialogFragment dialog = new RateAppDialog();
                dialog.show(activity.getFragmentManager(), "RateAppDialog");
            });
        }
    }

    /**
     * Uses the caller's anchor source directly, unlike getAnchorDialog, which builds its own
     * source from fixed points.
     */
    public AnchoredDialog getFTEForCommentsPulse(final Activity activity, AnchoredViewSource activityAnchoredViewSource) {
        return new AnchoredDialog(activity, R.style.NoTitleDialog, null,
                R.id.fte_comments_pulse_dialog,
                R.string.fte_message_comments_pulse_old_title,
                R.string.fte_message_comments_pulse_old_message,
                AnchoredView.POINTER_BOTTOM,
                2,
                activityAnchoredViewSource,
                R.dimen.fte_comments_pulse_width, false);
    }

    public AnchoredDialog getAnchorDialog(final Activity activity,
                                          Point anchorPointBottom,
                                          Point anchorPointTop,
                                          int textTitle,
                                          int textMessage,
                                          int dialogWidth)
    {

        // The window height decides whether the hint sits above or below its target.
        Point windowSize = DeviceFactory.INSTANCE.getWindowSize();
        int pointerAt = AnchoredView.POINTER_TOP;
        int pointerHorizontalPosition = 0;
        final int[] anchoredPoint;
        // anchor above the target when it sits in the lower half of the window
        if (anchorPointBottom.y > windowSize.y / 2) {
            pointerAt = AnchoredView.POINTER_BOTTOM;
            pointerHorizontalPosition = 0;
            // Example: window height 1920 and anchorPointBottom.y 1200, which is above 960, so the
            // pointer sits at the bottom and the dialog anchors to anchorPointTop, placing it
            // above the target.
            anchoredPoint = new int[] {anchorPointTop.x, anchorPointTop.y};
        } else {
            pointerAt = AnchoredView.POINTER_TOP;
            pointerHorizontalPosition = 1;
            // Otherwise, such as anchorPointBottom.y 400, the pointer is at the top and the dialog
            // hangs below the target's bottom point.
            anchoredPoint = new int[] {anchorPointBottom.x, anchorPointBottom.y};
        }

        return new AnchoredDialog(activity, R.style.NoTitleDialog, null,
                R.id.fte_comments_pulse_dialog,
                textTitle,
                textMessage,
                pointerAt,
                pointerHorizontalPosition,
                new AnchoredViewSource() {
                    @Override
                    public View getAnchorView(int anchoredDialogId) {
                        return null;
                    }

                    @Override
                    public int[] getAnchorPoint(int anchoredDialogId) {
                        return anchoredPoint;
                    }
                },
                dialogWidth, false);
    }

    /**
     * Builds the plain hint dialog from the reading-help string.
     */
    public Dialog getFTEReadingMenuHelp(final Activity activity) {
        // The flag is cleared when the dialog is built, not when it is shown, so a built but never
        // shown dialog still counts as seen.
        SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_READING_MENU_HELP.put(false);
        return getFTEDialog(activity, R.string.fte_message_reading_help_message);
    }

    public AnchoredDialog getFTESMILControlDialog(final Activity activity, AnchoredViewSource buttonSource) {
        int title = R.string.smil_fte_control_heading;
        int body = R.string.smil_fte_control_message;
        int width = R.dimen.fte_reading_menu_help_width;

        int pointerAt;
        int horizontalPointerPosition;
        // On screens at least 600dp in their smallest width the pointer goes on top; on smaller
        // ones it goes at the bottom with the other horizontal setting.
        if (DeviceFactory.INSTANCE.isSmallestWidth600dp(activity)) {
            pointerAt = AnchoredView.POINTER_TOP;
            horizontalPointerPosition = 0;
        } else {
            pointerAt = AnchoredView.POINTER_BOTTOM;
            horizontalPointerPosition = 1;
        }
        return new AnchoredDialog(activity, R.style.NoTitleDialog, null, R.id.fte_smil_control_dialog,
                title,
                body,
                pointerAt,
                horizontalPointerPosition,
                buttonSource,
                width, false);
    }

    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as a non-explicit request, and the view should have
        // focus for the request to take effect.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides using the view's window token; a view not attached to a window has no token, so
        // nothing is hidden.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showReadingDebugDialog(final AbstractContentViewer<? extends Content> viewer, final Content content) {
        // Both viewer branches cast content to Volume, so for these viewer types the caller must
        // pass a Volume.
        if (viewer instanceof EPub3Viewer) {
            UIHelper.INSTANCE.showDialogOnUIThread(viewer, new EPubReadingDebugDialog(viewer, (Volume) content));
        } else if (viewer instanceof AbstractFLEPubViewer) {
            UIHelper.INSTANCE.showDialogOnUIThread(viewer, new FLEPubReadingDebugDialog((AbstractFLEPubViewer) viewer, (Volume) content));
        } else {
            // Other viewer types only log an error and show nothing.
            Log.e(getClass().getName(), "Reading Debug Dialog not supported for this viewer type");
        }
        
    }

    /**
     * Called to logout a user from the app.
     * @param activity activity whose onPostExecuteRunner would be executed at the end.
     * @param onPostExecuteRunner runner to be executed after the signout operation is complete.
     */
    public void doLogout(final Activity activity, final Runnable onPostExecuteRunner) {
        // Built through createProgressDialog and made non-cancelable, so the user cannot dismiss
        // it while logout runs.
        final ProgressDialog progressDialog = UIHelper.INSTANCE.createProgressDialog(activity, R.string.page_settings_logout_progress_text);
        progressDialog.setCancelable(false);
        UIHelper.INSTANCE.showDialogOnUIThread(activity, progressDialog);

        StatelessAsyncTask logoutTask = new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                // Logout is recorded as starting from Settings, whatever screen called doLogout.
                SessionManager.getInstance().logout(AnalyticsConstants.SignOutOrigin.Settings);
            }

            @Override
            protected void onPostExecute() {
                try {
                    // Dismissal is guarded because the activity may have gone away while the task
                    // ran; the runner still runs after a failed dismiss.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.e(UIHelper.class.getSimpleName(), "Error dismissing \"Signing out...\" progress dialog", e);
                }
                // A null runner is allowed and simply skipped.
                if (onPostExecuteRunner != null) {
                    onPostExecuteRunner.run();
                }
            }
        };

        if (Application.IS_JAPAN_APP) {
            // In the Japan build the task goes to the reward delegate instead of being submitted
            // here, so when and whether it runs is up to that delegate.
            RakutenDelegateProvider.getRakutenRewardDelegate().doRewardLogout(activity, logoutTask);
        } else {
            logoutTask.submit();
        }
    }

    /**
     * Runs the runnable synchronously on the calling thread and returns true when storage is
     * available; otherwise shows an error and returns false without running it.
     */
    public boolean runIfStorageAvailable(final Runnable runnable, final Activity activity, CharSequence message, boolean finish) {
        if (FileUtil.INSTANCE.isStorageAvailable()) {
            runnable.run();
            return true;
        } else {
            // The finish flag is passed through to the message dialog factory, with no action
            // attached to the button.
            DialogFactory.getMessageDialog(activity, activity.getString(R.string.error_dialog_title), message, null, finish)
                    .show(activity);
            return false;
        }
    }

    /**
     * Runs the runnable and returns true only when external storage is available; both other
     * outcomes show a dialog and return false.
     */
    public boolean runIfExternalStorageAvailable(Runnable runnable, Activity activity) {
        if (FileUtil.INSTANCE.isExternalStorageAvailable()) {
            runnable.run();
            return true;
        } else if (FileUtil.INSTANCE.isExternalStorageMissing()) {
            DialogFactory.getMessageDialog(activity, activity.getString(R.string.sd_card_missing_title),
                    activity.getString(R.string.sd_card_message_for_importing_content))
                    .show(activity);
        } else {
            DialogFactory.getMessageDialog(activity, activity.getString(R.string.sd_card_missing_title),
                    activity.getString(R.string.usb_storage_message_for_importing_content))
                    .show(activity);
        }
        return false;
    }

    /**
     * A missing tag is a no-op, since findFragmentByTag returns null and nothing is dismissed.
     */
    public void dismissDialogFragment(Activity activity, String tag) {

        try {
            DialogFragment df = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            if (df != null) {
                df.dismiss();
            }
        } catch (IllegalStateException ignored) {
        }

    }

    /**
     * Creates an animation that shows a view flowing from one location to another.
     *
     * @param view The target view
     * @param fromX The starting X value
     * @param fromY The starting Y value
     * @param toX The ending X value
     * @param toY The ending Y value
     * @param endTask The task to run at the end of the animation.
     * @return The animator object
     */
    public Object dropIntoAnimation(View view, float fromX, float fromY, float toX, float toY, Runnable endTask) {
        // Passes final scale 0 with shrink true, so the view shrinks from full size to nothing
        // while moving, and no start task is given.
        return dropIntoAnimation(view, fromX, fromY, toX, toY, 0, 0, true, null, endTask);
    }

    /**
     * Creates an animation that shows a view flowing from one location to another while scaling.
     *
     * @param view The target view
     * @param fromX The starting X value
     * @param fromY The starting Y value
     * @param toX The ending X value
     * @param toY The ending Y value
     * @param finalScaleX The scale for X you wish to end up with.
     * @param finalScaleY The scale for Y you wish to end up with.
     * @param shrink The shrinkValue, if true, will shrink down to the bounds supplied.
     * @param startTask The task to run at the start of the animation.
     * @param endTask The task to run at the end of the animation.
     * @return The animator object
     */
    Object dropIntoAnimation(View view, float fromX, float fromY, float toX, float toY, float finalScaleX, float finalScaleY, boolean shrink, final Runnable startTask, final Runnable endTask) {
        // Jumps the view to the start translation before animating, so any earlier offset is
        // overwritten.
        view.setTranslationX(fromX);
        view.setTranslationY(fromY);
        // With shrink true the view starts at scale 1 and animates to the final scale; with shrink
        // false it starts at the final scale and grows back to 1.
        view.setScaleX(shrink ? 1f : finalScaleX);
        view.setScaleY(shrink ? 1f : finalScaleY);
        // Duration is fixed at 400 milliseconds for both overloads.
        ViewPropertyAnimator animator = view.animate()
                .scaleX(shrink ? finalScaleX : 1f)
                .scaleY(shrink ? finalScaleY : 1f)
                .translationX(toX)
                .translationY(toY)
                .setDuration(400);
        // The listener, and with it startTask, is attached only when endTask is given.
        if (endTask != null) {

            animator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (startTask != null) {
                        startTask.run();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // Routes cancel into the end handler so a cancelled animation still runs
                    // endTask.
                    onAnimationEnd(animation);
                }

                // Guards endTask because a cancelled Animator calls onAnimationCancel and then
                // onAnimationEnd, which would otherwise run it twice.
                private boolean ended;

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!ended) {
                        ended = true;
                        endTask.run();
                    }
                }
            });
        }
        return animator;
    }

    /**
     * A null viewer gives an empty string; any Japanese variant is reduced to "ja", and other
     * languages pass through unchanged.
     */
    public String getViewerLanguage(AbstractContentViewer<? extends Content> viewer) {
        String containerLang = "";
        if (viewer != null) {
            if (LangUtil.isJapanese(viewer.getContent().getLanguage())) {
                containerLang = "ja";
            } else {
                containerLang = viewer.getContent().getLanguage();
            }
        }
        return containerLang;
    }

    /**
     * Creates an animation that shows a view fading in/out and moving from one location to another.
     *
     * @param view The target view
     * @param fromX The starting X value
     * @param fromY The starting Y value
     * @param toX The ending X value
     * @param toY The ending Y value
     * @param show  If true, will show, if false, will hide
     * @param endTask The task to run at the end of the animation.
     * @param length The length of time in milleseconds to run animation
     * @return The animator object
     */
    public Object fadeMoveAnimation(View view, float fromX, float fromY, float toX, float toY, boolean show, final Runnable endTask, long length) {
        // Jumps to the start translation, then animates alpha to 1 when showing or 0 when hiding;
        // the starting alpha is left as it is.
        view.setTranslationX(fromX);
        view.setTranslationY(fromY);
        ViewPropertyAnimator animator = view.animate()
                .alpha(show ? 1f : 0f)
                .translationX(toX)
                .translationY(toY)
                .setDuration(length > 0 ? length : 400);
        // Unlike dropIntoAnimation there is no guard, so endTask runs on each end callback,
        // including the one that follows a cancel.
        if (endTask != null) {

            animator.setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    endTask.run();
                }
            });
        }
        return animator;
    }

    /**
     * Takes the handle returned by the animation helpers; anything that is not a
     * ViewPropertyAnimator, including null, is ignored.
     */
    void cancelAnimation(Object animator) {
        if (animator instanceof ViewPropertyAnimator) {
            ((ViewPropertyAnimator)animator).cancel();
        }
    }


    /**
     * Returns the dialog without showing it; the positive button leads to the system developer
     * options screen.
     */
    public Dialog getDisableHardwareAccelerationDialog(final Activity activity) {
        return new AlertDialog.Builder(activity).
                setTitle(R.string.disable_hardware_acceleration_dialog_title).
                setMessage(R.string.disable_hardware_acceleration_dialog_message).
                setPositiveButton(R.string.settings, (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    //switch to the developer options
                    try {
                        // The settings screen may not exist on every device; a failed start is
                        // logged and the dialog is already dismissed.
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                    } catch (Exception ex) {
                        Log.e(UIHelper.class.getSimpleName(), "Failed to open the development-related settings page");
                    }
                }).
                setNegativeButton(R.string.cancel, (dialogInterface, which) -> dialogInterface.dismiss()).
                create();
    }

    /**
     * On a 3G connection the user chooses, with a message picked by the download type; on any
     * other connection yesAction runs at once.
     */
    public void show3GDownloadDialogIfNeeded(Activity activity, Runnable yesAction, Runnable noAction, DownloadType type) {
        if (ConnectionUtil.INSTANCE.is3GConnected()) {
            int messageResource = type.getUIMessageResource();

            DialogFactory.getYesNoDialog(activity, activity.getString(R.string.library_sync_dialog_title),
                    activity.getString(messageResource), yesAction, noAction)
                    .show(activity);
        } else {
            // On the non-3G path noAction is never run, and a null yesAction is skipped.
            if (yesAction != null) {
                yesAction.run();
            }
        }
    }


    /**
     * Uses the default hint layout; that layout must contain a TextView with id main_body.
     */
    public Dialog getFTEDialog(Activity activity, int resID){
        return getFTEDialog(activity, R.layout.fte_dialog_layout, resID);
    }

    public Dialog getFTEDialog(final Activity activity, int layout, int resID){
        final Dialog fteDialog = new Dialog(activity, R.style.NoTitleDialog);
        // The hint closes when the user taps outside it.
        fteDialog.setCanceledOnTouchOutside(true);
        fteDialog.setContentView(layout);

        // Any custom layout passed here must also contain a TextView with id main_body, or the
        // setText call below fails.
        TextView textView = (TextView)fteDialog.findViewById(R.id.main_body);
        textView.setText(resID);
        return fteDialog;
    }


    /**
     * Cycles through three colours by index modulo 3: 4 gives 1 and dark_accent, 5 gives 2, 6
     * gives 0. A negative index such as -1 gives -1 in Java and falls to the last colour.
     */
    public int indexToColorResID(int index) {
        int modded = index % 3;
        return modded == 1 ? R.color.dark_accent : (modded == 2 ? R.color.btb_notes_sep_line_1 : R.color.btb_notes_sep_line_2);
    }

    /**
     * Only NEXT and PREVIOUS count as non-search; SEARCH and every other action id, including DONE
     * and GO, count as search.
     */
    public boolean isSearchActionID(int actionId) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_PREVIOUS:
                return false;
            case EditorInfo.IME_ACTION_SEARCH:
            default:
                return true;
        }
    }

    /**
     * Builds the about text from resources in a fixed order: version, optional build hash, legal
     * and licence lines, optional contact info, dictionary notices, build-specific library notices
     * and font info, then makes web addresses clickable.
     */
    public static CharSequence getAboutString(Activity context) {
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append(context.getString(R.string.page_settings_version_lbl, Application.APPLICATION_VERSION));
        // The hash is shown only in debug or Japan builds and only when the resource is not empty.
        if (Application.IS_DEBUG || Application.IS_JAPAN_APP) {
            String gitSha = context.getString(R.string.gitHash);
            if (!TextUtils.isEmpty(gitSha)) {
                messageBuilder.append(" (").append(context.getString(R.string.gitHash)).append(")");
            }
        }
        messageBuilder.append("\n").append(context.getString(R.string.legal_info));
        messageBuilder.append("\n").append(context.getString(R.string.access_license_url));

        //optional
        int stringId = R.string.contact_info;
        // A flavour flag swaps in an alternate contact string; an empty contact string leaves the
        // section out entirely.
        if (Application.isFnac()) {
            stringId = R.string.contact_info_fnac;
        }
        String contactInfo = context.getString(stringId);
        if (!TextUtils.isEmpty(contactInfo)) {
            messageBuilder.append("\n\n").append(contactInfo);
        }

        //dictionary info
        messageBuilder.append("\n\n\n").append(context.getString(R.string.dutch_dictionary_legalese));
        // Each notice is separated by two blank lines; the app name is filled into the third
        // dictionary notice.
        messageBuilder.append("\n\n\n").append(context.getString(R.string.mariam_webster_legalese));
        messageBuilder.append("\n\n\n").append(context.getString(R.string.turkish_dictionary_legalese, context.getString(R.string.app_name)));
        messageBuilder.append("\n\n\n").append(context.getString(R.string.about_dialog_french_dictionary_copyright));

        //Japan
        if (Application.IS_JAPAN_APP) {
            // These extra library notices appear only in the Japan build.
            messageBuilder.append("\n\n\n").append(context.getString(R.string.libsvm_copyright));
            messageBuilder.append("\n\n\n").append(context.getString(R.string.opencv_copyright));
        }

        messageBuilder.append("\n\n\n").append(context.getString(R.string.font_info));

        // The result is a SpannableString with link spans, so callers must keep it as a
        // CharSequence for the links to survive.
        return linkify(messageBuilder);
    }

    public static CharSequence linkify(CharSequence message) {
        final SpannableString linkedText = new SpannableString(message);

        // Matches an optional http or https scheme, one or more dot-terminated labels, one of the
        // listed top-level domains in lower or upper case, then an optional port of up to five
        // digits, path, query and fragment; labels match lowercase only.
        Pattern pattern = Pattern.compile("\\b((http(s?):\\/\\/)?([a-z0-9\\-]+\\.)+(com|ca|org|net|edu|nl|jp|COM|ORG|NET|MIL|EDU|NL|JP)(:[0-9]{1,5})?((\\/([a-z0-9_\\-\\.~]*)*)*((\\/)?\\?[a-z0-9+_\\-\\.%=&amp;]*)?)?(#[a-zA-Z0-9!$&'()*+.=-_~:@/?]*)?)");
        // With a null scheme the matched text itself becomes the link target, so an address
        // written without a scheme stays without one.
        Linkify.addLinks(linkedText, pattern, null);

        return linkedText;
    }

    public void styleCirclePageIndicator(Resources r, CirclePageIndicator pageIndicator) {
        // The circle radius is half the diameter dimension, so a 24px diameter gives 12f.
        pageIndicator.setRadius(r.getDimensionPixelSize(R.dimen.ftux_circle_diameter) / 2f);
        pageIndicator.setPageColor(r.getColor(R.color.eggshell));
        pageIndicator.setFillColor(r.getColor(R.color.secondary_accent_light));
        pageIndicator.setStrokeColor(r.getColor(R.color.grey_BB));
        pageIndicator.setStrokeWidth(r.getDimensionPixelSize(R.dimen.ftux_circle_stoke));
    }

    /**
     * A null image is ignored; the height cap is in pixels.
     */
    public void adjustImageHeight(ImageView image, int pixelDimen) {
        if (image != null) {
            image.setMaxHeight(pixelDimen);
            //this is so the image can expand the ImageSwitcher to the size of the Image when it is scaled down.  it will
            //keep the aspect ratio while filling its container.
            image.setAdjustViewBounds(true);
        }
    }

    public void showCreateCollectionDialog(final Activity activity, final String contentId, final Runnable onFinish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.create_collection_dialog, null);
        final EditText collectionTitle = (EditText) layout.findViewById(R.id.collection_title);
        // A one-element array acts as a mutable flag shared by the lambdas, which can only capture
        // effectively final locals.
        final boolean[] finished = new boolean[1];

        builder.setPositiveButton(R.string.save_camelcase, (dialogInterface, which) -> {

            // The new shelf is created holding just this content id.
            Collection<String> contents = new HashSet<>();
            contents.add(contentId);

            // Surrounding whitespace is trimmed before both the empty check and the duplicate
            // check, so "  " counts as empty.
            final String shelfTitle = collectionTitle.getText().toString().trim();

            if (TextUtils.isEmpty(shelfTitle)) {
                dialogInterface.dismiss();
                // The error dialog's action reopens a fresh collection dialog with the same
                // arguments, and that new dialog gets its own finished flag.
                DialogFactory.getMessageDialog(activity,
                        activity.getString(R.string.empty_name_error_title),
                        activity.getString(R.string.empty_name_error_message),
                        () -> showCreateCollectionDialog(activity, contentId, onFinish),
                        false)
                        .show(activity);
            } else {
                //now check to see if we have a duplicate name
                Collection<String> shelfTitles = new HashSet<>();
                // Names are compared exactly and case-sensitively, so "Wishlist" is rejected while
                // "wishlist" is accepted.
                shelfTitles.addAll(TagsProvider.getInstance().getCustomShelvesNames());
                shelfTitles.addAll(TagsProvider.getInstance().getDefaultTagsNames());
                shelfTitles.add(activity.getResources().getString(R.string.add_shelf));
                shelfTitles.add("Wishlist");

                if (shelfTitles.contains(shelfTitle)) {
                    dialogInterface.dismiss();
                    DialogFactory.getMessageDialog(activity,
                            activity.getString(R.string.duplicate_name_error_title),
                            activity.getString(R.string.duplicate_name_error_message),
                            () -> showCreateCollectionDialog(activity, contentId, onFinish),
                            false)
                            .show(activity);
                } else {


                    // Creation is asynchronous; the callbacks decide whether a toast appears or
                    // the shelf sync notice is sent.
                    TagsProvider.getInstance().newShelf(shelfTitle, contents,
                            new TagCallback<Pair<TagOperation, TagResult>, Pair<TagOperation, Exception>>() {
                        @Override
                        public void failure(Pair<TagOperation, Exception> error) {
                            UIHelper.INSTANCE.showGeneralErrorMessageToast();
                        }

                        @Override
                        public void success(Pair<TagOperation, TagResult> operationModifyActionResultPair) {
                            // Notifies listeners that shelves changed before closing the dialog,
                            // so screens can refresh.
                            BookDataContentChangedNotifier.notifyShelfSyncFinished(activity, null);

                            dialogInterface.dismiss();
                            runOnce(finished, onFinish);
                        }
                    });


                }

            }
        });

        // Cancelling also counts as finishing, so onFinish runs once here if nothing ran it first.
        builder.setNegativeButton(R.string.cancel_camelcase, (dialogInterface, which) -> {
            dialogInterface.dismiss();
            runOnce(finished, onFinish);
        });

        builder.setView(layout);

        // The dismiss listener must be set on the created dialog, since the builder's handlers
        // alone would miss dismissals by back press or outside tap.
        AlertDialog dialog = builder.create();
        // Runs onFinish on dismissal, including dismissals made by the error paths before the
        // dialog is reopened, unless the save or cancel handler has already run it.
        dialog.setOnDismissListener(dialogInterface -> {
            runOnce(finished, onFinish);
        });
        // Showing goes through the UI-thread helper, so the dialog is skipped if the UI is no
        // longer active.
        UIHelper.INSTANCE.showDialogOnUIThread(activity, dialog);

        //show the keyboard a bit later so the dialog is properly displayed
        collectionTitle.post(() -> UIHelper.INSTANCE.showKeyboard(collectionTitle));
        // Focus is requested right away, while the keyboard request waits for the posted runnable,
        // which runs after the dialog is laid out.
        collectionTitle.requestFocus();
    }

    /**
     * Sets the flag before running the task, so a task that reenters cannot run twice; a null task
     * leaves the flag unset.
     */
    private void runOnce(boolean[] done, Runnable task) {
        if (task != null && !done[0]) {
            done[0] = true;
            task.run();
        }
    }

    /**
     * Hides the viewer overlay and suppresses its immersive-mode exit response while the dialog is
     * open; both buttons lift the suppression.
     */
    public <T extends Content> void showReportProblemDialog(final AbstractContentViewer<T> viewer) {
        viewer.hideOverlay();
        viewer.setSuppressExitImmersiveModeResponse(true);

        String message = StringUtil.INSTANCE.getStringWithAppName(R.string.report_problem_message);
        // Html.fromHtml collapses plain newlines, so they are turned into br tags first to keep
        // the line breaks.
        message = message.replaceAll("\n", "<br/>");
        // The help link is adjusted for the user's culture by WebStoreHelper, while the visible
        // text stays the shorter display address.
        String helpURL = WebStoreHelper.INSTANCE.setCulture(viewer.getString(R.string.report_a_problem_help_uri));
        String helpVisibleURL = viewer.getString(R.string.report_a_problem_pretty_help_uri);

        View customView = View.inflate(viewer, R.layout.dialog_message, null);
        TextView textView = (TextView) customView.findViewById(com.aquafadas.utils.R.id.message);
        // LinkMovementMethod makes the anchor tag inside the message clickable instead of plain
        // styled text.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml(message +
                "<a href=\"" + helpURL + "\">" + helpVisibleURL + "</a>"));

        // Continue lifts the suppression and launches the report flow with a screenshot; cancel
        // only lifts the suppression.
        DialogBuilder builder = DialogFactory.getTwoButtonDialog(viewer.getString(R.string.report_problem), null,
                                                      viewer.getString(R.string.continue_text_upper),
                                                      viewer.getString(R.string.cancel),
                                                      () -> {
                                                          viewer.setSuppressExitImmersiveModeResponse(false);
                                                          ReportProblemHelper.takeScreenshotAndLaunch(viewer);
                                                      },
                                                      () -> viewer.setSuppressExitImmersiveModeResponse(false), true);
        builder.setView(customView);
        builder.show(viewer);
    }

    /**
     * Returns null when neither social sign-in is available, a single button when only one is, and
     * an inflated layout holding both otherwise.
     */
    public View getSocialSignInButtonsForDialog(final Activity activity) {
        View view = null;

        boolean hasGoogleSignIn = DeviceFactory.INSTANCE.hasGoogleSignIn();
        boolean hasFacebookSignIn = DeviceFactory.INSTANCE.hasFacebookSignIn();

        if (hasGoogleSignIn || hasFacebookSignIn) {
            if (hasGoogleSignIn && !hasFacebookSignIn) {
                GoogleLoginButton googleLoginButton = new GoogleLoginButton(activity);
                googleLoginButton.setSize(0);
                view = googleLoginButton;
            } else if (hasFacebookSignIn && !hasGoogleSignIn) {
                SocialLoginButton facebookLoginButton = new FacebookLoginButton(activity);
                facebookLoginButton.setSize(0);
                view = facebookLoginButton;
            } else {
                // The combined layout must contain both button ids, and both buttons are sized the
                // same depending on whether the device is a phone.
                view = activity.getLayoutInflater().inflate(R.layout.google_facebook_login_buttons, null, false);
                SocialLoginButton googleLoginButton = ButterKnife.findById(view, R.id.google_plus_sign_in);
                SocialLoginButton facebookLoginButton = ButterKnife.findById(view, R.id.facebook_sign_in);

                if (DeviceUtil.isPhoneDevice()) {
                    googleLoginButton.setSize(1);
                    facebookLoginButton.setSize(1);
                } else {
                    googleLoginButton.setSize(0);
                    facebookLoginButton.setSize(0);
                }
            }
        }

        return view;
    }

    /**
     * Posts to the main looper, so it can be called from any thread; the checks run when the post
     * executes, not when it was requested.
     */
    public void showBlueFTE(final MainNavFragment fragment, final BlueFTEActivity.BlueFteType type) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            Context context = fragment.getActivity();
            // Skips the launch when the fragment is no longer showing or has been detached, since
            // getActivity then returns null.
            if (fragment.isShowing() && context != null) {
                Intent intent = new Intent(context, BlueFTEActivity.class);
                // The type enum travels as a serializable extra under "fte_type_id", which the
                // started activity must read back with the same key.
                intent.putExtra("fte_type_id", type);
                fragment.startActivity(intent);
            }
        });
    }

    public enum Location {
        Center, Left, Top, Right, Bottom
    }
}
