/*
 * Adapts the taste-profile cover adapter for a column list. Covers use a fixed list layout and the
 * TabOrTOC image type, with no delete on detach and no image refresh. A tap opens the info dialog
 * for the item, and a long press starts dragging it back through the host activity with a
 * ColumnDragHandler. The touch override stores the latest touch coordinates so the drag receives
 * them.
 */
package com.mirivio.android.tasteprofile;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirivio.android.content.Recommendation;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.images.ImageType;
import com.mirivio.android.views.CoverItemView;
import com.mirivio.android.views.MutableListView;

public class TasteProfileColumnBookAdapter extends TasteProfileBookAdapter {
    private TasteProfileActivity activity;
    private View column;
    private MutableListView list;
    /**
     * One Point shared by every row and overwritten on each touch, so it holds the coordinates of
     * the most recent touch on any cover from this adapter.
     */
    private Point lastTouch;

    public TasteProfileColumnBookAdapter(TasteProfileActivity activity, View column, MutableListView list) {
        super(activity, R.layout.taste_profile_list_cover, ImageType.TabOrTOC, false, false);
        this.activity = activity;
        this.column = column;
        this.list = list;
        this.lastTouch = new Point();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CoverItemView result = (CoverItemView)super.getView(position, convertView, parent);
        final Recommendation item = (Recommendation)getItem(position);

        ImageView coverView = (ImageView) result.getCoverView();
        coverView.setOnClickListener((v) -> activity.showInfoDialog(item.getId()));

        // Returning true consumes the long press, so no click follows it.
        coverView.setOnLongClickListener((view) -> {
            DragHandler handler = activity.new ColumnDragHandler(result, column, list);
            activity.startDragBack(view, item, lastTouch, handler);
            return true;
        });

        return result;
    }

    @Override
    protected boolean onCoverTouch(ImageView coverView, MotionEvent event) {
        // Recorded before delegating. The base handler returns false, so the long click that reads
        // lastTouch fires later in the same gesture. Coordinates are relative to the cover view.
        lastTouch.set((int)event.getX(), (int)event.getY());
        return super.onCoverTouch(coverView, event);
    }

}
