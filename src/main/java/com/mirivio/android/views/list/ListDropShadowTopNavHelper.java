/*
 * Tracks scrolling of a list, grid, custom adapter view or RecyclerView. It shows a drop shadow
 * while the first child sits above the top edge, and fades a go-to-top button in during touch or
 * fling scrolls and out when scrolling goes idle or returns to the first item. The constructor
 * finds both views, makes the button scroll to position 0, and registers itself as scroll listener
 * for the AbsListView and CustomAdapterView cases. fade() schedules a Timer task that animates
 * alpha on the UI thread, and the animation callbacks set canFadeIn.
 */
package com.mirivio.android.views.list;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.garridex.readerlibrary.flow.ui.OnScrollAdapter;
import com.garridex.readerlibrary.flow.views.CustomAdapterView;
import com.mirivio.android.ui.AppearingAnimationHandler;

import java.util.Timer;
import java.util.TimerTask;

public class ListDropShadowTopNavHelper extends OnScrollAdapter implements AppearingAnimationHandler {
	/**
	 * This is the last state from onScrollStateChanged. onScroll fades the button in only while
	 * this is touch or fling.
	 */
	private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * Cleared when an appearing animation starts and set again only when a fade-out ends, so no
	 * second fade-in starts until the button has faded out.
	 */
	private boolean canFadeIn = true;
	/**
	 * A go-to-top click turns this off so the scroll it starts does not fade the button back in.
	 * It turns back on at item 0 or when scrolling goes idle.
	 */
	private boolean canAnimate = true;
	private final Activity activity;
	private final View dropShadow;
	private Timer timer;
	private TimerTask animationTask;
	private final View goTop;
	private boolean smoothScrollToTop = true;
	private final ViewGroup absListView;

	private void setCanAnimate(boolean canAnimate) {
		this.canAnimate = canAnimate;
	}

	public ListDropShadowTopNavHelper(final Activity activity, final View root, final ViewGroup absListView, final int goTopID, final int shadowID, boolean smoothScroll) {
		this.activity = activity;
		this.absListView = absListView;
		smoothScrollToTop = smoothScroll;
		// A null root means both views are looked up in the activity.
		goTop = root == null ? activity.findViewById(goTopID) : root.findViewById(goTopID);
		goTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				setCanAnimate(false);
				if (smoothScrollToTop) {
					if (absListView instanceof AbsListView) {
						((AbsListView) absListView).smoothScrollToPosition(0);
					} else if (absListView instanceof CustomAdapterView) {
						((CustomAdapterView) absListView).scrollToTop();
					} else if (absListView instanceof RecyclerView) {
						((RecyclerView) absListView).smoothScrollToPosition(0);
					}
				} else {
					// The non-smooth jump differs by type. A ListView selects the first item after
					// its headers, other AbsListViews select position 0, and a RecyclerView
					// scrolls at once.
					if (absListView instanceof ListView)
						((ListView) absListView).setSelectionAfterHeaderView();
					else if (absListView instanceof AbsListView) //for all kinds of grids
						((AbsListView) absListView).setSelection(0);
					else if (absListView instanceof RecyclerView) {
						((RecyclerView) absListView).scrollToPosition(0);
					}
				}
			}
		});
		dropShadow = root == null ? activity.findViewById(shadowID) : root.findViewById(shadowID);
		if (absListView instanceof AbsListView) {
			((AbsListView) absListView).setOnScrollListener(this);
		} else if (absListView instanceof CustomAdapterView) {
			((CustomAdapterView) absListView).setOnScrollListener(this);
		}
	}

	public ListDropShadowTopNavHelper(final Activity activity, final View root, final ViewGroup absListView, final int goTopID, final int shadowID) {
		this(activity, root, absListView, goTopID, shadowID, true);
	}

	public void setSmoothScrollToTop(boolean smoothScroll) {
		smoothScrollToTop = smoothScroll;
	}

	public void hide() {
		dropShadow.setVisibility(View.INVISIBLE);
		goTop.setVisibility(View.INVISIBLE);
	}

	protected int getListSize() {
		if (absListView instanceof AbsListView) {
			return ((AbsListView) absListView).getAdapter().getCount();
		} else if (absListView instanceof CustomAdapterView) {
			return ((CustomAdapterView) absListView).getAdapter().getCount();
		} else if (absListView instanceof RecyclerView) {
		    return ((RecyclerView) absListView).getAdapter().getItemCount();
		} else {
			return 0;
		}
	}

    @Override
	public void onScroll(ViewGroup view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
		// An empty adapter hides both views whatever the scroll offset.
		if (getListSize() == 0) {
			dropShadow.setVisibility(View.INVISIBLE);
			goTop.setVisibility(View.INVISIBLE);
		} else {
			final View v = view.getChildAt(0);
			// A negative top means content has moved under the nav: a top of -12 shows the shadow,
			// and 0 hides it.
			final int top = (v == null) ? 0 : v.getTop();
			dropShadow.setVisibility(top < 0 ? View.VISIBLE : View.INVISIBLE);
			if (firstVisibleItem == 0) {
				if (goTop.getVisibility() == View.VISIBLE) {
					fade(false);
				}
				canAnimate = true;
			} else {
				// Away from item 0 the button can only fade in during active scrolling. The idle
				// case is handled in onScrollStateChanged.
				switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						// A pending delayed fade-out is dropped so that continued scrolling keeps
						// the button up.
						if (animationTask != null) {
							animationTask.cancel();
							animationTask = null;
						}
						if (canFadeIn && canAnimate) {
							if (goTop.getVisibility() == View.INVISIBLE) {
								fade(true);
							}
						}
						break;
				}
			}
		}
	}

    @Override
	public void onScrollStateChanged(ViewGroup view, final int scrollState) {
		this.scrollState = scrollState;
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			canAnimate = true;
			if(goTop.getVisibility() == View.VISIBLE){
				fade(false);
			}
		}
	}

	@Override
	public void handleAppearingAnimationStart(final boolean fadeIn) {
		if (fadeIn) {
			this.goTop.setVisibility(View.VISIBLE);
		}
		canFadeIn = false;
	}

	@Override
	public void handleAppearingAnimationEnd(final boolean fadeIn) {
		if (!fadeIn) {
			this.goTop.setVisibility(View.INVISIBLE);
		}
		canFadeIn = !fadeIn;
	}

	/**
	 * Cancels any pending task and timer, then schedules the alpha animation on a new Timer. A
	 * fade-in starts at once and a fade-out after 1000 ms. Once the task posts, it cancels its own
	 * timer and clears animationTask only if no newer fade has replaced it.
	 */
	private void fade(final boolean fadeIn) {
		if (animationTask != null) animationTask.cancel();
		if (timer != null) timer.cancel();
		final Timer taskTimer = new Timer();

		final int time = fadeIn ? 0 : 1000;
		animationTask = new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(() -> {
					float targetAlpha = fadeIn ? 1.0f : 0.0f;
					goTop.animate().alpha(targetAlpha).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(Animator animation) {
							handleAppearingAnimationStart(fadeIn);
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							handleAppearingAnimationEnd(fadeIn);
						}
					});
					taskTimer.cancel();
					if (animationTask == this) animationTask = null;
				});
			}
		};
		timer = taskTimer;
		if (animationTask != null) {
			timer.schedule(animationTask, time);
		}
	}
}
