/*
 * Coordinates a host's setting components, the bubble that shows a component's content, and the
 * row of anchor buttons. createUI builds the components through the host, looks up the views,
 * animates the button row and then reopens a component, and registers one broadcast receiver for
 * the components' intent filters. showSettings swaps the active component, toggles it closed when
 * it is requested again, and fills and animates the bubble for content components; closeBubble
 * animates the bubble out and hides it. The active component is kept as an index into the
 * component array (-1 for none) alongside a reference.
 */
package com.mirivio.android.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.BaseAnimationListener;
import com.mirivio.android.util.DeviceUtil;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SettingControllerImpl implements SettingController {

	private final Context context;
	private final SettingsManager settingsManager;
	/**
	 * Starts true; showSettings reads it before it shows anything.
	 */
	private final AtomicBoolean buttonsEnabled;
	
	private final SettingControllerHost host;

	/**
	 * Pairs registration with unregistration, so repeated bindListeners calls register only once
	 * until unbindListeners runs.
	 */
	private final AtomicBoolean isListeningToBroadcasts = new AtomicBoolean();
    /**
     * Number of filters registered; zero means there is nothing to unregister.
     */
    private int broadcastListenerCount = 0;
    

	/* Bubble view */
	private View bubbleView;
	private TextView bubbleTitle;
	private Animation bubbleViewAnimation;
	/* Content of bubble view */
    private View bubbleContent;
	private ViewGroup bubbleContainer;
	
	/* Bottom bar */
	private LinearLayout buttonsContainer;
	
	/* State */
	private AnchoredSettingComponent[] settingComponents;
	/**
	 * Set only for anchor components that toggle; showSettings compares it with the requested
	 * component to detect a second tap.
	 */
	private SettingComponent activeSettingComponent; 
	/**
	 * Index into settingComponents, or -1 when no component is active.
	 */
	private int currentComponentIndex;
	/**
	 * Read once by reopenLast and then reset to 0.
	 */
	private int startUpAnchorID;
	
	private final AnimationHandler bubbleAnimationHandler = new AnimationHandler(true);
	
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is passed to every component, and each component decides whether it
			// applies.
			for (AnchoredSettingComponent component: settingComponents) {
				component.onActionReceived(context, intent);
			}
		}
    };
	
	public SettingControllerImpl(final Context context, final SettingsManager settingsManager, SettingControllerHost host) {
		this.context = context;
		this.settingsManager = settingsManager;
		this.buttonsEnabled = new AtomicBoolean(true);
		this.host = host;
		
		// An empty array lets loops and bounds checks run before createUI without any components.
		settingComponents = new ContentSettingComponentImpl[] {};
		currentComponentIndex = -1;
		startUpAnchorID = 0;
	}
	
	public Context getContext() {
		return context;
	}
	
	/**
	 * @param context the context used to create the components
	 */
	private void createComponents(Context context) {
	    // The host builds the list and the settings manager registers it. The array is replaced
	    // before the host adds each view, so the anchor lookups in setupUI see the new set.
	    List<AnchoredSettingComponent> components = host.initializeComponents(context, this);
	    settingsManager.addComponents(context, this, components);
	    settingComponents = components.toArray(new AnchoredSettingComponent[components.size()]);
	    for (AnchoredSettingComponent component: settingComponents) {
	        host.addComponentView(component);
	    }
	    
	}
	
	@Override
	public SettingsManager getSettingsManager() {
		return settingsManager;
	}
	

	
	@Override
	public void handleConfigChange() {
	    if (getActive() != null) {
	        AnchoredSettingComponent active = getActive();
	        // Only content components have a view in the bubble to rebuild; this needs
	        // bubbleContainer from setupUI.
	        if (active instanceof ContentSettingComponent) {
	            ContentSettingComponent cActive = (ContentSettingComponent) active;
	            // Clear container and replace with refreshed view
	            bubbleContainer.removeAllViews();
	            bubbleContainer.addView(cActive.refreshView());
	        }
	    }
	    
	}
	
	
	

    @Override
    public Window getWindow() {
        return host.getHostWindow();
    }

	@Override
	public void createUI() {
		
		// Captured first, because setupUI resets currentComponentIndex to -1.
		int lastComponentIndex = currentComponentIndex;
	    setupUI();

		showAnimateButtonsContainer(lastComponentIndex);
	    bindListeners();
	}
	    
    public void bindListeners() {
        // Only the first call after an unbind (or the first ever) registers anything.
        if (isListeningToBroadcasts.compareAndSet(false, true)) {
        	HashSet<IntentFilter> intents = new HashSet<IntentFilter>();
        	for (AnchoredSettingComponent component: settingComponents) {
        		component.addIntentsToRegisterFor(intents);
        	}
        	broadcastListenerCount = 0;
        	for (IntentFilter filter: intents) {
        		// The same receiver is registered once per filter; a single unregisterReceiver
        		// call later removes every registration.
        		getContext().registerReceiver(receiver, filter);
        		broadcastListenerCount++;
        	}
        }
    }
	
    @Override
	public void unbindListeners() {
		// If binding found no filters, the flag is still cleared but nothing is unregistered,
		// because nothing was registered.
		if (isListeningToBroadcasts.compareAndSet(true, false) && broadcastListenerCount > 0) {
			getContext().unregisterReceiver(receiver);
			broadcastListenerCount = 0;
		}
	}
	
	private void setupUI() {
	    
	      // The old index points into the array that createComponents is about to replace.
	      currentComponentIndex = -1;
	      
          createComponents(getContext());
	      
		
		// 1. Setup listeners
	      View mainView = host.getContentView();
		final View.OnClickListener closeListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onUserCloseRequest();
            }
        };

		
        // Get references to views
        buttonsContainer = (LinearLayout)mainView.findViewById(R.id.setting_buttons_container);

        // The popup is in the same view, anchored right above

        bubbleView =  mainView.findViewById(R.id.setting_main_anchored_view);
	// Falls back to the activity's view tree when the bubble is not inside the host's content
	// view.
	if (bubbleView == null && context instanceof Activity){
		bubbleView = ((Activity) context).findViewById(R.id.setting_main_anchored_view);
	}
        bubbleContent = bubbleView.findViewById(R.id.setting_main_content);
    // Below 600dp smallest width, the content is pushed down by the status bar height.
    if (!DeviceFactory.INSTANCE.isSmallestWidth600dp(getContext()))
    {
        bubbleContent.setPadding(0, DeviceUtil.getSystemStatusBarHeight(getContext()),0, 0);
    }
		bubbleTitle = (TextView)bubbleContent.findViewById(R.id.setting_main_title);
		bubbleContainer = (ViewGroup)bubbleContent.findViewById(R.id.setting_main_container);

		View closePopup = bubbleContent.findViewById(R.id.setting_hdr_close_button);
		// The close button is optional in the layout.
		if (closePopup != null) {
			closePopup.setOnClickListener(closeListener);
		}
	    
         // Setup components
        for (AnchoredSettingComponent component: settingComponents) {
	        
	        // Works only if the host gave the anchor view the component's anchor ID, as the bar's
	        // addComponentView does.
	        ImageView anchorButton = (ImageView) mainView.findViewById(component.getAnchorID());
	        component.setAnchoredView(anchorButton);
	    }
	}
	
	private void reopenLast(int lastComponentIndex){
		// look just if the anchor ID for reopen has been set
        int index = getComponentIndex(startUpAnchorID);
        startUpAnchorID = 0;
        if (index != -1) {
            reshowLastSetting(index);
        } else { // otherwise just reopen from where it was left  
			reshowLastSetting(lastComponentIndex);
        }
	}
	/**
	 * If the reader state allows it, reopen the last Setting 
	 */
	private void reshowLastSetting(int lastComponentIndex) {
		// An index of -1 (nothing was open) or an out-of-range index reopens nothing.
		if (host.canReopenLastPopup() && lastComponentIndex >= 0 && lastComponentIndex < settingComponents.length) {
			settingComponents[lastComponentIndex].showSelf();
		}
	}
	
	@Override
	public void closeBubble() {
		closeBubble(false, null);
	}
	
	@Override
	public boolean closeBubble(Runnable task) {
		return closeBubble(false, task);
	}
	
	/**
	 * Once the hide animation completes, the listener hides the bubble, turns anchor mode off and
	 * runs the optional task. The return value is the animation handler's result.
	 */
	private boolean closeBubble(boolean noAnimation, final Runnable task) {
			
		AnimationHandler.Listener listener = new AnimationHandler.Listener() {
			
			@Override
			public void onAnimationComplete(View view, boolean open) {
				bubbleView.setVisibility(View.GONE);
				host.onAnchorModeChange(false);
				if (task != null) {
					task.run();
				}
			}
		};
		
		boolean ret;
		// Skipped when the caller asks for no animation or the host declines one; the handler then
		// runs with a null animation.
		if (!noAnimation && host.hasBubbleViewAnimation(false,false)) {
			ret = bubbleAnimationHandler.startAnimation(bubbleView, getBubbleViewAnimation(false), false, listener);
		} else {
			ret = bubbleAnimationHandler.startAnimation(bubbleView, null, false, listener);
		}
		
		return ret;
	}

	@Override
	public void showSettings(View anchor, SettingComponent next) {
		
		// Before setupUI there is no bubble, so nothing happens.
		if (bubbleView == null) {
			return;
		}

		SettingComponent current = activeSettingComponent;
		// The current component is told what comes next, then unselected, so from here no
		// component is active.
		if (current != null) {
			// Notify current component we are closing, in order to unselect active
			current.onClose(next);
			unselectActive();
			activeSettingComponent = null;
		}
		// Covers a second tap on a toggling anchor, and also showSettings(null, null) from
		// onUserCloseRequest when nothing was active.
		if (current == next) {
			// If we are trying to open the same component we have open, close
			closeBubble();
		}
		else {
		    if (next instanceof AnchoredSettingComponent) {
		    	AnchoredSettingComponent anchorComp = ((AnchoredSettingComponent) next);
		    	// Anchors that do not toggle never become active, so pressing them again does not
		    	// close them.
		    	if (anchorComp.doesAnchorToggle()) {
		    		currentComponentIndex = getComponentIndex(anchorComp.getAnchorID());
		    		activeSettingComponent = next;
		    		host.setAnchorSelected(anchorComp, true);
		    	}
		    }
	        boolean hasContentToShowInBubble = next instanceof ContentSettingComponent;
		    // A component without content only closes the bubble.
		    if (!hasContentToShowInBubble) /* pure buttons do not require the bubble to reappear */ {
                closeBubble();
		    }
			// With buttons disabled or no anchor, the previous component is still closed but
			// nothing new is shown.
			if (buttonsEnabled.get() && next != null && anchor != null) {
			    
			    if (hasContentToShowInBubble) {
			        ContentSettingComponent component = (ContentSettingComponent)next;
			        bubbleTitle.setText(component.getTitleID());
			        bubbleContainer.removeAllViews();
			        bubbleContainer.addView(component.refreshView());	
			    
    				host.linkBubbleAndAnchor(bubbleView, anchor);	    
    				
    				// Make view visible
                    bubbleView.setVisibility(View.VISIBLE);
		    
			    }

				// Notify before animation (if any)
				next.onShow(current);
				
				if (hasContentToShowInBubble) {
                    // The second argument is true when no component was open before this call.
                    if (host.hasBubbleViewAnimation(true, current == null)) {
                        bubbleAnimationHandler.startAnimation(bubbleView, getBubbleViewAnimation(true), true, null);
                    } else {
                        bubbleAnimationHandler.startAnimation(bubbleView, null, true, null);
                    }
                    
                    // Anchor mode is switched off again by closeBubble's completion listener.
                    host.onAnchorModeChange(true);
					
				}
			}

		}
	}
	
	@Override
	public AnchoredSettingComponent getActive() {
		// The bounds check turns an index that no longer fits the array into null.
		return currentComponentIndex >= 0 && currentComponentIndex < settingComponents.length ? settingComponents[currentComponentIndex] : null;
	}
	
	@Override
	public AnchoredSettingComponent[] getSettingComponents() {
		return settingComponents;
	}
	
	@Override
	public void unselectActive() {
		// The host is told to unselect only for a valid index, but the index is always reset to
		// -1.
		if (currentComponentIndex >= 0 && currentComponentIndex < settingComponents.length) {
			host.setAnchorSelected(settingComponents[currentComponentIndex], false);
			activeSettingComponent = null;
		}
		currentComponentIndex = -1;
	}
	
	@Override
	public AnchoredSettingComponent findComponent(int anchorID) {
		// The first component with a matching anchor ID wins; null if none matches.
		for (int i = 0; i < settingComponents.length; i++) {
			AnchoredSettingComponent component =  settingComponents[i];
			if (component.getAnchorID() == anchorID) {
				return component;
			}
		}
		return null;
	}
	
	private int getComponentIndex(int anchorID) {
		for (int i = 0; i < settingComponents.length; i++) {
			if (settingComponents[i].getAnchorID() == anchorID) {
				return i;
			}
		}
		return -1;
	}
	
	private void showAnimateButtonsContainer(final int lastComponentIndex) {
	    // A bubble still visible from before is closed without animation before the buttons
	    // animate in.
	    boolean bubbleIsOpen = bubbleView.getVisibility() == View.VISIBLE;
	    if (bubbleIsOpen) {
	        closeBubble(true, null);
	    }
        BaseAnimationListener listener =  new BaseAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    reopenLast(lastComponentIndex);
                }
                
            };
	    // The reopen runs when the show animation ends, or at once if the host supplies no
	    // animation.
	    Animation anim = host.getButtonViewAnimation(true);
	        if (anim != null) {
    	        anim.setAnimationListener(listener);
    	        buttonsContainer.startAnimation(anim);
	        } else {
	            listener.onAnimationEnd(null);
	        }
	}
	
	@Override
	public void onUserCloseRequest() {
		// Passing null closes the active component and the bubble.
		showSettings(null, null); // will close popup if open.
        Animation.AnimationListener listener =  new SlideOutAnimationListener();
		// The host's handleClose runs after the slide-out, or at once if there is no animation.
		Animation anim = host.getButtonViewAnimation(false);
		if (anim != null) {
		    anim.setAnimationListener(listener);
	        buttonsContainer.startAnimation(anim);
		} else {
		    listener.onAnimationEnd(null);
		}
		
		
	}
	
	private class SlideOutAnimationListener extends BaseAnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			SettingControllerImpl.this.handleClose();
		}
		
	}
	
	protected void handleClose() {
	    host.handleClose();
	}

	@Override
	public boolean isTablet() {
		return host.isTablet();
	}

	@Override
	public boolean isBubbleViewAnimating() {
		return bubbleAnimationHandler.isAnimationRunning();
	}
	
	/**
	 * The animation used for the view where component contents are displayed
	 * @param in <code>true</code> for the showing animation
	 * @return the host's custom animation, or a default fade-in
	 */
	private Animation getBubbleViewAnimation(boolean in) {
		// The host's animation wins. Otherwise a 400 ms alpha animation from 0 to 1 is created on
		// first use and reused.
		Animation animation = host.getCustomBubbleViewAnimation(in);
		if (animation == null) {
			if (bubbleViewAnimation == null) {
				bubbleViewAnimation = new AlphaAnimation(0, 1);
				bubbleViewAnimation.setDuration(400L);
			}
			animation= bubbleViewAnimation;
		}
		return animation;
	}

	@Override
	public boolean isActionEnabled() {
		return host.isActionEnabled();
	}

}
