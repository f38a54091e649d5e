/*
 * Dialog that hosts an AwardDetailCarousel, either browsing an AwardSource by index or showing one
 * fixed award with navigation hidden. Each init call sets the content view again and rewires the
 * views, and onConfigurationChanged uses this to rebuild the layout while keeping the current
 * award. Either initWithIndex or initWithAward must run before a configuration change or
 * getCurrentAchievementId, since both read views that init looks up.
 */
package com.mirivio.android.readinglife.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.mirivio.android.readinglife.awardsengine.awards.Award;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.ConfigurationListenerDialog;

public class AwardDetailCarouselDialog extends ConfigurationListenerDialog {

    private AwardDetailCarousel detailFrame;
    private AwardDetailCarousel.AwardSource awardSource;
    private AwardDetailView detailView;
    private Activity activity;

    public AwardDetailCarouselDialog(Activity activity) {
        // With no source, only initWithAward can be used.
        this(activity, null);
    }

    public AwardDetailCarouselDialog(Activity activity, AwardDetailCarousel.AwardSource awardSource) {
        super(activity, R.style.LargeDialogStyle);
        this.activity = activity;
        this.awardSource = awardSource;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        this.setCancelable( true );
        this.setCanceledOnTouchOutside( true );
    }

    public void initWithIndex( int index ) {
        init();
        detailFrame.setAwardSource( awardSource );
        detailFrame.goToIndex( index );
    }

    public void initWithAward( Award award ) {
        init();
        detailFrame.setAward( award );
        detailFrame.setButtonsVisibility( View.GONE );
    }

    private void init() {
        setContentView( R.layout.award_detail_carousel_layout );

        detailFrame = (AwardDetailCarousel) findViewById( R.id.detail_frame );
        detailView = (AwardDetailView) findViewById( R.id.detail_view );
        // The detail view needs the activity before its share button can post anything.
        detailView.setActivity( activity );

        // Wire up the close button.
        ImageView closeDetailViewButton = (ImageView) findViewById( R.id.close_detail_view_button );
        closeDetailViewButton.setOnClickListener( v -> dismiss() );
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        // After initWithAward the carousel index stays at its default of 0, so when a source is
        // present the index path is chosen.
        int index = detailFrame.getCurrentIndex();
        Award award = detailFrame.getCurrentAward();

        if (awardSource != null && index >= 0 && index < awardSource.getAwardCount()) {
            initWithIndex( index );
        } else if (award != null) {
            initWithAward( award );
        }

        super.onConfigurationChanged( newConfig );
    }

    public String getCurrentAchievementId() {
        // Requires an award to have been shown, since the detail view's award is read without a
        // check.
        return detailView.getAward().getAchievementId();
    }
}
