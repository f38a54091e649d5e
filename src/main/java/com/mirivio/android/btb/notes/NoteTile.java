/*
 * Flow tile for one note comment: its id is the comment's local id, its date is the comment's
 * creation time, and it produces a NotesTileView to draw it.
 */
package com.mirivio.android.btb.notes;

import android.content.Context;
import android.view.ViewGroup;

import com.garridex.readerlibrary.flow.views.AbstractTileView;
import com.mirivio.android.btb.common.BtbTile;
import com.mirivio.android.content.Comment;

public class NoteTile extends BtbTile<Comment, NotesFlowAdapter> {

    public NoteTile(Comment data, int index, NotesFlowAdapter adapter) {
        super(data, index, adapter);
    }

    @Override
    public String getDataId() {
        return data.getLocalId();
    }

    @Override
    public long getDateStamp() {
        return data.getDateCreated();
    }

    @Override
    public AbstractTileView generateView(Context context, ViewGroup root) {
        return new NotesTileView(context);
    }

    @Override
    public boolean isSelectable() {
        return false;
    }
}
