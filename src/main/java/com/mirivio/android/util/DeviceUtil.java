package com.mirivio.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.mirivio.android.Application;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.tw.R;

import java.io.File;
import java.util.Locale;

/**
 * Note about supporting different devices:
 *
 * Smallest screen width is the most important dimension to look at
 * as it remains constant regardless of the screen's orientation.
 *
 * Smallest Screen Width
 *   Sw###dp - uses values-sw## folder where ## is smallest screen width of device in dp.
 *   This value is constant based on a devices screen width and does not
 *   change due to a device's screen orientation.
 *
 * Density (DPI) (Dots Per Inch)
 *   ldpi - 120dp, for low-density screens
 *   mdpi - 160dp, for typical medium-density screens
 *   tvdpi - 213dp, for devices somewhere between mdpi and hdpi
 *   hdpi - 240dp, for devices considered to be high-density screens
 *   xhdpi - 320dp, for devices considered to be an extra high-density screen
 *   xxhdpi - 480dp, for devices considered to be an extra extra high-density screen
 *   xxxhdpi - 640dp, for devices considered to be an extra extra extra high-density screen
 */
public class DeviceUtil {

    /**
     * Only the exact bucket constants map to a named string. In-between densities such as 280 or
     * 400 dpi fall through to the undefined string.
     */
    public static String getDPIString(final Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        String dpiString;

        switch (displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                dpiString = context.getResources().getString(R.string.screen_layout_density_low);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                dpiString = context.getResources().getString(R.string.screen_layout_density_medium);
                break;
            case DisplayMetrics.DENSITY_TV:
                dpiString = context.getResources().getString(R.string.screen_layout_density_tv);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                dpiString = context.getResources().getString(R.string.screen_layout_density_high);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                dpiString = context.getResources().getString(R.string.screen_layout_density_xhigh);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                dpiString = context.getResources().getString(R.string.screen_layout_density_xxhigh);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                dpiString = context.getResources().getString(R.string.screen_layout_density_xxxhigh);
                break;
            default:
                dpiString = context.getResources().getString(R.string.screen_layout_density_undefined);
                break;
        }

        return dpiString;
    }

