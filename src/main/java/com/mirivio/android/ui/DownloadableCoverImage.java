/*
 * Compound view that inflates a cover image and a download progress button into itself, then
 * passes its own XML attributes on to the inner image view. Both constructors call init, which
 * saves the AttributeSet and the android:layout_centerVertical flag before inflating.
 * onFinishInflate then finds the two children and initialises the image with the saved attributes.
 * If the flag was set, it switches the image from bottom alignment to vertical centering.
 */
package com.mirivio.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.garridex.readerlibrary.view.ProgressButton;
import com.mirivio.android.tw.R;

public class DownloadableCoverImage extends RelativeLayout {
    private RatioedImageView mRatioedImageView;
    private ProgressButton mDownloadButton;
    private AttributeSet mAttrs;
    private boolean layoutCenterVertical;

    public DownloadableCoverImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DownloadableCoverImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        mAttrs = attrs;
        // Reads the raw attribute from the android namespace, so attrs must be non-null here.
        layoutCenterVertical = mAttrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "layout_centerVertical", false);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.downloadable_card_cover_item_view, this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mRatioedImageView = (RatioedImageView)findViewById(R.id.cover);
        mDownloadButton = (ProgressButton)findViewById(R.id.download_progress);
        mRatioedImageView.init(getContext(), mAttrs);
        if (layoutCenterVertical) {
            LayoutParams params = (LayoutParams)mRatioedImageView.getLayoutParams();
            params.addRule(CENTER_VERTICAL, TRUE);
            // A value of 0 clears ALIGN_PARENT_BOTTOM, so only the vertical centering rule
            // applies.
            params.addRule(ALIGN_PARENT_BOTTOM, 0);
            mRatioedImageView.setLayoutParams(params);
        }
    }
}
