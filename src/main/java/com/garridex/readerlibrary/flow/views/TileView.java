/*
 * Base text tile that binds a BaseFlowTile to four optional text fields and keeps it as the model.
 * setModel ignores other FlowTile types. The subclasses shown call super.setData first, so mTile
 * is stored before they bind their own fields.
 */
package com.garridex.readerlibrary.flow.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.garridex.readerlibrary.R;
import com.garridex.readerlibrary.flow.model.BaseFlowTile;
import com.garridex.readerlibrary.flow.model.FlowTile;

public class TileView extends AbstractTileView {

	protected TextView mMainText;
	protected TextView mSubText;
	protected TextView mExtraText;
	protected TextView mDateText;
	protected BaseFlowTile mTile;


	public TileView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mMainText = (TextView) findViewById(R.id.main_text);
		mSubText = (TextView) findViewById(R.id.sub_text);
		mExtraText = (TextView) findViewById(R.id.extra_text);
		mDateText = (TextView) findViewById(R.id.date_stamp);
	}

	@Override
	public void setModel(FlowTile data) {
		// Models that are not a BaseFlowTile are ignored, so the previous tile and its texts stay
		// in place.
		if (data instanceof BaseFlowTile) {
			setData((BaseFlowTile) data);
		}
	}

	@Override
	public FlowTile getModel() {
		return mTile;
	}

	public void setData(BaseFlowTile data) {
		mTile = data;
		setTextField(mMainText, data.getMainText());
		setTextField(mSubText, data.getSubText());
		setTextField(mExtraText, data.getExtraText());
		setTextField(mDateText, data.getDateText());
	}

	protected void setTextField(TextView textField, String text) {
		// A field missing from a layout stays null after findViewById and is skipped. Empty or
		// null text hides the field with GONE, so it takes no space.
		if (textField != null) {
			textField.setText(text);
			textField.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		}
	}

}
