/*
 * Flow tile model for a filter menu. Subclasses supply the labels, the selected position and the
 * reaction to a choice, and the tile creates a FilterMenuTileView that reads these when bound.
 */
package com.mirivio.android.btb.common;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.garridex.readerlibrary.flow.model.FlowTile;
import com.garridex.readerlibrary.flow.model.FlowTileType;
import com.garridex.readerlibrary.flow.views.AbstractTileView;

/*
 * for the top of a flow to filter the flow's list on the basis of certain categories.
 */
public abstract class FilterMenuTile implements FlowTile {

    protected abstract String[] getMenuItems();

    /**
     * Must be a valid position in the array from getMenuItems, since the view passes it straight
     * to Spinner.setSelection.
     */
    protected abstract int getSelectedMenu();

    /**
     * menuIndex is the spinner position, which indexes the array from getMenuItems.
     */
    protected abstract void onMenuSelected(int menuIndex);

    @Override
    public int compareTo(FlowTile another) {
        return -1; // always first
    }

    @Override
    public FlowTileType getType() {
        return FlowTileType.FILTER;
    }

    @Override
    public Intent getIntent() {
        return null;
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
        return Integer.MAX_VALUE;
    }

    @Override
    public AbstractTileView generateView(Context context, ViewGroup root) {
        // The new view has no entries until setModel is called with this tile.
        return new FilterMenuTileView(context);
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

}
