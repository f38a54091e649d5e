/*
 * Holds one row of the theme picker, looking up its preview image and name views once, when the
 * row is created, so that each later bind reuses them.
 */
package com.mirivio.android.reading.epub3.photoquote;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mirivio.android.tw.R;
import com.mirivio.android.ui.RatioedImageView;

public class ThemeListItemViewHolder extends RecyclerView.ViewHolder {
	private RatioedImageView mImageView;
	private TextView mTextView;

	public ThemeListItemViewHolder(View itemView) {
		super(itemView);
		// The cast fails if the layout gives this id another view type.
		mImageView = (RatioedImageView)itemView.findViewById(R.id.theme_preview_image);
		mTextView = (TextView)itemView.findViewById(R.id.theme_preview_text);
	}

	public RatioedImageView getImageView(){
		return mImageView;
	}

	public TextView getTextView(){
		return mTextView;
	}
}
