/*
 * Model for the book statistics tile; it carries only a volume id and answers the other FlowTile
 * queries with fixed values. It is not selectable, has no intent, is of type STAT and has zero
 * sort data. generateView builds a BookStatsView with the tile background, and
 * BookStatsView.setModel later casts the model back to this class to read the volume id.
 */
package com.mirivio.android.btb.overview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.garridex.readerlibrary.R;
import com.garridex.readerlibrary.flow.model.FlowTile;
import com.garridex.readerlibrary.flow.model.FlowTileType;
import com.garridex.readerlibrary.flow.views.AbstractTileView;

public class StatsFlowTile implements FlowTile {
	private String volumeId;
	
	public StatsFlowTile(String volumeId) {
		this.volumeId = volumeId;
	}
	
	public String getVolumeId() {
		return  volumeId;
	}

	/**
	 * Always -1, so this tile orders before whichever tile it is compared with.
	 */
	@Override
	public int compareTo(FlowTile another) {
		return -1;
	}

	@Override
	public FlowTileType getType() {
		return FlowTileType.STAT;
	}

	@Override
	public Intent getIntent() {
		return null;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public int getIntentType() {
		return 0;
	}

	@Override
	public int getDataType() {
		return 0;
	}

	@Override
	public String getDataId() {
		return "";
	}

	@Override
	public long getDateStamp() {
		return 0;
	}

	@Override
	public int getSortClass() {
		return 0;
	}

	@Override
	public int getColumnBias() {
		return 0;
	}

	/**
	 * Suppresses the lint API-level check for View.setBackground, which needs API level 16.
	 */
	@SuppressLint("NewApi")
	@Override
	public AbstractTileView generateView(Context context, ViewGroup root) {
		// The view is built with no attributes and no model; the volume reaches it afterwards
		// through setModel.
		BookStatsView bookStatsView = new BookStatsView(context, null);
		bookStatsView.setBackground(context.getResources().getDrawable(R.drawable.arl__flow_tile_background));
		return bookStatsView;
	}

}
