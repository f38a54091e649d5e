/*
 * Supplies the font-specific text, MIME type and notification id that the generic package download
 * progress listener needs, and restarts a font download on retry. All names are looked up in
 * FontDownloadInfo by package id, and a single lazily created instance is shared.
 */
package com.mirivio.android.fontdownload;

import com.mirivio.android.packagedownload.PackageDownloadProgressListener;
import com.mirivio.android.tw.R;

public class FontDownloadProgressListener extends PackageDownloadProgressListener {

    private static FontDownloadProgressListener instance;

    public static synchronized FontDownloadProgressListener getInstance()
    {
        if (instance == null) {
            instance = new FontDownloadProgressListener();
        }
        return instance;
    }

    @Override
    protected void onRetry(String packageId)
    {
        // Retries through the shared manager with a null activity.
        FontDownloadManager.getInstance().downloadPackage(packageId, null);
    }

    @Override
    protected String getMimeType()
    {
        return "text/font";
    }

    @Override
    protected String getDownloadTitle(String packageId)
    {
        // The context field comes from the base listener.
        return FontDownloadInfo.fillInName(context, packageId, R.string.font_download);
    }

    @Override
    protected String getCompleteTicker(String packageId)
    {
        return FontDownloadInfo.fillInName(context, packageId,
                R.string.font_download_complete_ticker);
    }

    @Override
    protected String getFailString(String packageId)
    {
        return FontDownloadInfo.fillInName(context, packageId, R.string.font_download_error_title);
    }

    @Override
    protected int getNotificationId(String packageId)
    {
        // Each font maps to its own id, so two fonts downloading at once get separate
        // notifications.
        return FontDownloadInfo.getById(packageId).getNotificationId();
    }
}
