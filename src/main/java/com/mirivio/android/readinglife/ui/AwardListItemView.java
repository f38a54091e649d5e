/*
 * Shows one award as a fixed-size tile, with a name label and an AwardListItemImage child. It
 * remembers the award and the last progress it drew. setAward resets that progress to -1, so the
 * next refresh always redraws. refresh re-renders the image synchronously only when the award's
 * progress differs from the stored value.
 */
package com.mirivio.android.readinglife.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.android.readinglife.awardsengine.awards.Award;
import com.mirivio.android.tw.R;

/**
 * A relative layout that displays the image and name for an award
 */
public class AwardListItemView extends RelativeLayout {
    private Award award;
    /**
     * Progress last rendered; -1 marks a tile not yet drawn since setAward.
     */
    private double progress;

    public AwardListItemView(Context context, Award award) {
        super(context);

        int width = context.getResources().getDimensionPixelSize(R.dimen.award_item_width);
        int height = context.getResources().getDimensionPixelSize(R.dimen.award_item_height);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);

        setLayoutParams(params);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.award_list_item_view, this);

        setAward(award);
    }

    public void refresh() {
        AwardListItemImage awardImageView = (AwardListItemImage) findViewById(R.id.award_image);
        int imageWidth = getContext().getResources().getDimensionPixelSize(R.dimen.award_item_image_width);
        int imageHeight = getContext().getResources().getDimensionPixelSize(R.dimen.award_item_image_height);
        double newProgress = award.getProgress();
        // When the progress is unchanged the image is left alone. Passing false builds the bitmap
        // on the calling thread and posts only the setImageBitmap call.
        if (Double.compare(progress, newProgress) != 0) {
            awardImageView.setAward(award, imageWidth, imageHeight, false);
            progress = award.getProgress();
        }
    }

    public Award getAward() {
        return award;
    }

    public void setAward(Award award) {
        this.award = award;
        this.progress = -1;

        TextView awardNameView = (TextView) findViewById(R.id.award_name);
        // A layout without an award_name view just shows no name.
        if (awardNameView != null) {
            awardNameView.setText(award.getName());
        }
    }
}
