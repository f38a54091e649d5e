/*
 * Static helpers that pick the viewer activity for a piece of content, read resource values, apply
 * per-activity window settings, decide when the rating prompt appears and answer version-based
 * migration questions. setupUI is the entry point for window setup. It first applies the saved
 * orientation and then the saved brightness, each only when the activity's runtime class name is
 * in the matching static name set. The rate-dialog check depends on a process-wide flag that stays
 * false until setHasLaunchedReadingExperience runs. It also depends on a launch count and a dialog
 * status kept in settings.
 */
package com.mirivio.android.factories;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.mirivio.android.Application;
import com.mirivio.android.btb.BeyondBookActivity;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.content.VersionNumber;
import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.reading.OrientationType;
import com.mirivio.android.reading.comics.ComicsViewer;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.fixedlayout.FLEPubViewer;
import com.mirivio.android.reading.fixedlayout.media.SMILFLEPubViewer;
import com.mirivio.android.reading.zave.ZAveViewer;
import com.mirivio.android.screens.RateAppDialog;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.EPubUtil;

import java.util.HashSet;
import java.util.Set;

public class UIFactory {

    /**
     * Runtime class names of activities whose orientation follows the saved orientation setting;
     * matching is by exact name, so a subclass of a listed viewer is not matched.
     */
    private static final Set<String> LOCKABLE_SCREEN_ACTIVITIES_SET = new HashSet<>();
    /**
     * Class names of activities that get the saved brightness; it also holds ZAveViewer, which the
     * orientation set leaves out, so that viewer gets brightness but keeps its own orientation.
     */
    private static final Set<String> SCREEN_BRIGHTNESS_ACTIVITIES_SET = new HashSet<>();
    
    static {
        LOCKABLE_SCREEN_ACTIVITIES_SET.add(EPub3Viewer.class.getName());
        LOCKABLE_SCREEN_ACTIVITIES_SET.add(FLEPubViewer.class.getName());
        LOCKABLE_SCREEN_ACTIVITIES_SET.add(SMILFLEPubViewer.class.getName());
        LOCKABLE_SCREEN_ACTIVITIES_SET.add(ComicsViewer.class.getName());
        LOCKABLE_SCREEN_ACTIVITIES_SET.add(BeyondBookActivity.class.getName());

        SCREEN_BRIGHTNESS_ACTIVITIES_SET.add(FLEPubViewer.class.getName());
        SCREEN_BRIGHTNESS_ACTIVITIES_SET.add(SMILFLEPubViewer.class.getName());
        SCREEN_BRIGHTNESS_ACTIVITIES_SET.add(EPub3Viewer.class.getName());
        SCREEN_BRIGHTNESS_ACTIVITIES_SET.add(ZAveViewer.class.getName());
        SCREEN_BRIGHTNESS_ACTIVITIES_SET.add(ComicsViewer.class.getName());
        SCREEN_BRIGHTNESS_ACTIVITIES_SET.add(BeyondBookActivity.class.getName());
    }

    /**
     * Magazines always get ZAveViewer; every other content is cast to Volume, so non-magazine
     * content that is not a Volume throws ClassCastException here.
     */
    public static Class<? extends AbstractContentViewer> getViewerClass(Content content) {
        Class<? extends AbstractContentViewer> viewerClass;

        if (content.getType() == ContentType.Magazine) {
            viewerClass = ZAveViewer.class;
        }
        else {
            Volume v = (Volume) content;

            Volume.ImagesOnlyStatus isImagesOnly = v.isImagesOnly();
            // An UNKNOWN images-only status triggers updateEPubData on the volume before its
            // EPubInfo type is read below.
            if (isImagesOnly == Volume.ImagesOnlyStatus.UNKNOWN) {
                EPubUtil.getInstance().updateEPubData(v);
            }

            EPubInfo.Type type = v.getEPubInfo().getType();
            // The SMIL test must come before the plain FLEPUB test, or a fixed-layout book with
            // SMIL data would match the plain branch; FLEPUB with SMIL gives SMILFLEPubViewer,
            // FLEPUB without it gives FLEPubViewer.
            if(type == EPubInfo.Type.FLEPUB && v.getEPubInfo().hasSMILData()){
                viewerClass = SMILFLEPubViewer.class;
            }
            else if(type == EPubInfo.Type.FLEPUB){
                viewerClass = FLEPubViewer.class;
            }
            else if(type == EPubInfo.Type.COMICS){
                viewerClass = ComicsViewer.class;
            }
            else {
                // Any type other than FLEPUB and COMICS falls through to EPub3Viewer.
                viewerClass = EPub3Viewer.class;
            }
        }

        return viewerClass;
    }

