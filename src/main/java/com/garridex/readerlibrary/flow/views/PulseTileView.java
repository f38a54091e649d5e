/*
 * Tile that shows author and quote text and loads an avatar in two steps through an
 * ImageViewFiller at the lowest download priority. setImageLoader creates that filler, so it must
 * be called before setData uses it.
 */
package com.garridex.readerlibrary.flow.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.garridex.readerlibrary.R;
import com.garridex.readerlibrary.flow.model.BaseFlowTile;
import com.garridex.readerlibrary.util.CachingImageLoader;
import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.garridex.readerlibrary.util.ImageViewFiller;

public class PulseTileView extends TileView {

	private TextView mAuthorText;
	private TextView mQuote;

	private ImageViewFiller mImageFiller;
	private ImageView mAvatar;

	public PulseTileView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageLoader(CachingImageLoader imageLoader) {
		mImageFiller = new ImageViewFiller(imageLoader, ImageDownloadPriority.LOWEST);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mAuthorText = (TextView) findViewById(R.id.author_text);
		mQuote = (TextView) findViewById(R.id.quote);
		mAvatar = (ImageView) findViewById(R.id.avatar);
	}

	@Override
	public void setData(final BaseFlowTile data) {
		super.setData(data);
		setTextField(mAuthorText, data.getAuthorText());
		setTextField(mQuote, data.getQuoteText());
		// The image at key 2 is requested first. Once its bitmap is shown, the callback requests
		// key 1 into the same avatar view if that key is non-empty, so a second load is issued
		// over the first.
		mImageFiller.fillImageView(mAvatar, data.getImageKey2(), new ImageViewFiller.LoadingBitmapCallback() {

			@Override
			public boolean onBitmapAvailable(ImageView imageView, Bitmap bitmap) {
				imageView.setImageBitmap(bitmap);

				String avatarKey = data.getImageKey1();
				if (!TextUtils.isEmpty(avatarKey)) {
					mImageFiller.fillImageView(mAvatar, avatarKey, null);
				}
				return false;
			}
		});
	}
}
