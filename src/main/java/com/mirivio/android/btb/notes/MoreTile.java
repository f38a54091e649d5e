/*
 * Model for the trailing more tile in the notes flow. It always sorts last and keeps a weak
 * reference to the view now showing it, so MoreExpander can redraw that view after it changes the
 * adapter's progress or disabled flags.
 */
package com.mirivio.android.btb.notes;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.garridex.readerlibrary.flow.model.FlowTile;
import com.garridex.readerlibrary.flow.model.FlowTileType;
import com.garridex.readerlibrary.flow.views.AbstractTileView;

import java.lang.ref.WeakReference;

public class MoreTile implements FlowTile {

    private final NotesFlowAdapter adapter;
    /**
     * Weak so this model does not keep a discarded view alive; MoreTileView.setModel sets it.
     */
    private WeakReference<MoreTileView> view;

    public MoreTile(NotesFlowAdapter adapter) {
        this.adapter = adapter;
    }
    
    public NotesFlowAdapter getAdapter() {
        return adapter;
    }
    
    public void setView(MoreTileView view ){
        this.view = new WeakReference<MoreTileView>(view);
    }
    
    /**
     * No-op when no view has been bound or the view has been collected; otherwise rebinding
     * refreshes the text and progress state from the adapter's flags.
     */
    public void updateView() {
        MoreTileView tileView = view!=null ? view.get() : null;
        if(tileView != null) {
            tileView.setModel(this);
        }
    }

    @Override
    public int compareTo(FlowTile another) {
        return 1;//always last
    }

    @Override
    public FlowTileType getType() {
        return FlowTileType.MESSAGE;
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

    /**
     * For example, an adapter holding only this tile reports a count of 1 and gets bias 0.
     */
    @Override
    public int getColumnBias() {
        // a different bias when this tile is the only one in the list
        return (adapter.getCount() <= 1 ? 0 : Integer.MAX_VALUE);
    }

    @Override
    public AbstractTileView generateView(Context context, ViewGroup root) {
        return new MoreTileView(context);
    }

    @Override
    public boolean isSelectable() {
        return false;
    }
}
