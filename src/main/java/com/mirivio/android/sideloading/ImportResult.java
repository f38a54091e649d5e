/*
 * Pairs each import outcome with string resource IDs for an error dialog's title and message.
 * SUCCESS carries zero for both, so it has no dialog text.
 */
package com.mirivio.android.sideloading;

import com.mirivio.android.tw.R;

public enum ImportResult {

    SUCCESS(0, 0),
    GENERAL_ERROR(R.string.error_dialog_title, R.string.side_loading_error_dialog_text),
    SD_FULL_ERROR(R.string.side_loading_sdcard_full_error_title, R.string.side_loading_sdcard_full_error_text);

    private int titleID;
    private int messageID;

    private ImportResult(int titleID, int messageID)
    {
        this.titleID = titleID;
        this.messageID = messageID;
    }

    public int getMessageID()
    {
        return this.messageID;
    }

    public int getTitleID()
    {
        return this.titleID;
    }
}
