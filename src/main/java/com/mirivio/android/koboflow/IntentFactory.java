package com.mirivio.android.koboflow;

import android.content.Context;

/**
 * Gives a Flow tile row (the columns of the tile data provider) the intent it opens, the kind of
 * that intent, and its JSON with any further intents the tile carries.
 */
public interface IntentFactory {

    String getIntentUri(Context context, Object[] tile, String trackingURL);

    int getIntentType(Context context, Object[] tile);

    String getAdditionalIntents(Context context, Object[] tile, String trackingURL);
}
