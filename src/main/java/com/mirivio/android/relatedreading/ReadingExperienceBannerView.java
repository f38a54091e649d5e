/*
 * A banner showing a swipeable pager of cards, with a dot indicator, a message line and a close
 * button. Cards added through addView go into a DynamicPagerAdapter and are found again by tag.
 * Page selections reach an inner listener through the indicator, and it forwards each one to the
 * delegate only when the page is higher than any reached since the last show. Show and hide run a
 * 250 ms fade. The banner consumes every touch itself.
 */
package com.mirivio.android.relatedreading;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aquafadas.utils.widgets.viewpager.transformer.DepthPageTransformer;
import com.mirivio.android.library.DynamicPagerAdapter;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.AppearingAnimationHandler;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.DeviceUtil;
import com.viewpagerindicator.CirclePageIndicator;

public class ReadingExperienceBannerView extends RelativeLayout {

	private TextView message;
	private View closeButton;
	private DynamicPagerAdapter pagerAdapter;
	private CirclePageIndicator pageIndicator;
	private ViewPager pager;
	private SimpleOnPageChangeListener delegatePageChangeListener;
	private PageChangeListener pageChangeListener;
	private Runnable onCloseAction;

	public ReadingExperienceBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Inflating with this as root attaches the layout as children, so the findViewById calls
		// below search inside the banner.
		inflate(context, R.layout.frictionless_reading_layout, this);
		
		// Look up the widgets.
		message = (TextView) findViewById(R.id.frictionless_reading_message);
        pager = (ViewPager) findViewById(R.id.frictionless_reading_viewpager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.frictionless_reading_viewpager_indicator);
        UIHelper.INSTANCE.styleCirclePageIndicator(getResources(), pageIndicator);
        pageIndicator.setPageColor(getResources().getColor(R.color.grey_B2));

        pagerAdapter = new DynamicPagerAdapter();
        pager.setAdapter(pagerAdapter);
        
        pageIndicator.setViewPager(pager);
        
        pageChangeListener = new PageChangeListener();
        // setViewPager makes the indicator the pager's own listener and forwards events to the one
        // set here, so the listener is attached to the indicator. Setting one on the pager
        // directly would replace the indicator's.
        pageIndicator.setOnPageChangeListener(pageChangeListener);

		pager.setPageTransformer(true, new DepthPageTransformer());

		closeButton = findViewById(R.id.frictionless_reading_close);
		closeButton.setOnClickListener(view -> {
            // With no animation attached the banner fades out. With an animation and the banner
            // not visible, the animation is cancelled and the banner fades out. With an animation
            // while visible, hide is skipped. onCloseAction runs in all three cases.
            Animation anim = ReadingExperienceBannerView.this.getAnimation();
            if(anim == null){
                hide(true);
            } else if(getVisibility()!= View.VISIBLE){
                anim.cancel();
                hide(true);
            }

            if (onCloseAction != null) {
                onCloseAction.run();
            }
        });

		updateAppearance();
	}
	
	public void setTitleText(String title) {
		message.setText(title);
	}
	
	public void setOnCloseAction(Runnable action) {
		onCloseAction = action;
	}
	
	public void setOnPageChangeListener(SimpleOnPageChangeListener listener) {
		delegatePageChangeListener = listener;
	}

	public int getCurrentPage() {
		return pager.getCurrentItem();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Consume all touch events so they don't reach the views behind the banner.
		return true;
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapply the side margins after a configuration change.
		int margins = getResources().getDimensionPixelSize(R.dimen.frictionless_reading_view_margin);
		// This cast assumes the parent layout supplies MarginLayoutParams.
		MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
		params.leftMargin = margins;
		params.rightMargin = margins;
	}

	/**
	 * Reads the night-mode setting each time it is called, so colours change only when a caller
	 * invokes it; the constructor applies it once.
	 */
	public void updateAppearance() {
		Resources res = getResources();
		
		// Set dark versus light backgrounds depending on whether night mode is being used or not.
		boolean nightMode = SettingsHelper.getInstance().isNightModeOn();
		setBackgroundColor(res.getColor(nightMode ? R.color.grey_87 : R.color.lightest_grey));
		message.setTextColor(res.getColor(nightMode ? android.R.color.white : R.color.grey_59));
	}

	public void addView(ViewGroup view) {
		pagerAdapter.addView(view);
        // The indicator becomes visible when the second card is added (count 2) and is never
        // hidden here.
        if(getNumRelatedReads() > 1) {
            pageIndicator.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * Looks the card up by its adapter tag; FrictionlessReadingController checks content ids this
	 * way.
	 */
	public boolean contains(String content_id) {
        return pagerAdapter.containsTag(content_id);
	}
	
	public int getNumRelatedReads() {
		return pagerAdapter.getCount();
	}

	public void hide(boolean withAnimation) {
		if(withAnimation){
			doAnimation(false);
		} else {
			setVisibility(View.GONE);
		}
	}

	public void show(boolean withAnimation) {
		// Resetting lets pages be reported again after each show; for example, page 1 is forwarded
		// once more even if it was reached before the banner was hidden.
		pageChangeListener.reset();
		if(withAnimation){
			doAnimation(true);
		} else {
			setVisibility(View.VISIBLE);
		}
	}
	
	public void setCloseButtonEnabled(boolean enabled) {
		closeButton.setVisibility(enabled ? VISIBLE : View.GONE);
	}

	private synchronized void doAnimation(final boolean isAppearing) {

		Animation animation = UIHelper.INSTANCE.createFadeAnimation(new AppearingAnimationHandler() {

			@Override
			public void handleAppearingAnimationStart(boolean shouldAppear) {
				// Both fade-in and fade-out make the banner visible at the start so the fade can
				// be seen.
				setVisibility(View.VISIBLE);
			}

			@Override
			public synchronized void handleAppearingAnimationEnd(boolean isViewAppearing) {
				// After a fade-out the banner becomes GONE. After a fade-in it is set VISIBLE
				// except on a phone in landscape, where it keeps the VISIBLE set at the start.
				if(!isViewAppearing || DeviceUtil.isTabletDevice() || !DeviceUtil.isLandscape()){
					setVisibility(isViewAppearing ? View.VISIBLE : View.GONE);
				}
			}

		}, isAppearing, 250);
		startAnimation(animation);
	}

	/**
	 * mHighestPosition starts at 0, so page 0 is never forwarded; the controller tracks it on show
	 * through getCurrentPage. Moving across pages 0, 1, 2, 1, 2 forwards 1 and 2 once each.
	 */
	private class PageChangeListener extends SimpleOnPageChangeListener {
		private int mHighestPosition = 0;
		@Override
		public void onPageSelected(int position) {
			if (position > mHighestPosition) {
				final SimpleOnPageChangeListener delegate = delegatePageChangeListener;
				if (delegate != null) {
					delegate.onPageSelected(position);
				}
				mHighestPosition = position;
			}
		}

		private void reset() {
			mHighestPosition = 0;
		}
	}
}
