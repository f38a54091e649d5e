/*
 * Specializes the generic package download manager for font packages. It turns a package id into a
 * FontDownloadTask through FontDownloadInfo and supplies the font-specific dialog title and
 * package names. One lazily created instance is shared through getInstance.
 */
package com.mirivio.android.fontdownload;

import android.app.Activity;
import android.content.Context;

import com.mirivio.android.packagedownload.PackageDownloadManager;
import com.mirivio.android.packagedownload.PackageDownloadTask;
import com.mirivio.android.tw.R;

public class FontDownloadManager extends PackageDownloadManager {

    private static FontDownloadManager instance;

    public static synchronized FontDownloadManager getInstance()
    {
        if (instance == null) {
            instance = new FontDownloadManager();
        }
        return instance;
    }

    private FontDownloadManager()
    {
    }

    @Override
    protected PackageDownloadTask createDownloadTask(String packageId)
    {
        // An id with no matching font yields a null task instead of an exception.
        FontDownloadInfo info = FontDownloadInfo.getById(packageId);
        return info != null ? new FontDownloadTask(info) : null;
    }

    @Override
    protected void showNoInternetDialog(String packageId, Activity activity)
    {
        // Shows the shared no-internet message under the font error title, with yes and later
        // buttons.
        showPackageDownloadDialog(packageId, activity, R.string.font_download_error_title,
            R.string.package_download_no_internet_message, R.string.yes, R.string.later);
    }

    @Override
    protected CharSequence fillInPackageName(Context context, String packageId, int message)
    {
        // Inserts the font's localized name into the given message resource.
        return FontDownloadInfo.fillInName(context, packageId, message);
    }
}
