/*
 * Binds Recommendation items to CoverItemView cells. It reuses a recycled view when the list
 * offers one and otherwise builds one from the configured layout. Every bound cover gets a touch
 * listener that tints it on press and clears the tint on release, and subclasses can override
 * onCoverTouch to add behaviour. When refreshOnNewImage is set, a change of cover image
 * invalidates the parent so the new image is redrawn.
 */
package com.mirivio.android.tasteprofile;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirivio.android.content.Recommendation;
import com.mirivio.android.screens.BaseListAdapter;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.images.ImageType;
import com.mirivio.android.views.CoverItemView;

public class TasteProfileBookAdapter extends BaseListAdapter {

    private int layout;
    private ImageType imageType;
    private boolean deleteOnDetach;
    private boolean refreshOnNewImage;

    public TasteProfileBookAdapter(Activity activity, int layout, ImageType imageType, boolean deleteOnDetach, boolean refreshOnNewImage) {
        super(activity);
        this.layout = layout;
        this.imageType = imageType;
        this.deleteOnDetach = deleteOnDetach;
        this.refreshOnNewImage = refreshOnNewImage;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        Recommendation recommendation = (Recommendation) getItem(position);
        // convertView must be a CoverItemView or null. This adapter only ever returns
        // CoverItemView, so views recycled from it pass the cast.
        CoverItemView result = (CoverItemView)convertView;
        if (result == null) {
            result = new CoverItemView(parent.getContext(), layout, deleteOnDetach);
        }
        // Visibility is reset on each bind so a reused view never keeps a hidden state.
        result.setVisibility(View.VISIBLE);

        ImageView coverView = (ImageView) result.getCoverView();
        // Listeners are set again on each bind, replacing the ones from the view's previous
        // position.
        coverView.setOnTouchListener((v, event) -> {
            return onCoverTouch((ImageView)v, event);
        });

        if (refreshOnNewImage) {
            result.setOnCoverImageChangedListener((changedCoverView, onDefaultImage) -> {
                parent.invalidate();
            });
        }

        result.setImage(recommendation.getId(), recommendation.getImageId(), imageType);
        return result;
    }

    protected boolean onCoverTouch(ImageView coverView, MotionEvent event) {
        // Masking drops the pointer-index bits, so the switch compares the action alone.
        int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;
        switch (maskedAction) {
        case MotionEvent.ACTION_DOWN:
            int highlight = coverView.getContext().getResources().getColor(R.color.taste_profile_item_highlight);
            coverView.setColorFilter(highlight);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            coverView.setColorFilter(null);
            break;
        }
        // Returning false leaves the event unconsumed, so click and long-click listeners on the
        // cover still fire.
        return false;
    }
}
