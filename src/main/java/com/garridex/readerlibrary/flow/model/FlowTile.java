/*
 * Contract for one flow-list item: its data id and type, date stamp, launch intent and intent
 * type, sort and column hints, and a factory for its view; tiles compare to each other for
 * ordering.
 */
package com.garridex.readerlibrary.flow.model;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.garridex.readerlibrary.flow.views.AbstractTileView;

public interface FlowTile extends MultiSelectable, Comparable<FlowTile> {
    String getDataId();
    int getDataType();
    long getDateStamp();
    Intent getIntent();
    FlowTileType getType();
    int getIntentType();
    int getSortClass();
    int getColumnBias();
    AbstractTileView generateView(Context context, ViewGroup parent);
}
