/*
 * Inflated panel that shows one award's badge, name, description and progress text, plus a share
 * button when the award is complete. setAward fills every view from the award in one pass.
 * setBadgeSize and setActivity only store values that setAward and the share click read later. A
 * static switch can force the complete or incomplete layout regardless of the award.
 */
package com.mirivio.android.readinglife.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivio.android.readinglife.awardsengine.awards.Award;
import com.mirivio.android.social.facebook.FacebookHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.AutofitTextView;

public class AwardDetailView extends LinearLayout {

	// For testing badge states
	private static int TEST_RIG = 0;
	
    private Award award;
    private Activity activity;
    /**
     * Badge width and height in pixels, read only when setAward runs, so set it first.
     */
    private int awardSize = 1;
    
    public AwardDetailView(Context context) {
        this( context, null );
    }
    
    public AwardDetailView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        this.setOrientation( LinearLayout.VERTICAL );
        this.setLayoutParams( new LinearLayout.LayoutParams( 
                ViewGroup.LayoutParams.FILL_PARENT, 
                ViewGroup.LayoutParams.FILL_PARENT ) );

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.award_detail, this );
    }
    
    public void setBadgeSize( int size ) {
        // Non-positive sizes are rejected, and the default of 1 stays in effect until a valid size
        // arrives.
        if (size <= 0) throw new IllegalArgumentException( "Cannot set badge size to "+size );
        this.awardSize = size;
    }
    
    public void setAward( Award award ) {
        this.award = award;
        
        AwardListItemImage badgeImage = (AwardListItemImage) findViewById( R.id.award_badge );
        // The same size is passed for width and height, so the badge is square.
        badgeImage.setAward( award, awardSize, awardSize, true );
        
        AutofitTextView awardName = (AutofitTextView) findViewById( R.id.award_name );
        awardName.setText(award.getName());
        
        boolean complete = award.isComplete();
        
        if (TEST_RIG == 1) {
            complete = true;
        } else if(TEST_RIG == 2) {
            complete = false; 
        }
        
        AutofitTextView description = (AutofitTextView) findViewById( R.id.award_description );
        description.setText(complete ? award.getCompleteDescription() : award.getIncompleteDescription());

        // Set the progress indicator.
        TextView progressTextView = (TextView) findViewById(R.id.award_progress);
        // A completed award hides the progress text, though the text is still set below.
        progressTextView.setVisibility(complete ? View.GONE : View.VISIBLE );
        // Zero progress picks a not-started wording: the unlocked form when the award needs a
        // single count, the started form otherwise.
        if (award.getProgress() == 0.0) {
            if (award.getType().getTotalCountToAchieve() == 1) {
                progressTextView.setText(getContext().getString(R.string.not_yet_unlocked));
            } else {
                progressTextView.setText(getContext().getString(R.string.not_yet_started));
            }
        } else {
            // The fraction is scaled and truncated, so 0.456 becomes 45.
            int progress = (int)(award.getProgress() * 100);
            progressTextView.setText(getContext().getString(R.string.award_progress, progress));
        }

        // Set the facebook button
        View facebookButton = findViewById(R.id.facebook_button);
        if (complete) {
            facebookButton.setVisibility(View.VISIBLE);
            // The listener reads getAward() at click time, so it posts whichever award is shown
            // then, and does nothing until setActivity is called.
            facebookButton.setOnClickListener(v -> {
                if (activity != null) {
                    FacebookHelper.postAwardToWall(activity, getAward());
                }
            });
        } else {
            facebookButton.setVisibility(View.GONE);
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Award getAward() {
        return this.award;
    }

}
