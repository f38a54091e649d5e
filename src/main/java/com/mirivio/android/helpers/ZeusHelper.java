package com.mirivio.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.mirivio.android.Application;

import java.util.Locale;

/**
 * Questions about the device's home screen (launcher).
 */
public class ZeusHelper {

    public static final ZeusHelper INSTANCE = new ZeusHelper();

    private static final String YOUI_LAUNCHER_PACKAGE_PART = "youilauncher";

    private ZeusHelper() {
    }

    /**
     * True when the current home screen is the You.i launcher, which can show spotlight views.
     */
    public boolean isYouilauncherCurrentHomePackage() {
        Context context = Application.getContext();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null && info.activityInfo.packageName != null
                && info.activityInfo.packageName.toLowerCase(Locale.US).contains(YOUI_LAUNCHER_PACKAGE_PART);
    }
}
