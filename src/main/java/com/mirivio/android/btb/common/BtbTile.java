/*
 * Base flow tile that wraps one data item together with its position and owning adapter. Tiles
 * sort by that position and report fixed defaults for type, intent and layout, leaving id, date
 * and view creation to subclasses.
 */
package com.mirivio.android.btb.common;

import android.content.Intent;

import com.garridex.readerlibrary.flow.model.FlowTile;
import com.garridex.readerlibrary.flow.model.FlowTileType;
import com.garridex.readerlibrary.flow.ui.IFlowAdapter;

public abstract class BtbTile<S, T extends IFlowAdapter> implements FlowTile {

    protected final S data;
    protected final T adapter;
    protected final int index;

    public BtbTile(S data, int index, T adapter) {
        this.data = data;
        this.index = index;
        this.adapter = adapter;
    }

    @Override
    public int compareTo(FlowTile another) {
        // Orders by ascending index, e.g. 3 against 5 gives -2; the other tile must also be a
        // BtbTile, or the cast throws ClassCastException.
        BtbTile<S, T> otherTile = (BtbTile<S, T>)another;
        return index - otherTile.index;
    }

    @Override
    public FlowTileType getType() {
        return FlowTileType.PULSE;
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
    public int getSortClass() {
        return 0;
    }

    @Override
    public int getColumnBias() {
        return -1;
    }

    public S getData() {
        return data;
    }

    public T getAdapter() {
        return adapter;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }
}
