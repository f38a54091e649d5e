/*
 * Tile with a rating bar and one extra text, shown either as a prompt or as a quote. The tile's
 * show-rating flag sets the rating bar's visibility. The bar's side padding depends on whether the
 * device is at most normal HDPI, read once in the constructor.
 */
package com.garridex.readerlibrary.flow.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.garridex.readerlibrary.R;
import com.garridex.readerlibrary.flow.model.BaseFlowTile;
import com.garridex.readerlibrary.util.DeviceUtil;
import com.garridex.readerlibrary.view.SimpleRatingBar;

public class RatingTileView extends TileView {

	private SimpleRatingBar mRating;
	private TextView mPrompt;
	private TextView mQuote;

	private boolean mIsAtMostNormalHDPI;

	public RatingTileView(Context context) {
		this(context, null);
	}

	public RatingTileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mIsAtMostNormalHDPI = DeviceUtil.isAtMostNormalHDPI(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mRating = (SimpleRatingBar) findViewById(R.id.rating);
		mPrompt = (TextView) findViewById(R.id.prompt);
		mQuote = (TextView) findViewById(R.id.quote);
		int padding = getResources().getDimensionPixelSize(
				mIsAtMostNormalHDPI ? R.dimen.arl__rating_bar_padding_small
						: R.dimen.arl__rating_bar_padding_large);
		mRating.setPadding(padding, mRating.getPaddingTop(), padding, mRating.getPaddingBottom());
	}

	@Override
	public void setData(BaseFlowTile data) {
		super.setData(data);
		mRating.setVisibility(data.getShowRating() ? View.VISIBLE : View.GONE);
		mRating.setRating(data.getRating());
		// The show-quote flag sends the extra text to exactly one field; the other gets null,
		// which setTextField hides. For example, with the flag true and text "Loved it", mQuote
		// shows it and mPrompt is gone.
		String prompt = data.getShowQuote() ? null : data.getExtraText();
		String quote = data.getShowQuote() ? data.getExtraText() : null;
		setTextField(mPrompt, prompt);
		setTextField(mQuote, quote);
	}

}
