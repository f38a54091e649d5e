/*
 * Fills a LinearLayout with the empty-shelf layout and lets callers set its image, title, tip and
 * buttons through chained calls. The constructor clears the container, inflates the layout into it
 * and binds the five view fields, so each setter can be used right after construction. Each setter
 * shows its view when given a usable value and hides it with GONE otherwise, so one layout serves
 * different empty states.
 */
package com.mirivio.android.library;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

public class EmptyStateBuilder {

    @Bind(R.id.empty_library_icon)
    ImageView mImageView;

    @Bind(R.id.empty_library_text)
    TextView mTitleTextView;

    @Bind(R.id.empty_library_tip)
    TextView mTipTextView;

    @Bind(R.id.empty_library_button)
    TextView mEmptyLibraryButton;

    @Bind(R.id.empty_library_get_recommendations)
    TextView mViewRecommendationsButton;

    private final LinearLayout mContainer;

    public EmptyStateBuilder(LinearLayout container) {
        mContainer = container;
        inflate();
    }

    private void inflate() {
        // Earlier children are removed, so a second builder on the same container does not stack a
        // second copy of the layout.
        mContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mContainer.getContext());
        inflater.inflate(R.layout.shelf_empty_state, mContainer, true);

        // Must follow the inflate, because the bound ids are looked up among the container's new
        // children.
        ButterKnife.bind(this, mContainer);
    }

    public EmptyStateBuilder setEmptyStateImage(int resId) {
        // A zero or negative id hides the image instead of loading it.
        if (resId > 0) {
            mImageView.setImageResource(resId);
            mImageView.setVisibility(View.VISIBLE);
        } else {
            mImageView.setVisibility(View.GONE);
        }
        return this;
    }

    public EmptyStateBuilder setTitleText(String titleText) {
        // Null or empty text hides the title.
        if (!TextUtils.isEmpty(titleText)) {
            mTitleTextView.setText(titleText);
            mTitleTextView.setVisibility(View.VISIBLE);
        } else {
            mTitleTextView.setVisibility(View.GONE);
        }
        return this;
    }

    public EmptyStateBuilder setTitleText(int resId) {
        if (resId > 0) {
            mTitleTextView.setText(resId);
            mTitleTextView.setVisibility(View.VISIBLE);
        } else {
            mTitleTextView.setVisibility(View.GONE);
        }
        return this;
    }

    public EmptyStateBuilder setTipText(int resId) {
        if (resId > 0) {
            mTipTextView.setText(resId);
            mTipTextView.setVisibility(View.VISIBLE);
        } else {
            mTipTextView.setVisibility(View.GONE);
        }
        return this;
    }

    public EmptyStateBuilder setEmptyButton(int resId, View.OnClickListener onClickListener) {
        if (resId > 0) {
            mEmptyLibraryButton.setText(resId);
            mEmptyLibraryButton.setVisibility(View.VISIBLE);
            // The listener is set only when the button is shown; hiding the button leaves any
            // earlier listener in place.
            mEmptyLibraryButton.setOnClickListener(onClickListener);
        } else {
            mEmptyLibraryButton.setVisibility(View.GONE);
        }
        return this;
    }

    public EmptyStateBuilder showViewRecommendations(boolean shouldShow, View.OnClickListener onClickListener) {
        if (shouldShow) {
            mViewRecommendationsButton.setVisibility(View.VISIBLE);
            // When shouldShow is false, the button is hidden and onClickListener is ignored.
            mViewRecommendationsButton.setOnClickListener(onClickListener);
        } else {
            mViewRecommendationsButton.setVisibility(View.GONE);
        }
        return this;
    }
}
