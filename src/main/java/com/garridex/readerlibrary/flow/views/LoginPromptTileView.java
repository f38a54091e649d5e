/*
 * Tile view that adds one step to the image tile's data binding: it tints a color band child with
 * the tile's band color each time data is set.
 */
package com.garridex.readerlibrary.flow.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.garridex.readerlibrary.R;
import com.garridex.readerlibrary.flow.model.BaseFlowTile;

public class LoginPromptTileView extends TileViewWithImage {

	private View mColorBand;

	public LoginPromptTileView(Context context) {
		this(context, null);
	}

	public LoginPromptTileView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Looked up once after inflation. setData uses it without a null check, so the layout must
		// contain this id.
		mColorBand = findViewById(R.id.color_band);
	}

	@Override
	public void setData(BaseFlowTile data) {
		super.setData(data);
		mColorBand.setBackgroundColor(data.getColorBand());
	}

}
