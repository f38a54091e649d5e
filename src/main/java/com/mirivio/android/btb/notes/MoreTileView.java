/*
 * Draws the more tile as either a progress bar or a text label, chosen from the adapter flags each
 * time a MoreTile is bound. It registers itself with that tile so later flag changes redraw it.
 */
package com.mirivio.android.btb.notes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garridex.readerlibrary.flow.model.FlowTile;
import com.garridex.readerlibrary.flow.views.AbstractTileView;
import com.mirivio.android.tw.R;

public class MoreTileView extends AbstractTileView {

    private final TextView text;
    private final ProgressBar progressBar;
    private MoreTile model;

    public MoreTileView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(context.getResources()
                .getDimensionPixelSize(R.dimen.btb_notes_flow_column_min_width), ViewGroup.LayoutParams.WRAP_CONTENT);

        setLayoutParams(params);
        int padding = context.getResources().getDimensionPixelSize(com.garridex.readerlibrary.R.dimen.arl__tile_text_padding);
        setPadding(padding, padding, padding, padding);
        setBackgroundResource(com.garridex.readerlibrary.R.drawable.arl__flow_tile_background);

        // Padding and background are set on this view before inflation; the text and progress
        // views come from the inflated layout.
        View.inflate(context, R.layout.btb_notes_more_item_layout, this);
        text = (TextView) findViewById(R.id.comment_more_text);
        progressBar = (ProgressBar) findViewById(R.id.comment_more_progress);
    }

    @Override
    public void setModel(FlowTile tile) {
        super.setModel(tile);
        this.model = (MoreTile) tile;
        // Registering here lets MoreTile.updateView find this view again.
        model.setView(this);
        // Disabled takes priority over progress: once disabled, the progress bar stays hidden even
        // if the in-progress flag is still set.
        if(model.getAdapter().isMoreItemsDisabled()) {
            progressBar.setVisibility(INVISIBLE);
            text.setVisibility(VISIBLE);
            text.setText(R.string.comments_list_no_more_comments);
        } else {
            boolean progress = model.getAdapter().isMoreItemsInProgress();
            // While loading, text and progress bar are never both visible; INVISIBLE keeps the
            // tile's height steady.
            progressBar.setVisibility(progress ? VISIBLE : INVISIBLE);
            text.setVisibility(progress ? INVISIBLE : VISIBLE);
            text.setText(R.string.comments_list_show_more_comments);
        }
    }
    
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(model.getAdapter().isMoreItemsDisabled()?false:pressed);
    }
}