    /**
     * Returns a string resource id, not text; a null id skips the side-load lookup and yields the
     * generic error message.
     */
    public static int getBookLoadingErrorMsgID(String volumeID) {
        if (volumeID != null) {
            if (EPubUtil.getInstance().isEpubSideloaded(volumeID)) {
                return R.string.book_content_error_side_loaded;
            }
        }
        return R.string.book_content_error;
    }

    public static int getDimensionValue(int id){
        // getDimension returns pixels as a float and the cast truncates, so 10.7px becomes 10.
        return (int)Application.getContext().getResources().getDimension(id);
    }
    
    public static int getColor(int id){
        return Application.getContext().getResources().getColor(id);
    }

    public static float getFloat(int id) {
        TypedValue typedValue = new TypedValue();
        // Passing true resolves resource references, so an entry that points to another resource
        // yields the final float.
        Application.getContext().getResources().getValue(id, typedValue, true);
        return typedValue.getFloat();
    }

    /**
     * Returns a color resource id, not a resolved color value.
     */
    public static int getBackgroundColorForHighlightScreen(boolean isNightModeOn) {
        if (isNightModeOn) {
            return R.color.text_selector_night_background_color;
        } else {
            return R.color.text_selector_day_background_color;
        }
    }

    /**
     * Orientation is applied before brightness; each step checks its own class-name set and does
     * nothing for unlisted activities.
     */
    public static void setupUI(Activity activity)
    {
        setOrientationType(activity);
        setScreenBrightness(activity);
    }

    private static void setOrientationType(Activity activity)
    {
        // An intent extra can opt the activity out of the orientation lock, leaving whatever
        // orientation it already requested.
        if(suppressScreenLockSettings(activity)){
            return;
        }

        final int orientationTypeValue = SettingsProvider.IntPrefs.SETTINGS_ORIENTATION_TYPE.get();
        if(LOCKABLE_SCREEN_ACTIVITIES_SET.contains(activity.getClass().getName())){
            // The saved integer is mapped through OrientationType to the platform orientation
            // constant that setRequestedOrientation expects.
            final int orientationTypeArg = OrientationType.valueOf(orientationTypeValue).getType();
            activity.setRequestedOrientation(orientationTypeArg);
        }
    }
    
    public static boolean suppressScreenLockSettings(Activity activity)
    {
        Intent intent = activity.getIntent();
        // Defaults to false when the extra is absent.
        return intent.getBooleanExtra("SUPRESS_SCREEN_LOCK_SETTING_KEY", false);
    }

    public static void setScreenBrightness(Activity activity){
        if(SCREEN_BRIGHTNESS_ACTIVITIES_SET.contains(activity.getClass().getName())){
            Window w = activity.getWindow();
            if (w != null) {
                WindowManager.LayoutParams lp = w.getAttributes();
                // The brightness from settings goes into the window's layout params, and
                // setAttributes is what makes the window pick up the change.
                lp.screenBrightness = SettingsHelper.getInstance().getBrightnessPercent();
                w.setAttributes(lp);
            }
        }
    }

    public static void dimWindow(Window window) {
        // Uses a dim amount of 0.5, halfway between no dimming (0) and fully dark (1).
        dimWindow(window, 0.5f);
    }

