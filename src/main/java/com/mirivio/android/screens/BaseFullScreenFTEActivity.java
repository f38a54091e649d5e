/*
 * Base for full-screen walkthrough screens: subclasses supply the page data list and handle page
 * selection, skipping and completion. init inflates the layout, binds views, builds one pager page
 * per data holder and attaches the indicator. The indicator's page listener records the selected
 * page and switches to the final-screen state once the last page is reached. onCreate runs init,
 * locks portrait on screens narrower than 600dp and records the orientation. A later orientation
 * change reruns init and restores the saved page, and because the final-screen flag is kept, the
 * buttons stay in their final state.
 */
package com.mirivio.android.screens;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mirivio.android.library.DynamicPagerAdapter;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.DeviceUtil;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

public abstract class BaseFullScreenFTEActivity extends KoboActivity {
    @Bind(R.id.view_pager)
    protected ViewPager mViewPager;

    @Bind(R.id.circle_page_indicator)
    protected CirclePageIndicator mPageIndicator;

    @Bind(R.id.skip_fte)
    protected View mSkip;

    @Bind(R.id.done_fte)
    protected TextView mFTEDone;

    /**
     * Once true it stays true, including across the re-init on rotation.
     */
    protected boolean mHasSeenFinalScreen = false;

    private DynamicPagerAdapter mPagerAdapter;
    /**
     * Kept so onConfigurationChanged can return to the same page after rebuilding the views.
     */
    private int mSelectedPage;
    private int mOrientation;

    @OnClick(R.id.done_fte)
    protected void onButtonClick() {
        onFTECompleted();
    }

    @OnClick(R.id.skip_fte)
    abstract protected void onFTESkip();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        // Only devices whose smallest width is below 600dp are held in portrait.
        if(!DeviceUtil.isSmallestWidthAtLeast600dp(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mOrientation = getResources().getConfiguration().orientation;
        // Set on every creation, so opening any subclass marks this FTE pref as shown.
        SettingsProvider.BooleanPrefs.SETTINGS_HAS_SHOWN_ANONYMOUS_FTE.put(true);
    }

    protected void init() {
        setContentView(R.layout.reading_experience_controls_fte);
        ButterKnife.bind(this);

        mPagerAdapter = new DynamicPagerAdapter();
        setupPagerViews();
        updateButtons();

        UIHelper.INSTANCE.styleCirclePageIndicator(getResources(), mPageIndicator);
        mPageIndicator.setPageColor(getResources().getColor(R.color.grey_B2));
        mPageIndicator.setViewPager(mViewPager);

        // Placed on the indicator after setViewPager, since the indicator receives the pager's
        // page changes and passes them on.
        mPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // For example, with four pages, selecting position 3 sets the flag.
                if (position == mPagerAdapter.getCount() - 1) {
                    mHasSeenFinalScreen = true;
                }
                updateButtons();
                mSelectedPage = position;
                BaseFullScreenFTEActivity.this.onPageSelected(mSelectedPage);
            }
        });
    }


    protected void updateButtons() {
        // Before the last page is seen, the buttons keep their layout state.
        if (mHasSeenFinalScreen) {
            mSkip.setVisibility(View.INVISIBLE);
            mFTEDone.setText(R.string.reading_controls_fte_got_it);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any change that keeps the orientation is ignored, so only rotation rebuilds the screen.
        if (newConfig.orientation == mOrientation) {
            return;
        }
        mOrientation = newConfig.orientation;

        // Rebuilds the layout, bindings and pager for the new orientation; the selected page and
        // final-screen flag survive because they are fields.
        init();
        mViewPager.setCurrentItem(mSelectedPage);
    }

    @Override
    public String getTrackingPageName() {
        // No analytics
        return null;
    }

    public abstract void onFTECompleted();

    public abstract List<PageDataHolder> getPageDataHolderList();

    public abstract void onPageSelected(int position);

    private void setupPagerViews() {
        mPagerAdapter.clear(mViewPager);

        List<PageDataHolder> pageDataHolderList = getPageDataHolderList();
        for (PageDataHolder pageDataHolder : pageDataHolderList) {
            // Pages appear in the order of the subclass's list.
            mPagerAdapter.addView(createFTEView(pageDataHolder.mImageId, pageDataHolder.mTitleTextId, pageDataHolder.mSummaryTextId));
        }
    }

    private ViewGroup createFTEView(int imageId, int titleTextId, int summaryTextId) {
        // Inflated with the pager's layout params but not attached; the adapter owns adding it.
        ViewGroup pagerView = (ViewGroup) getLayoutInflater().inflate(R.layout.reading_experience_fte_page, mViewPager, false);

        ImageView pagerImageView = (ImageView) pagerView.findViewById(R.id.fte_image);
        pagerImageView.setImageResource(imageId);

        TextView titleTextView = (TextView) ButterKnife.findById(pagerView, R.id.fte_title_text);
        if(titleTextId != 0) {
            titleTextView.setText(titleTextId);
        } else {
            // A missing title collapses its space, while a missing summary below stays INVISIBLE
            // and keeps its space, so the page layout does not shift.
            titleTextView.setVisibility(View.GONE);
        }

        TextView summaryTextView = (TextView) ButterKnife.findById(pagerView, R.id.fte_text);
        if(summaryTextId != 0) {
            summaryTextView.setText(summaryTextId);
        } else {
            summaryTextView.setVisibility(View.INVISIBLE);
        }

        return pagerView;
    }

    /**
     * Resource ids for one page; a zero title or summary id hides that text.
     */
    public static class PageDataHolder {
        public int mImageId;
        public int mTitleTextId;
        public int mSummaryTextId;

        public PageDataHolder(int imageId, int titleTextId, int summaryTextId) {
            mImageId = imageId;
            mTitleTextId = titleTextId;
            mSummaryTextId = summaryTextId;
        }
    }
}
