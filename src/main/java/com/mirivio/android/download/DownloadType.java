/*
 * Each constant holds the string resource id for its mobile-data download alert;
 * getUIMessageString resolves it through the application context on each call, while
 * getUIMessageResource returns the raw id.
 */
package com.mirivio.android.download;

import com.mirivio.android.Application;
import com.mirivio.android.tw.R;

/**
 *  An enum of the types of content that can be downloaded
 *
 */
public enum DownloadType {
    BOOK(R.string.library_3g_download_book_alert),
    BOOKS(R.string.library_3g_download_book_alert_plural),
    PREVIEW(R.string.library_3g_download_preview_alert),
    DICTIONARY(R.string.library_3g_download_dictionary_alert),
    MAGAZINE(R.string.library_3g_download_magazine_alert),
    IMAGE(R.string.library_3g_download_image_alert);

    private final int uiMessageResource;

    DownloadType(final int resID) {
        uiMessageResource = resID;
    }

    public String getUIMessageString() {
        return Application.getContext().getString(uiMessageResource);
    }

    public int getUIMessageResource() {
        return uiMessageResource;
    }
}
