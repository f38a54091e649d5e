/*
 * Singleton that answers device and build questions for the app. It provides font size tables per
 * font category and index lookups into them, Android API level checks, window sizes and
 * smallest-width classes, and candidate external storage folders. It also exposes feature switches
 * that are either fixed or read from Application flags. Most methods read Application.getContext()
 * or Build values at call time, while the font tables are built once when INSTANCE is created.
 */
package com.mirivio.android.factories;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.mirivio.android.Application;
import com.mirivio.android.content.Price;
import com.mirivio.android.content.VersionNumber;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.FontCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class DeviceFactory
{
    private static final String TAG = DeviceFactory.class.getSimpleName();

    /**
     * Fixed mount points probed by getExternalStorageDirectories; only those that exist are
     * returned.
     */
    private static final String[] SECONDARY_EXTERNAL_STORAGE_DIRS = new String[]{"/mnt/extsd/", "/mnt/external_sd/", "/mnt/sdcard2/", "/mnt/extSdCard/", "/mnt/extsdcard/", "/mnt/ext_card"};

    /**
     * Created during class initialization, so the font table fields are built at that moment and
     * need Application.getContext() to be available then.
     */
    public static final DeviceFactory INSTANCE = new DeviceFactory();

    private DeviceFactory()
    {
    }

    /**
     * Low-density screens take their sizes from the font_size_values resource; all others use the
     * fixed 15-entry table.
     */
    private int[] buildFontSizeArray()
    {
        final int[] fontSizes;

        if (isLDPI())
        {
            fontSizes = Application.getContext().getResources().getIntArray(R.array.font_size_values);
        }
        else
        {
            fontSizes = new int[]{7, 8, 9, 10, 12, 14, 16, 18, 19, 20, 21, 22, 23, 24, 25};
        }

        return fontSizes;
    }

    private int[] buildJapaneseFontSizeArray()
    {
        return new int[]{12, 14, 16, 17, 18, 19, 20, 21, 22, 24, 25,
                26, 28, 32, 36, 40, 44, 46, 48, 50, 52, 54, 56,
                58};
    }

    private int[] defaultFontSizes = buildFontSizeArray();

    private int[] japaneseFontSizes = buildJapaneseFontSizeArray();

    /**
     * Returns the stored array itself, so a caller that changes it changes the table for every
     * later caller.
     */
    public int[] getFontSizes(FontCategory fontCategory)
    {
        final int[] fontSizes;
        if (FontCategory.JAPANESE.equals(fontCategory))
        {
            fontSizes = japaneseFontSizes;
        }
        else
        {
            fontSizes = defaultFontSizes;
        }
        return fontSizes;
    }

    public String getPlatformType()
    {
        return "Mobile";
    }

    public String getPlatformID()
    {
        return Application.PLATFORM_ID;
    }

    public int getPlatformOSVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    public boolean isJellybeanMr1OrLater()
    {
        return isAPILevelOrLater(Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    public boolean isKitKatOrLater()
    {
        return isAPILevelOrLater(Build.VERSION_CODES.KITKAT);
    }

    public boolean isKitKat()
    {
        return getPlatformOSVersion() == Build.VERSION_CODES.KITKAT;
    }
    
    public boolean isLollipopOrLater()
    {
        return isAPILevelOrLater(Build.VERSION_CODES.LOLLIPOP);
    }

    public boolean isAPILevelOrLater(final int level)
    {
        return getPlatformOSVersion() >= level;
    }

    /**
     * Uses fixed indexes: index 6 of the Japanese table is 20, and index 5 of the fixed default
     * table is 14. On low-density screens the value depends on the resource array, which must have
     * at least six entries.
     */
    public int getNormalFontSize(FontCategory fontCategory)
    {
        return (FontCategory.JAPANESE.equals(fontCategory)) ? japaneseFontSizes[6] : defaultFontSizes[5];
    }

    public String getWebStorePlatformVersion()
    {
        return Application.IS_KOBO_DEVICE ? "2.0" : "1.5";
    }

    /**
     * Returns 1 on screens whose smallest width is at least 600 dp and 0 otherwise, using the
     * application context.
     */
    public int getDefaultLandscapeLayoutSelectionIndex()
    {
        return isSmallestWidth600dp(Application.getContext()) ? 1 : 0;
    }

    public boolean isLDPI()
    {
        return Application.getContext().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW;
    }

    public String getDeviceDPIMetaTag()
    {
        // Low-density screens get a viewport meta tag that targets the device's own density; other
        // screens get an empty string.
        return isLDPI() ? "<meta name=\"viewport\" content=\"target-densitydpi=device-dpi\" />" : "";
    }

    /**
     * The primary storage folder always comes first, followed by each secondary path that exists,
     * in array order.
     */
    public ArrayList<File> getExternalStorageDirectories()
    {
        ArrayList<File> externalStorageDirectories = new ArrayList<File>();
        externalStorageDirectories.add(Environment.getExternalStorageDirectory());

        for (String extraStorageDirectoryPath : SECONDARY_EXTERNAL_STORAGE_DIRS)
        {
            File extraStorageDirectory = new File(extraStorageDirectoryPath);
            if (extraStorageDirectory.exists())
            {
                externalStorageDirectories.add(extraStorageDirectory);
            }
        }

        return externalStorageDirectories;
    }

    /**
     * Returns the highest valid index, not a size: 14 for the 15-entry default table and 23 for
     * the Japanese one.
     */
    public int fontSizeMaxValue(FontCategory fontCategory)
    {
        int[] fontSizes = getFontSizes(fontCategory);
        return fontSizes.length - 1;
    }

    /**
     * @return index of the first entry in {@link #getFontSizes(FontCategory)} not smaller than the value passed,
     * or the middle index if there is none.
     */
    public int getFontSizeIndex(FontCategory fontCategory, int fontsize)
    {
        int[] fontSizes = getFontSizes(fontCategory);
        for (int i = 0; i < fontSizes.length; i++)
        {
            if(fontSizes[i] >= fontsize)
            {
                return i;
            }
        }
        // Reached when every size is smaller than the request. With the 15-entry table a request
        // of 30 returns 7, while a request of 15 returns 6 earlier because 16 is the first entry
        // not below it.
        return fontSizes.length / 2;
    }

    /**
     * @return the font size at the given font size index
     */
    public int getFontSizeFromIndex(FontCategory fontCategory, int index)
    {
        int[] fontSizes = getFontSizes(fontCategory);
        // index must lie between 0 and fontSizeMaxValue; any other value throws
        // ArrayIndexOutOfBoundsException.
        return fontSizes[index];
    }

    public boolean shouldHandleFailedDownloadsDueToICS(VersionNumber appVersion)
    {
        // True for app versions ordered before 4.0 by VersionNumber.compareTo.
        return appVersion.compareTo("4.0") < 0;
    }

    public boolean shouldPopulateTilesOnUpgrade(VersionNumber appVersion)
    {
        return appVersion.compareTo("5.0") < 0;
    }

    public int getWindowWidth()
    {
        return getWindowSize().x;
    }

    public int getWindowHeight()
    {
        return getWindowSize().y;
    }

    public Point getWindowSize()
    {
        // Display.getSize reports the area available to the app, which can leave out system
        // decorations; getRealWindowSize gives the full display.
        final WindowManager wm = (WindowManager) Application.getContext().getSystemService(Context.WINDOW_SERVICE);
        final Point outSize = new Point();
        wm.getDefaultDisplay().getSize(outSize);
        return outSize;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Point getRealWindowSize()
    {
        final Point outSize;
        // Below API 19 this falls back to getWindowSize, so there the result can be smaller than
        // the physical display.
        if (!isKitKatOrLater())
        {
            outSize = getWindowSize();
        }
        else
        {
            final WindowManager wm = (WindowManager) Application.getContext().getSystemService(Context.WINDOW_SERVICE);
            outSize = new Point();
            wm.getDefaultDisplay().getRealSize(outSize);
        }
        return outSize;
    }

    /**
     * These width checks read the configuration of the context passed in. A smallest width of 599
     * dp passes the 350 check but fails the 600 and 800 checks.
     */
    public boolean isSmallestWidth350dp(Context activityContext)
    {
        return activityContext.getResources().getConfiguration().smallestScreenWidthDp >= 350;
    }

    public boolean isSmallestWidth600dp(Context activityContext)
    {
        return activityContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isSmallestWidth800dp(Context activityContext)
    {
        return activityContext.getResources().getConfiguration().smallestScreenWidthDp >= 800;
    }

    public String getEncodedDeviceModel()
    {
        // Encodes the model name for use in a URI, so spaces and other reserved characters become
        // percent escapes.
        return Uri.encode(Build.MODEL);
    }

    public double getFrictionlessReadingStartPercentage()
    {
        return 0.9;
    }

    public boolean hasGoogleSignIn()
    {
        return false;
    }

    public boolean hasFacebookSignIn()
    {
        return Application.IS_GLOBAL_APP;
    }

    public boolean hasNativeCreateAccount()
    {
        return !(Application.IS_BOL_APP || Application.IS_ORBILE_APP);
    }

    public boolean isDeviceQ10()
    {
        // The Q10 has a square screen.
        return (Application.IS_BLACKBERRY && (getWindowWidth() == getWindowHeight()));
    }

    public boolean isTelephonyEnabled(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public boolean showFTEFreeList()
    {
        return isLocaleEnglish();
    }

    public boolean isLocaleEnglish()
    {
        // Compares only the language code, so English with any region counts.
        return Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage());
    }

    public boolean allowKoboLove()
    {
        return false;
    }

    public boolean allowKoboLovePrice(Price price)
    {
        // allowKoboLove always returns false, so this method and allowKoboLovePointsRedemption
        // always return false without consulting the user or the price.
        return allowKoboLove()
                && UserProvider.getInstance().isKoboLoveVIP()
                && price != null
                && price.isEligibleForLoveDiscount();
    }

    public boolean allowKoboLovePointsRedemption(Price price)
    {
        return allowKoboLove()
                && price != null
                && price.getLovePoints() > 0
                && !UserProvider.getInstance().isUserChild();
    }
    
    public boolean isRunningOnEmulator()
    {
        return false;
    }
}
