/*
 * Records an analytics tile click for each tile-opened broadcast, except when the tile tracking
 * name is "FilterTile".
 */
package com.mirivio.android.koboflow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mirivio.android.analytics.Analytics;

public class TileClickBroadcastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive ( Context context, Intent intent )
	{
		String action = intent.getAction ();
		String tileName = intent.getStringExtra ( "TILE_TRACKING_NAME" );
		// TextUtils.equals accepts null, so a broadcast without a tile name is still tracked, with
		// a null name.
		if ( action.equals ( "com.mirivio.android.tw.TileOpenedAction" ) && !TextUtils.equals ( tileName, "FilterTile" ) )
		{
			Analytics.trackTileClick ( tileName );
		}
	}

}
