/*
 * Runs a collapsible settings menu whose component buttons are inflated into a list container. The
 * show button and a scrubber component are registered in initializeComponents. Open and close go
 * through menuVisibility using compareAndSet. This class moves the state only into PENDING or
 * MARKED_FOR_CLOSE and never sets SHOWN or HIDDEN after construction. The animation itself is done
 * in menuButtonAnimation, which subclasses implement. Immersive-mode changes animate the bottom
 * padding and close any active component.
 */
package com.mirivio.android.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirivio.android.tw.R;
import com.mirivio.android.ui.InteractionType;
import com.mirivio.android.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class for all collapsible setting menus
 */
public abstract class CollapsibleSettingView extends AbstractSettingView {
	
	/**
	 * List that receives the component icons, looked up in onFinishInflate.
	 */
	private LinearLayout container;
	
	public CollapsibleSettingView(Context context) {
		super(context);
	}
	
	public CollapsibleSettingView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	    
	public CollapsibleSettingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
    protected int getLayoutID() {
        return R.layout.reading_app_settings_menu;
    }
	
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        container = (LinearLayout)findViewById(R.id.setting_menu_list_container);
        // Bottom padding at inflation, used as the baseline for the immersive-mode padding
        // animations.
        mOriginalPadding = getPaddingBottom();
    }

	/**
	 * PENDING means an open or close animation is running. MARKED_FOR_CLOSE means a close was
	 * requested while an open animation was still running.
	 */
	protected enum MenuVisibility {
		SHOWN, HIDDEN, PENDING, MARKED_FOR_CLOSE
	};

	/**
	 * Held atomically so that each transition happens only from the expected state.
	 */
	protected final AtomicReference<MenuVisibility> menuVisibility = new AtomicReference<MenuVisibility>(MenuVisibility.HIDDEN);

	@Override
	public boolean isTablet() {
		return true;
	}

	/**
	 * Sets the drawable level of each anchored ImageView, 1 for night and 0 for day. Anchors that
	 * are not ImageViews are skipped.
	 */
	@Override
	public void setNightMode(boolean isNightMode) {
		AnchoredSettingComponent[] comps = controller.getSettingComponents();
		for (AnchoredSettingComponent comp: comps) {
            View v = comp.getAnchoredView();
            if (v instanceof ImageView) {
                ImageView view = (ImageView) v;
                view.getDrawable().setLevel(isNightMode ? 1 : 0);
            }
		}
	}

	@Override
	protected boolean isAnimating() {
		return (menuVisibility.get() == MenuVisibility.PENDING);
	}

    @Override
    public Animation getCustomBubbleViewAnimation(boolean show) {
        return null;
    }

    @Override
	public boolean hasBubbleViewAnimation(boolean show, boolean isFirstPopupFromClosed) {
		// The bubble animates only when it opens from a fully closed state.
		return (show && isFirstPopupFromClosed);
	}

    ShowMenuItemsComponent showButton;

	/**
	 * The show button is kept in a field so that addComponentView, handleBackPressed and
	 * setAnchorSelected can single it out.
	 */
	@Override
    public List<AnchoredSettingComponent> initializeComponents(Context context, SettingController controller) {
	    final List<AnchoredSettingComponent> result = new ArrayList<AnchoredSettingComponent>();

	    showButton = new ShowMenuItemsComponent(context, controller, R.id.setting_main_menu_button);
	    result.add(showButton);

	    result.add(new ScrubberTaskComponent(context, controller, R.id.setting_main_scrubber_button).setAnchorToggle(true));
	    return result;
	}

	@Override
    public void addComponentView(AnchoredSettingComponent comp) {
		// The show button gets no icon in the list. Every other view is inserted at index 0, so
		// components added later appear before earlier ones.
		if (comp != showButton) {
			View view = createComponentView(comp);
			container.addView(view, 0);
		}
    }

    protected View createComponentView(AnchoredSettingComponent comp) {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the container for its layout params but not attached. The view's id
        // becomes the component's anchor ID.
        ImageView view = (ImageView)inflater.inflate(R.layout.collapsible_setting_component, container, false);
        view.setImageResource(comp.getMenuIcon());
		view.setId(comp.getAnchorID());
		return view;
    }

	@Override
	protected void onPopupChange(boolean isShowing) {
	    super.onPopupChange(isShowing);
	}
	
	@Override
	public void onHide() {
		// Hiding reuses the close path with the show button as the closing component.
		closeMenu(showButton);
	}

	/**
	 * Returns false so the back press is not consumed when nothing, or only the show button, is
	 * active. Otherwise it asks the controller to close the active component.
	 */
	@Override
	public boolean handleBackPressed() {
		AnchoredSettingComponent comp = controller.getActive();
		if (comp == null || comp == showButton) {
		    return false;
		}

		controller.onUserCloseRequest();
		return true;
	}
	@Override
	public void onShowOverlay(InteractionType props) {
		// Only taps, the action key and leaving immersive mode toggle the menu. Other interaction
		// types are ignored.
		switch(props) {
		case TAP:
		case ACTION_KEY:
		case EXIT_IMMERSIVE_MODE:
			toggleOverlay();
			break;
		default:
			break;
		}
	}

	/**
	 * From HIDDEN it moves to PENDING, highlights every anchor, starts the open animation and
	 * notifies the listener. From any other state it falls through to closeMenu.
	 */
	private void toggleOverlay() {
		if(menuVisibility.compareAndSet(MenuVisibility.HIDDEN, MenuVisibility.PENDING)) {
			ViewGroup list = (ViewGroup)findViewById(R.id.setting_menu_list_container);
			if(list != null) {
				AnchoredSettingComponent[] comps = controller.getSettingComponents();
				for(AnchoredSettingComponent comp:comps) {
					comp.setAnchorSelected(true);
				}
				menuAnimation(showButton, list, true);
				listener.onShowSettings(this);
			}
		}
		else {
			closeMenu(showButton);
		}
	}

	/**
	 * Selecting a component other than the show button highlights only that one. For example, with
	 * three components, selecting the second gives false, true, false. Deselecting, or selecting
	 * the show button, highlights all of them.
	 */
	@Override
	public void setAnchorSelected(AnchoredSettingComponent comp, boolean selected) {
		AnchoredSettingComponent[] comps = controller.getSettingComponents();
		if(selected && comp != showButton) {
			for(AnchoredSettingComponent component:comps) {
				// Only the given component stays selected
				component.setAnchorSelected((component == comp));
			}
		}
		else {
			for(AnchoredSettingComponent component:comps) {
				component.setAnchorSelected(true);
			}
		}
	}

	/**
	 * During an opening animation (PENDING) the state becomes MARKED_FOR_CLOSE and no animation is
	 * started here. From SHOWN it becomes PENDING and the close animation starts. HIDDEN and
	 * MARKED_FOR_CLOSE lead to no action, and so does a missing list.
	 */
	protected void closeMenu(final AnchoredSettingComponent comp) {
		final ViewGroup list = (ViewGroup)findViewById(R.id.setting_menu_list_container);
		if(list != null && !menuVisibility.compareAndSet(MenuVisibility.PENDING, MenuVisibility.MARKED_FOR_CLOSE)) {
			if(menuVisibility.compareAndSet(MenuVisibility.SHOWN, MenuVisibility.PENDING)) {
				menuAnimation(comp, list, false);
			}
		}
	}

	/**
	 * Tells the listener that the settings menu is hidden.
	 */
	protected void finishClosing() {
		listener.onHideSettings(this);
	}

	@Override
	public boolean linkScrubber() {
	    // The scrubber is linked only while the menu is fully shown, not while it is animating.
	    if(menuVisibility.get() != MenuVisibility.SHOWN) {
	        return false;
	    }
	    return super.linkScrubber();
	}

	@Override
	public boolean isActive() {
		// Counts as active while the menu is shown or animating, but not when it is hidden or
		// marked for close.
		return (menuVisibility.get() != MenuVisibility.HIDDEN &&
				menuVisibility.get() != MenuVisibility.MARKED_FOR_CLOSE);
	}

	private int mOriginalPadding;

	/**
	 * Entering immersive mode slides the bottom padding from its current value back to
	 * mOriginalPadding. For example, 150 to 24 is a drop of 126, giving 87 halfway. Leaving it
	 * grows the padding from 0 to the original value plus the navigation bar height. For example,
	 * 24 + 48 gives 72. It then closes and unselects any active component.
	 */
	@Override
	public void onImmersiveMode(boolean inImmersiveMode) {
		if (inImmersiveMode) {
			final int currentPadding = getPaddingBottom();
			if (currentPadding != mOriginalPadding) {
				final int padding = currentPadding - mOriginalPadding;

				Animation a = new Animation() {
					@Override
					protected void applyTransformation(float intp, Transformation t) {
						setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), currentPadding - (int)(padding * intp));
					}
				};
				a.setDuration(350);
				clearAnimation();
				startAnimation(a);
			}
		} else {
			final int padding = mOriginalPadding + DeviceUtil.getHorizontalNavigationBarHeight();

			Animation a = new Animation() {
				@Override
				protected void applyTransformation(float intp, Transformation t) {
					setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), (int)(padding * intp));
				}
			};
			a.setDuration(150);
			clearAnimation();
			startAnimation(a);

			if (controller.getActive() != null) {
				closeActive();
			}
			controller.unselectActive();
		}
	}

	/**
	 * Serves as the menu button. Showing it toggles the overlay as a tap would, its highlight
	 * never changes, and closing it does nothing.
	 */
	public class ShowMenuItemsComponent extends TaskComponent {
		public ShowMenuItemsComponent(Context context, SettingController controller, int anchorID) {
			super(context, controller, anchorID, 0, R.drawable.settings_menu_level_list_menu);
		}

		@Override
		public void setAnchorSelected(boolean isSelected) {
		    // Explicitly don't change selection
		}

		@Override
		public void onShow(SettingComponent prev) {
			onShowOverlay(InteractionType.TAP);
		}

		@Override
		public void onClose(SettingComponent next) {
			
		}
	}

	/**
	 * A close first asks the controller to close any open bubble, passing the button animation as
	 * a callback. If closeBubble returns false, the button animation is started directly. An open
	 * starts the button animation at once.
	 */
	protected void menuAnimation(final AnchoredSettingComponent comp, final ViewGroup view, final boolean showMenu) {
	    if(!showMenu) {
            boolean animating = controller.closeBubble(new Runnable() {
                @Override
                public void run() {
                    menuButtonAnimation(comp, view, showMenu);
                }
            });
            if(!animating) {
                menuButtonAnimation(comp, view, showMenu);
            }
	    }
	    else {
	        menuButtonAnimation(comp, view, showMenu);
	    }
	}

	/**
	 * Performs the actual open or close animation of the menu list for the given component.
	 */
	protected abstract void menuButtonAnimation(final AnchoredSettingComponent comp, final ViewGroup view, final boolean showMenu);
}
