/*
 * Tile that turns the tile's footer intent URI into an Intent and makes the expanded container
 * start it when tapped. setData parses the URI again for each tile. On failure it clears both the
 * intent and the container's click listener, so no earlier tile's action stays attached.
 */
package com.garridex.readerlibrary.flow.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.garridex.readerlibrary.R;
import com.garridex.readerlibrary.flow.model.BaseFlowTile;
import com.garridex.readerlibrary.util.Log;

public class PocketTileView extends TileViewWithImage {

	private Intent mFooterClickIntent;
	private LinearLayout mExpandedContainer;

	public PocketTileView(Context context) {
		this(context, null);
	}

	public PocketTileView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mExpandedContainer = (LinearLayout) findViewById(R.id.expanded_container);
	}

	@Override
	public void setData(BaseFlowTile data) {
		super.setData(data);
		String uri = data.getFooterClickIntentUri();
		try {
			mFooterClickIntent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
			// The parsed intent is narrowed to browsable targets, and any explicit component or
			// selector is removed, so resolution depends on its action, data and categories.
			mFooterClickIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			mFooterClickIntent.setComponent(null);
			mFooterClickIntent.setSelector(null);
		} catch (Exception e) {
			mFooterClickIntent = null;
			Log.e(getClass().getName(), "Could not parse the footer click intent uri", e);
		}
		if (mFooterClickIntent != null) {
			mExpandedContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getContext().startActivity(mFooterClickIntent);
				}
			});
		} else {
			mExpandedContainer.setOnClickListener(null);
		}
	}

}
