package com.mirivio.android.koboflow;

import android.content.Context;

import java.util.List;

/**
 * Gives the rows (title, intent, intent type) of a Flow tile's context menu.
 */
public interface ContextMenuItemFactory {

    List<Object[]> getContextMenuItems(Context context, int dataType, String dataId, long timeStamp, String openURL, int openIntentType, String trackingURL);
}