    /**
     * Get the screen layout size (normal, large, etc) of this context's screen as a string.
     */
    public static String getScreenLayoutSizeAsString(Context context) {
        Configuration config = context.getResources().getConfiguration();

        // screenLayout packs several fields (size, long, layout direction) into one int, so the
        // size bits must be masked out before comparing against the SIZE_ constants.
        int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        String sizeString;
        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                sizeString = context.getResources().getString(R.string.screen_layout_size_small);
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                sizeString = context.getResources().getString(R.string.screen_layout_size_normal);
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                sizeString = context.getResources().getString(R.string.screen_layout_size_large);
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                sizeString = context.getResources().getString(R.string.screen_layout_size_xlarge);
                break;
            default:
                sizeString = context.getResources().getString(R.string.screen_layout_size_undefined);
                break;
        }
        return sizeString;
    }

    /**
     * Returns true if the device is smaller than 350dp in width regardless of the devices orientation
     */
    public static boolean isSmallestWidthLessThan350dp(Context context) {
        // smallestScreenWidthDp does not change with rotation, so this answer stays the same
        // across orientation changes.
        return context.getResources().getConfiguration().smallestScreenWidthDp < 350;
    }

    /**
     * Returns true if the device's smallest screen width (constant regardless of screen orientation) in dp
     * is at least 600dp.
     */
    public static boolean isSmallestWidthAtLeast600dp(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isSmallestWidthAtLeast800dp(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 800;
    }

    public static int getScreenOrientation() {
        return Application.getContext().getResources().getConfiguration().orientation;
    }

    /**
     * Returns true for devices that are considered phones based off of smallest screen width.
     */
    public static boolean isPhoneDevice() {
        // Phone is defined as "not tablet", so every device is exactly one of the two. The 600dp
        // threshold lives only in isTabletDevice.
        return !isTabletDevice();
    }

    /**
     * Returns true for devices that are considered tablet devices based off of smallest screen width.
     */
    public static boolean isTabletDevice() {
        return isSmallestWidthAtLeast600dp(Application.getContext());
    }

    public static boolean isLandscape() {
        return DeviceUtil.getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait() {
        return DeviceUtil.getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT;
    }

    public static int getSystemStatusBarHeight(Context context) {
        int result = 0;
        // getIdentifier returns 0 when the platform defines no such dimension, and 0 px is then
        // reported.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * On API 17+ the real display size includes system decorations, while getMetrics reports only
     * the usable area. A shortfall on either axis is taken to mean an on-screen navigation bar.
     * For example, real 1080x1920 against usable 1080x1794 gives true. Earlier versions infer the
     * bar from the absence of both a hardware menu key and a back key.
     */
    private static boolean hasNavigationBar() {
        if (DeviceFactory.INSTANCE.isJellybeanMr1OrLater()) {
            WindowManager wm = (WindowManager) Application.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            d.getRealMetrics(realDisplayMetrics);

            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
        } else {
            boolean hasMenuKey = ViewConfiguration.get(Application.getContext()).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

            return !hasMenuKey && !hasBackKey;
        }
    }

    /**
     * Picks the platform dimension that matches where the bar sits. On a phone in landscape the
     * bar is on the side, so its width is used. A tablet in landscape keeps it at the bottom, with
     * its own landscape height. Returns 0 when there is no bar or the named dimension is missing.
     */
    private static int getSystemNavigationBarHeight() {
        Context context = Application.getContext();
        int result = 0;
        int resourceId;

        if (!hasNavigationBar()) {
            resourceId = 0;
        } else if (isLandscape() && isPhoneDevice()) {
            resourceId = context.getResources().getIdentifier("navigation_bar_width", "dimen", "android");
        } else if (isLandscape()) {
            resourceId = context.getResources().getIdentifier("navigation_bar_height_landscape", "dimen", "android");
        } else {
            resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        }

        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Must agree with the branch order in getSystemNavigationBarHeight: only a phone in landscape
     * has a vertical bar.
     */
    private static boolean isNavigationBarHorizontal() {

        boolean isMoveable = isPhoneDevice();
        return !isMoveable || !isLandscape();
    }

    /**
     * For a given orientation, at most one of this and getVerticalNavigationBarWidth is non-zero.
     */
    public static int getHorizontalNavigationBarHeight() {
        return isNavigationBarHorizontal() ? getSystemNavigationBarHeight() : 0;
    }

    public static int getVerticalNavigationBarWidth() {
        return isNavigationBarHorizontal() ? 0 : getSystemNavigationBarHeight();
    }

    /**
     * Only the HIDE_NAVIGATION flag is checked, so a window that hides just the status bar is not
     * reported as immersive. Before KitKat this always returns false.
     */
    public static boolean isImmersiveMode(Activity activity) {
        boolean isFullScreen = false;
        if (DeviceFactory.INSTANCE.isKitKatOrLater()) {
            int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();

            //noinspection TypeConversionFromIntegerToBoolean
            isFullScreen = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
        }
        return isFullScreen;
    }

    public static String getExternalFreeSpaceInMB() {
        File path = Environment.getExternalStorageDirectory();
        long bytesAvailable = path.getFreeSpace();
        // Integer division truncates. 1,572,863 free bytes reports "1", and anything under 1 MiB
        // reports "0".
        long megAvailable = bytesAvailable / (1024 * 1024);
        return String.valueOf(megAvailable);
    }

    public static boolean isDeviceLanguageJapanese() {
        Context app = Application.getContext();
        Resources res = app.getResources();
        Configuration conf = res.getConfiguration();
        // Only the language part of the locale is compared, so Japanese in any region matches.
        // TextUtils.equals also tolerates null.
        return TextUtils.equals(conf.locale.getLanguage(), Locale.JAPANESE.getLanguage());
    }

    public static int getAddPreviewStringId() {
        return R.string.save_preview;
    }

    public static int getAddFullBookStringId() {
        return R.string.save_book;
    }
}
