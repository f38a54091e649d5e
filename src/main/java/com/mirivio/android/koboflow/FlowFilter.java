/*
 * Defines the filters offered for the flow, each pairing a display string resource with the set of
 * tile data types it includes, where ALL has null inclusions. fromDisplayString maps a shown label
 * back to its filter by comparing it with each constant's localized string.
 */
package com.mirivio.android.koboflow;

import android.content.Context;
import android.text.TextUtils;

import com.garridex.readerlibrary.external.TileDataContentContract;
import com.garridex.readerlibrary.util.IntSet;
import com.mirivio.android.tw.R;

public enum FlowFilter
{
	ALL ( R.string.all, null ),
	RECENT_READS ( R.string.recent_reads, new IntSet( TileDataContentContract.TILE_DATA_TYPE_FILTER, TileDataContentContract.TILE_DATA_TYPE_CURRENT_READ, TileDataContentContract.TILE_DATA_TYPE_RECENT_READ ) );
	
	private int displayString;
	private IntSet inclusions;
	
	private FlowFilter ( int displayString, IntSet inclusions )
	{
		this.displayString = displayString;
		this.inclusions = inclusions;
	}
	
	public int getDisplayString ()
	{
		return displayString;
	}
	
	public IntSet getInclusions ()
	{
		return inclusions;
	}
	
	/**
	 * Scans constants in declaration order and returns the first whose localized label matches. It
	 * returns null when none matches, including for a null input.
	 */
	public static FlowFilter fromDisplayString ( Context context, String string )
	{
		for ( FlowFilter filter : values () )
		{
			if ( TextUtils.equals ( string, context.getString ( filter.getDisplayString() ) ) )
			{
				return filter;
			}
		}
		
		return null;
	}
}
