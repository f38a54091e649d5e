/*
 * First-time tutorial of three pages, covering tapping right, tapping left and tapping the center
 * to control reading. The Done button shows only after the final page has been seen. Skipping and
 * finishing both close the screen and record different analytics events.
 */
package com.mirivio.android.reading.epub3;

import android.view.View;

import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.screens.BaseFullScreenFTEActivity;
import com.mirivio.android.tw.R;

import java.util.ArrayList;
import java.util.List;

public class ReadingExperienceFullScreenFTEActivity extends BaseFullScreenFTEActivity {
    @Override
    protected void updateButtons() {
        super.updateButtons();
        // INVISIBLE rather than GONE, so the button keeps its space in the layout before the last
        // page.
        mFTEDone.setVisibility(mHasSeenFinalScreen ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onFTESkip() {
        finish();
        Analytics.trackFteRxFteSkip();
    }

    @Override
    public void onFTECompleted() {
        finish();
        Analytics.trackFteRxFteFinished();
    }

    @Override
    public void onPageSelected(int position) {}

    @Override
    public List<PageDataHolder> getPageDataHolderList() {
        List<PageDataHolder> pageDataHolderList = new ArrayList<PageDataHolder>(3);
        pageDataHolderList.add(new PageDataHolder(R.drawable.fte_page_right, 0, R.string.reading_controls_fte_tap_right));
        pageDataHolderList.add(new PageDataHolder(R.drawable.fte_page_left, 0, R.string.reading_controls_fte_tap_left));
        pageDataHolderList.add(new PageDataHolder(R.drawable.fte_tap_center, 0, R.string.reading_controls_fte_tap_center));
        return pageDataHolderList;
    }
}
