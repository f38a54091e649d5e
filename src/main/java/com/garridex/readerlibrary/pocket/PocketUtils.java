package com.garridex.readerlibrary.pocket;

import android.content.Intent;
import android.net.Uri;

/**
 * Intents that open the Pocket read-it-later app.
 */
public class PocketUtils {
    private static final String POCKET_PACKAGE = "com.ideashower.readitlater.pro";

    private PocketUtils() {
    }

    /**
     * Offers the Pocket app in the store, for a user who has not got it yet.
     */
    public static Intent getPocketJITIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + POCKET_PACKAGE));
    }

    /**
     * Opens the saved Pocket item with the given id.
     */
    public static Intent getPocketReaderIntent(String guid) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://getpocket.com/read/" + Uri.encode(guid)));
    }
}
