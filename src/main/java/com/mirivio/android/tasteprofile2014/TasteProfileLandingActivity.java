package com.mirivio.android.tasteprofile2014;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.tw.R;

/**
 * This activity is the landing page for the new Taste Profile
 * experience. The user can either skip it or start answering questions.
 *
 */
public class TasteProfileLandingActivity extends KoboActivity {

    private TextView mSkip;
    private TextView mStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taste_profile_2014_layout);
        init();
        // Page views are tracked here by hand, which is why getTrackingPageName returns null.
        Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.TASTE_PROFILE_LANDING);
    }

    private void init() {
        mSkip = (TextView)findViewById(R.id.taste_profile_landing_skip);
        mSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping only records a page view and closes this page; no question screen is
                // opened.
                Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.TASTE_PROFILE_SKIP);
                finish();
            }
        });

        mStart = (TextView)findViewById(R.id.taste_profile_landing_start);
        mStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationHelper.INSTANCE.goToTasteProfileQuestionActivity(TasteProfileLandingActivity.this);
            }
        });
    }

    /**
     * Only the pair 254/259 closes this page. The questions activity sets result 259 when every
     * question is answered. Any other result goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // close this activity if the taste profile was completed.
        if (requestCode == 254 && resultCode == 259) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // isFinishing() is false when the activity is destroyed for recreation, so the tile is
        // updated only when the user actually leaves.
        super.onDestroy();

        // if we are closing this activity AND the user should still
        // see taste profile, then update the CTA tile.
        if (isFinishing() && UserProvider.getInstance().shouldSeeTasteProfile()) {
            TasteProfileHelper.updateCTATile(false);
        }
    }

    @Override
    public String getTrackingPageName() {
        // page views are tracked explicitly in onCreate.
        return null;
    }
}
