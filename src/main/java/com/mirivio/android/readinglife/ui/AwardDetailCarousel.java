/*
 * Shows one award at a time from an AwardSource, with back and forward buttons and a one-based
 * position label. goToIndex is the only path that changes the shown award by index: it checks
 * bounds, updates the detail view, then refreshes button visibility and the label. setAwardSource
 * must be called before goToIndex or the buttons are used, since every index step reads the
 * source's count. Badge size and whether the label shows come from XML attributes.
 */
package com.mirivio.android.readinglife.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.android.readinglife.awardsengine.awards.Award;
import com.mirivio.android.tw.R;

public class AwardDetailCarousel extends RelativeLayout {

    static public interface AwardSource {
        public int getAwardCount();
        public Award getAward(int index);
    }

    private final AwardDetailView detailView;
    private final TextView positionTextView;
    private final ImageView leftButton;
    private final ImageView rightButton;
    private int index;
    private AwardSource awardSource;

    public AwardDetailCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflate our XML
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.award_detail_carousel, this);

        detailView = (AwardDetailView) findViewById( R.id.detail_view );
        positionTextView = (TextView) findViewById( R.id.carousel_position );

        TypedArray myAttrs = context.obtainStyledAttributes( attrs, com.mirivio.android.R.styleable.AwardDetailCarousel );

        // Defaults to 1 pixel when the attribute is absent, which is the smallest size
        // AwardDetailView accepts.
        int imageSize = myAttrs.getDimensionPixelSize( com.mirivio.android.R.styleable.AwardDetailCarousel_adc_badgeSize, 1 );

        boolean showPosition = myAttrs.getBoolean( com.mirivio.android.R.styleable.AwardDetailCarousel_adc_showPosition, true );
        // recycle hands the TypedArray back, so it must come after both reads.
        myAttrs.recycle();

        detailView.setBadgeSize( imageSize );

        // Hides only the label at construction; a later setButtonsVisibility call can show it
        // again.
        if (!showPosition) {
            positionTextView.setVisibility( View.GONE );
        }

        // Hook up the prev/next button
        leftButton = (ImageView)findViewById( R.id.go_backward_button );
        leftButton.setOnClickListener( v -> goBackward() );

        rightButton = (ImageView)findViewById( R.id.go_forward_button );
        rightButton.setOnClickListener( v -> goForward() );
    }

    public void goToIndex(int index) {
        // With an empty source every index fails, since the count is 0.
        if (index < 0 || index >= awardSource.getAwardCount()) {
            throw new IndexOutOfBoundsException( "Cannot provide details for award at index " + index );
        }

        Award award = awardSource.getAward(index);
        detailView.setAward( award );
        // The index is stored only after the award is shown, so a failed lookup leaves the
        // previous index in place.
        this.index = index;

        updateButtons();
        updatePosition();
    }

    public int getCurrentIndex() { return this.index; }
    public Award getCurrentAward() { return detailView.getAward(); }

    private void updatePosition() {
        // Passes index + 1 and the count, so index 0 of 5 awards yields the values 1 and 5.
        positionTextView.setText(getContext().getString(R.string.carousel_progress, (index + 1), awardSource.getAwardCount()));
    }

    private void updateButtons() {
        // INVISIBLE keeps each button's space in the layout; with 3 awards at index 2, the left
        // button shows and the right one hides.
        leftButton.setVisibility( (index > 0)? View.VISIBLE : View.INVISIBLE );
        rightButton.setVisibility( (index < awardSource.getAwardCount() - 1)? View.VISIBLE : View.INVISIBLE );
    }

    void goForward() {
        // At the last index the tap does nothing, so a button press never makes goToIndex throw.
        if (index < (awardSource.getAwardCount() - 1)) {
            goToIndex( index + 1 );
        }
    }

    void goBackward() {
        if (index > 0) {
            goToIndex( index - 1 );
        }
    }

    public void setAwardSource(AwardSource awardSource) {
        this.awardSource = awardSource;
    }

    /**
     * Bypasses the source and the index, so getCurrentIndex and the buttons keep their earlier
     * state.
     */
    public void setAward( Award award ) {
        detailView.setAward(award);
    }

    public void setButtonsVisibility(int visibility) {
        // Also applies to the position label, overriding the showPosition attribute.
        leftButton.setVisibility(visibility);
        rightButton.setVisibility(visibility);
        positionTextView.setVisibility(visibility);
    }
}