    public static void dimWindow(Window window, float dimAmount) {
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = dimAmount;
            // FLAG_DIM_BEHIND is passed as both the flag and the mask, so only that bit is turned
            // on and other window flags are left as they are.
            window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    public static boolean shouldShowRateAppButton() {
        // True only when the market app is installed, the app came from the market and
        // Application.IS_JAPAN_APP is false.
        return UIHelper.INSTANCE.isMarketInstalled() && UIHelper.INSTANCE.isAppFromMarket() && !Application.IS_JAPAN_APP;
    }    

    /**
     * Process-wide flag that starts false on each process start; in the code here only
     * setHasLaunchedReadingExperience changes it, so no rate dialog is offered before that call.
     */
    private static boolean hasLaunchedReadingExperience = false;
    public static boolean shouldShowRateAppDialog() {
        // Any of these gates, such as no live connection or no market app, vetoes the dialog
        // before settings are read.
        if (!hasLaunchedReadingExperience ||
                Application.isKoboAndNotZeusLauncher() || 
                !LiveContentRepository.getInstance().isConnected() ||
                !UIHelper.INSTANCE.isMarketInstalled()) {
            return false;
        }

        RateAppDialog.RatingDialogStatus ratingDialogStatus = RateAppDialog.RatingDialogStatus.fromInt(
            SettingsProvider.IntPrefs.SETTINGS_RATING_STATUS.get());
        int launchCountSinceShown = 
            SettingsProvider.IntPrefs.SETTINGS_APP_LAUNCH_COUNT_SINCE_RATING.get();
        
        // A dialog that was never shown needs a stored launch count above 4, so 5 shows it and 4
        // does not.
        if (ratingDialogStatus == RateAppDialog.RatingDialogStatus.NEVER_SHOWN) {
            return launchCountSinceShown > 4;
        } 
        // Deferred or repeat requests wait longer: the count must exceed 7, so 8 qualifies; any
        // other status falls through to false.
        if (ratingDialogStatus == RateAppDialog.RatingDialogStatus.ASK_ME_LATER ||
                ratingDialogStatus == RateAppDialog.RatingDialogStatus.RATE_AGAIN) {
            return launchCountSinceShown > 7;
        }

        return false;
    }
    
    public static void setHasLaunchedReadingExperience() {
        hasLaunchedReadingExperience = true;
    }
    
    /**
     * These checks compare the last known app version with a fixed version through
     * VersionNumber.compareTo; a negative result counts as before that version, so the step
     * applies.
     */
    public static boolean shouldRenameTabAndCoverImageTypesPriorTo4_0(VersionNumber lastKnownVersion) {
    	return lastKnownVersion.compareTo("4.0") < 0;
    }
   
    public static boolean shouldRenameTabAndCoverImageTypesPriorTo5_2(VersionNumber lastKnownVersion) {
        return lastKnownVersion.compareTo("5.2") < 0;
    }
    
    public static boolean shouldRenameTabImageTypesPriorTo6_1(VersionNumber lastKnownVersion) {
        return lastKnownVersion.compareTo("6.1") < 0;
    }

    public static boolean shouldRefreshImagesForAspectChange(VersionNumber lastKnownVersion) {
        return lastKnownVersion.compareTo("4.5") < 0;
    }

    public static boolean shouldMigrateImportedCoversForAspectChange(VersionNumber lastKnownVersion) {
        // Uses <= unlike the other checks, so a stored version equal to 4.5.8022 still migrates.
        return lastKnownVersion.compareTo("4.5.8022") <= 0;
    }
    
    /**
     * Always true; no condition is checked.
     */
    public static boolean shouldCheckForAutomaticSystemScreenBrightnessMode() {
        return true;
    }

    /**
     * Offsets are fractions of the view's own size: sliding in moves from one full height below
     * (1) up to its place (0), sliding out moves from 0 to 1, with no horizontal movement.
     */
    public static Animation createSlidingAnimation(boolean in) {
        float fromYDelta = in ? 1 : 0;
        float toYDelta = in ? 0 : 1;
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, fromYDelta,
            Animation.RELATIVE_TO_SELF, toYDelta);

        // Both directions take their duration from the same slide_out integer resource.
        anim.setDuration(Application.getContext().getResources()
            .getInteger(R.integer.slide_out_animation_duration));
        return anim;
    }

    public static boolean shouldShowBrightnessSettings() {
        return !Application.IS_BLACKBERRY;
    }
}
