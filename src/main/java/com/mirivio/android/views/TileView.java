/*
 * TileView is a vertical, horizontally centred layout that inflates a caller-chosen tile layout
 * from XML attributes, then fills that layout's grid of image views from a bitmap list. The
 * constructor finds the grid, title and empty-state views once and keeps them for later calls.
 * Click listeners go to the grid as a whole, not to single tiles. setGridImages shows the
 * empty-state image whenever no tile received a bitmap.
 */
package com.mirivio.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivio.android.R;
import com.mirivio.android.ui.TileGridLayout;
import com.mirivio.android.util.Helper;

import java.util.List;

public class TileView extends LinearLayout {

	private TileGridLayout tileGrid;
	private TextView titleView;
	private ImageView emptyState;

	public TileView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TileView);
		int layout = attributes.getResourceId(R.styleable.TileView_tileLayout, 0);
		String title = attributes.getString(R.styleable.TileView_tileTitle);
		attributes.recycle();

		// getResourceId returns the default 0 when the attribute is absent, so a missing
		// tileLayout is caught here, before inflate is handed an invalid id.
		if (layout == 0)  {
			throw new IllegalArgumentException("must define a tile layout");
		}

		inflate(getContext(), layout, this);
		tileGrid = (TileGridLayout)findViewById(com.mirivio.android.tw.R.id.grid);
		titleView = (TextView)findViewById(org.chromium.content.R.id.title);
		emptyState = (ImageView)findViewById(com.mirivio.android.tw.R.id.empty_state);
		titleView.setText(title);
	}

	public void setActionButtonOnClickListener(OnClickListener clickListener) {
		tileGrid.setOnClickListener(clickListener);
	}

	public void setActionButtonOnLongClickListener(OnLongClickListener clickListener) {
		tileGrid.setOnLongClickListener(clickListener);
	}

	/**
	 * Image i goes to grid child i by position, so a skipped child still uses up its slot. With 4
	 * image children and 2 bitmaps, children 0 and 1 are shown and children 2 and 3 become
	 * INVISIBLE, keeping their space.
	 */
	public void setGridImages(List<Bitmap> images) {
		boolean isEmptyTileView = true;
		for (int i = 0; i < tileGrid.getChildCount(); i++) {
			Bitmap image = null;
			if (i < images.size()) {
				image = images.get(i);
			}
			View child = tileGrid.getChildAt(i);
			//Since the child views are not typed, doing nothing if its a different type of view than imageview.
			//Also, doing nothing if the child view is empty_state or cover_overlay as in case of collections, those views are also in the same layout
			if (child instanceof ImageView && child.getId() != com.mirivio.android.tw.R.id.empty_state
					&& child.getId() != com.mirivio.android.tw.R.id.cover_overlay) {
				// A null entry in the list is treated like a missing one and hides that tile.
				if (image != null) {
					((ImageView)child).setImageBitmap(image);
					((ImageView)child).setVisibility(View.VISIBLE);
					isEmptyTileView = false;
				} else {
					((ImageView) child).setVisibility(INVISIBLE);
				}
			}
		}
		// This also holds for an empty list or a grid with no children, since nothing clears the
		// flag.
		if(isEmptyTileView){
			Helper.setViewVisibility(emptyState, View.VISIBLE);
		} else {
			Helper.setViewVisibility(emptyState, View.INVISIBLE);
		}
	}

}
