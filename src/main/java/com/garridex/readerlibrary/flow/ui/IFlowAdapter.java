package com.garridex.readerlibrary.flow.ui;

import android.widget.Adapter;

import com.garridex.readerlibrary.flow.model.FlowTile;

/**
 * The adapter of a FlowView.
 */
public interface IFlowAdapter extends Adapter, RecyclerListener {
    @Override
    FlowTile getItem(int position);

    /**
     * The column the item at position should go in, or -1 for the shortest column.
     */
    int getColumnBias(int position);
}
