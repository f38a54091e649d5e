/*
 * Shows a phone-style settings bar, a row of anchor buttons, and fades it in and out through four
 * states: GONE, PENDING_SHOW, SHOWN and PENDING_CLOSE. Show and hide requests from onShowOverlay,
 * onHide and onScrubberShow all go through changeBar. It starts a 250 ms fade only when leaving a
 * settled state; a request during a fade just flips the pending state. onAnimationComplete then
 * settles to whichever pending state is current. Opening the popup hides the row at once, and
 * closing it stores settings once a show has loaded them.
 */
package com.mirivio.android.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mirivio.android.tw.R;
import com.mirivio.android.ui.AppearingAnimationHandler;
import com.mirivio.android.ui.InteractionType;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingBarView extends AbstractSettingView {

	/**
	 * Starts as GONE so that the first show request takes the full fade-in path in changeBar.
	 */
	private BarStatus barStatus = BarStatus.GONE;
	
	private LinearLayout container;
	
	/**
	 * Set by the first real show and never cleared in this class, so from then on every popup
	 * close stores settings.
	 */
	private boolean hasLoadedSettings;
	
	public SettingBarView(Context context) {
		super(context);
	}

	public SettingBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingBarView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	        // addComponentView appends into this container, so components can only be added after
	        // inflation has finished.
	        container = (LinearLayout)findViewById(R.id.setting_buttons_inner_container);
	    }

	@Override
	public boolean isTablet() {
		return false;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.reading_app_settings_bar;
	}

	@Override
	protected boolean isAnimating() {
		// Only the two pending states count as animating; SHOWN and GONE are settled.
		return barStatus == BarStatus.PENDING_CLOSE || barStatus == BarStatus.PENDING_SHOW;
	}
	@Override
    protected void addDefaultLayoutParam(RelativeLayout.LayoutParams params) {
        super.addDefaultLayoutParam(params);
        // The bar spans the full width, takes its content's height and is pinned to the parent's
        // left edge.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	}
	
	@Override
    public List<AnchoredSettingComponent> initializeComponents(final Context context, SettingController controller) {
        List<AnchoredSettingComponent> components = new ArrayList<AnchoredSettingComponent>();
        // Anchor toggling lets the controller record the scrubber as active, so a second tap on
        // its anchor reaches showSettings with current == next and closes it.
        components.add(new ScrubberTaskComponent(context, controller, R.id.setting_main_scrubber_button).setAnchorToggle(true));
        return components;
    }

	@Override
	public void addComponentView(AnchoredSettingComponent component) {
		// Add component view to our internal container
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching and added below; the id is the component's anchor ID, which
		// lets the controller find the button later with findViewById.
		ImageView componentView = (ImageView) inflater.inflate(R.layout.bar_setting_component, container, false);
		componentView.setImageResource(component.getBarIcon());
		componentView.setId(component.getAnchorID());
        container.addView(componentView);
        
		// Add a spacer distributing weight in between buttons 
		View spacer = new View(getContext());
		// Zero width, one pixel high, weight 1: every button is followed by a spacer that takes an
		// equal share of spare width. With one button, the spacer fills the rest and the button
		// sits at the left.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 1, 1);
		container.addView(spacer, params);

	}

    @Override
    public void setAnchorSelected(AnchoredSettingComponent component, boolean selected) {
        component.setAnchorSelected(selected);
    }

    @Override
    protected synchronized void onPopupChange(boolean opened) {
        if (opened) {
            // Opening a popup hides the row with no animation and marks it GONE, so the next show
            // runs the fade-in path again.
            View buttonView = findViewById(R.id.setting_buttons_container);
            barStatus = BarStatus.GONE;
            buttonView.setVisibility(View.GONE);
            listener.onSettingsRequestedHideOverlays(this);
        } else {
            // Settings are stored only if a show has loaded them earlier.
            if (hasLoadedSettings) {
                controller.getSettingsManager().store();
                listener.onHideSettings(this);
            }
        }
        super.onPopupChange(opened);
    }
    
    @Override
    public boolean linkScrubber() {
        // The scrubber is linked exactly while the bar counts as active.
        return isActive();
    }

	@Override
	public void onHide() {
		changeBar(false);
	}

	@Override
	public void onShowOverlay(InteractionType type) {
		// Only these four interaction types bring the bar up; any other type leaves it as it is.
		switch (type) {
		case ACTION_KEY:
		case TAP:
		case INFORMATION_DISPLAY:
		case EXIT_IMMERSIVE_MODE:
			changeBar(true);
			break;
		default:
			break;
		}
	}
	
    @Override
    public boolean isActive() {
    	// PENDING_SHOW already counts as active and PENDING_CLOSE no longer does.
    	return !(barStatus == BarStatus.GONE || barStatus == BarStatus.PENDING_CLOSE);
    }
	
	private synchronized void changeBar(final boolean show) {
		
		final View buttonView = findViewById(R.id.setting_buttons_container);
		
	        // The bar becomes unclickable when it's about to fade. When shown, it's clickable
		if (show) {
		    // Clickability follows the request before any state check, so a hide disables clicks
		    // even when the bar is already going away.
		    setClickable(true);
		} else {
		    setClickable(false);
		}
		
		/**
		 * Do nothing if the state is already in the desired one, 
		 * otherwise set the new state to be morphing into: 
		 * {@link SettingBarView.BarStatus.PENDING_SHOW} or 
		 * {@link SettingBarView.BarStatus.PENDING_CLOSE}
		 */
		if (show) {
			switch (barStatus) {
			case GONE:
				// INVISIBLE rather than GONE keeps the row in layout, so it has a size when the
				// fade starts.
				buttonView.setVisibility(View.INVISIBLE);	// make it invisible so the animation starts
				requestLayout(); // update position/size before starting animation
				barStatus = BarStatus.PENDING_SHOW;
				break;
			case PENDING_CLOSE:
				// A fade-out is running: retargeting it is enough, because its end handler reads
				// PENDING_SHOW and makes the row VISIBLE and SHOWN.
				barStatus = BarStatus.PENDING_SHOW;
				return;
			case SHOWN:
			case PENDING_SHOW:
				return;
			}
		} else {
			switch(barStatus) {
			case GONE:
			case PENDING_CLOSE:
				return;
			case SHOWN:
				barStatus = BarStatus.PENDING_CLOSE;
				break;
			case PENDING_SHOW:
				// A fade-in is running: its end handler will now read PENDING_CLOSE and settle to
				// GONE.
				barStatus = BarStatus.PENDING_CLOSE;
				return;
			}
		}
		
		if (show) {
			// Reached only on the GONE to PENDING_SHOW transition, so settings load once per real
			// show.
			controller.getSettingsManager().load();
			hasLoadedSettings = true;
		}
		
		
        // Get the animation from the handler
		Animation animation = UIHelper.INSTANCE.createFadeAnimation(new AppearingAnimationHandler() {

            public void handleAppearingAnimationStart(boolean show){
			}
			
			// Settling happens only here, after the 250 ms fade; the start callback does nothing.
			public void handleAppearingAnimationEnd(boolean show){
			    SettingBarView.this.onAnimationComplete(buttonView);
			}
		}, show, 250);
		
		// Act according to desired state
		buttonView.startAnimation(animation);
		
		if (show) {
			invalidate();
			listener.onShowSettings(this);
		} else {
			if (!isShowingPanel()) { // Don't trigger listener method if hide scrubber is about to be called
				listener.onHideSettings(this);
			}
		}

		
 }
	
	@Override
	public void linkBubbleAndAnchor(View bubble, View anchor) {
	    // Do nothing, don't need postranslation for setting bar	
	}
	

	@Override
	protected synchronized void onScrubberShow(SettingComponent scrubber,
			SettingComponent lastComponent) {
		// The bar is hidden first, and the superclass then shows the scrubber.
		changeBar(false); // hide this view, chain to hide scrubber
		super.onScrubberShow(scrubber, lastComponent);
		
	}

	@Override
	protected void onScrubberClose(SettingComponent scrubber, SettingComponent settingComponent) {
		// Do nothing		
	}

	
	/**
	 * Completes the animation for start/hide
	 * 
	 * @param buttonView
	 * 			the view that was animated
	 */
	private synchronized void onAnimationComplete(View buttonView) {
		// The final state comes from the current status, not from the direction of the fade that
		// just ended, so requests made mid-fade win.
		boolean pending = barStatus == BarStatus.PENDING_SHOW;
		barStatus = pending ? BarStatus.SHOWN : BarStatus.GONE;
		buttonView.setVisibility(pending ? View.VISIBLE : View.GONE);
		if (!pending) {
			// After hiding, layout is requested and the controller's active component is
			// unselected.
			requestLayout();
			controller.unselectActive();
		}

	}
	
	
	@Override
	public Animation getCustomBubbleViewAnimation(boolean show) {
		// Show slides from one own height below (1) up to place (0); hide does the reverse, over
		// 300 ms.
		float fromY = show ? 1f : 0f;
		float toY = show ? 0f : 1f;
		TranslateAnimation slideAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		slideAnimation.setDuration(300L);
		return slideAnimation;
	}

	@Override
	public boolean hasBubbleViewAnimation(boolean show, boolean isFirstPopupFromClosed) {
		// Always true, so the controller always asks for the slide above instead of its own fade.
		return true;
	}

	@Override
	public void setNightMode(boolean nightMode) {
		// Do nothing
		
	}
	
	private enum BarStatus {
		SHOWN, GONE, PENDING_CLOSE, PENDING_SHOW
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// If not in popup but need to show bubbleview
		View buttonView = findViewById(R.id.setting_buttons_container);
		// With no popup showing, the bar measures as the button container alone; otherwise the
		// superclass measures.
		if (!isShowingPopup.get() && buttonView != null) {
		    buttonView.measure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(buttonView.getMeasuredWidth(), buttonView.getMeasuredHeight());
		} else {
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
    }


	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// If not in popup but need to show bubbleview
		View buttonView = findViewById(R.id.setting_buttons_container);
		if (!isShowingPopup.get() && buttonView != null) {
		    // Local coordinates: the container fills this view's own width r - l and height b - t.
		    buttonView.layout(0, 0, r - l, b - t);
		} else {
		    super.onLayout(changed, l, t, r, b);
		}        
    }	
	    @Override
    public void handleClose() {
	    super.handleClose();
	    // Closing also disables clicks, as a hide in changeBar does.
	    setClickable(false);
    }

    @Override
    public void onImmersiveMode(boolean isImmersiveMode) {
        // In immersive mode the parent loses its padding; otherwise it is padded right and bottom
        // by the navigation bar sizes.
        if (isImmersiveMode) {
            ((View) this.getParent()).setPadding(0,0,0,0);
        } else {
            ((View) this.getParent()).setPadding(0,0,DeviceUtil.getVerticalNavigationBarWidth(),DeviceUtil.getHorizontalNavigationBarHeight());
        }
    }
	
}
