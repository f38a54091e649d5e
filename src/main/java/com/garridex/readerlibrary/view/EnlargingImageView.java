package com.garridex.readerlibrary.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garridex.readerlibrary.R;

/**
 * Similar functionality to {@link ImageView} except with the ability to resize
 * the bounds of the view to scale with the image.
 */
public class EnlargingImageView extends ImageView {

	/**
	 * Adjusting the bounds is off unless setAdjustViewBounds is called, because this constructor
	 * skips the custom attribute.
	 */
	public EnlargingImageView(Context context) {
		super(context);
	}

	public EnlargingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray myAttrs = getResources().obtainAttributes(attrs, R.styleable.EnlargingImageView);
		// The library's own attribute is used, not ImageView's; the result is kept in a field that
		// shadows the base class's setting.
		mAdjustViewBounds = myAttrs.getBoolean(R.styleable.EnlargingImageView_arl__adjustViewBounds, false);
		myAttrs.recycle();
	}

	private boolean mAdjustViewBounds;

	@Override
	public void setAdjustViewBounds(boolean adjustViewBounds) {
		mAdjustViewBounds = adjustViewBounds;
		requestLayout();
	}

	@Override
	public boolean getAdjustViewBounds() {
		return mAdjustViewBounds;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mAdjustViewBounds) {
			Drawable d = getDrawable();

			if (d != null) {
				int dWidth = d.getIntrinsicWidth();
				int dHeight = d.getIntrinsicHeight();
				// An intrinsic size of -1 means the drawable has no natural size, so there is no
				// ratio and ImageView measures as usual.
				if (dWidth != -1 && dHeight != -1) {
					// Height per unit of width; for example, a 200x100 image gives 0.5, so a width
					// of 300 becomes a height of 150.
					float ratio = (float) dHeight / dWidth;

					int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
					int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
					int widthMode = MeasureSpec.getMode(widthMeasureSpec);
					int heightMode = MeasureSpec.getMode(heightMeasureSpec);
					int widthSize;
					int heightSize;

					// The width is tried first. The derived height is kept only when the height is
					// free, or when its AT_MOST limit is no smaller than that height.
					if (widthMode != MeasureSpec.UNSPECIFIED) {

						widthSize = widthSpecSize;
						heightSize = (int) (widthSize * ratio);

						if (heightMode == MeasureSpec.UNSPECIFIED
								|| (heightMode == MeasureSpec.AT_MOST && heightSize <= heightSpecSize)) {
							setMeasuredDimension(widthSize, heightSize);
							return;
						}
					}

					// Second try: fix the height from the spec and derive the width by dividing by
					// the ratio.
					if (heightMode != MeasureSpec.UNSPECIFIED) {
						heightSize = heightSpecSize;
						widthSize = (int) (heightSize / ratio);

						if (widthMode == MeasureSpec.UNSPECIFIED
								|| (widthMode == MeasureSpec.AT_MOST && widthSize <= widthSpecSize)) {
							setMeasuredDimension(widthSize, heightSize);
							return;
						}
					}
				}
			}

		}

		// Reached when adjusting is off, the drawable has no usable size, or neither pass was
		// accepted.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
