/*
 * Review tile that fills header, title, author and quote text and a star rating on top of the
 * image tile's own binding. Whether the device is at most normal HDPI is read once in the
 * constructor and drives two choices: the smaller rating-bar side padding, and shouldShowImage
 * returning false. An empty image key puts the default cover drawable, set in the constructor,
 * into the image.
 */
package com.garridex.readerlibrary.flow.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garridex.readerlibrary.R;
import com.garridex.readerlibrary.flow.model.BaseFlowTile;
import com.garridex.readerlibrary.util.DeviceUtil;
import com.garridex.readerlibrary.view.SimpleRatingBar;

public class PopularReviewTileView extends TileViewWithImage {

	private SimpleRatingBar mRating;
	private TextView mHeaderText;
	private TextView mTitleText;
	private TextView mAuthorText;
	private TextView mQuote;

	/**
	 * Set in the constructor, which runs before onFinishInflate, so the padding choice there can
	 * read it. shouldShowImage reads it too.
	 */
	private boolean mIsAtMostNormalHDPI;

	public PopularReviewTileView(Context context) {
		this(context, null);
	}

	public PopularReviewTileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDefaultDrawable(context.getResources().getDrawable(R.drawable.arl__default_cover_img));
		mIsAtMostNormalHDPI = DeviceUtil.isAtMostNormalHDPI(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHeaderText = (TextView) findViewById(R.id.header_text);
		mTitleText = (TextView) findViewById(R.id.title_text);
		mAuthorText = (TextView) findViewById(R.id.author_text);
		mRating = (SimpleRatingBar) findViewById(R.id.rating);
		mQuote = (TextView) findViewById(R.id.quote);
		int padding = getResources().getDimensionPixelSize(
				mIsAtMostNormalHDPI ? R.dimen.arl__rating_bar_padding_small
						: R.dimen.arl__rating_bar_padding_large);
		// Only the left and right padding change; top and bottom keep their inflated values.
		mRating.setPadding(padding, mRating.getPaddingTop(), padding, mRating.getPaddingBottom());
	}

	@Override
	public void setData(BaseFlowTile data) {
		super.setData(data);
		setTextField(mHeaderText, data.getHeaderText());
		setTextField(mTitleText, data.getTitleText());
		setTextField(mAuthorText, data.getAuthorText());
		setTextField(mQuote, data.getQuoteText());
		mRating.setRating(data.getRating());
	}

	@Override
	protected boolean shouldShowImage() {
		return !mIsAtMostNormalHDPI;
	}

	@Override
	protected void onImageKeyEmpty() {
		mImage.setImageDrawable(getDefaultDrawable());
	}

}
