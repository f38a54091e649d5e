package com.mirivio.android.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.mirivio.android.tw.R;
import com.mirivio.android.ui.AnimationSequence;

public class EPubCollapsibleSettingView extends CollapsibleSettingView {

    public EPubCollapsibleSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EPubCollapsibleSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EPubCollapsibleSettingView(Context context) {
        super(context);
    }


    /**
     * Component views start invisible so the alpha sequence can reveal them one at a time.
     */
    @Override
    protected View createComponentView(AnchoredSettingComponent component) {
        View v = super.createComponentView(component);
        v.setVisibility(View.INVISIBLE);
        return v;
    }

    @Override
    protected void menuButtonAnimation(final AnchoredSettingComponent comp, final ViewGroup v, final boolean show) {
        //Always make sure the bubble closes.
        this.controller.closeBubble();
        
        //Collect the views we want to animate all in one place.
        int childCount = v.getChildCount();
        View[] views = new View[childCount];
        // Opening reveals the children from last to first. Closing hides them from first to last.
        if (show) {
            for(int i=0; i<childCount; i++) {
                views[i] = v.getChildAt(childCount - 1 - i);
            }
        } else {
            for(int i=0; i<childCount; i++) {
                views[i] = v.getChildAt(i);
            }
        }
        
        //Start the animation
        AnimationSequence seq = AnimationSequence.createAlphaAnimationSequence(views, new AnimationSequence.Listener() {
            
            @Override
            public void onTaskComplete() {
                if (show) {
                    //Okay we are all done opening. If we were marked for closing, we should do that now.
                    boolean close = menuVisibility.getAndSet(MenuVisibility.SHOWN) == MenuVisibility.MARKED_FOR_CLOSE;
                    comp.getAnchoredView().setSelected(true);
                    if (close) {
                        closeMenu(comp);
                    }
                } else {
                    menuVisibility.set(MenuVisibility.HIDDEN);
                    // On close, the container becomes GONE only after every child has faded out.
                    v.setVisibility(View.GONE);
                    controller.closeBubble();
                    comp.getAnchoredView().setSelected(false);
                    controller.unselectActive();
                    finishClosing();
                }
            }
            
            @Override
            public void onStepStarted(final int index, final View task) {
                if (show) {
                    task.setVisibility(View.VISIBLE);
                }                
            }
            
            @Override
            public void onStepComplete(final int index, final View task) {
                if (!show) {
                    task.setVisibility(View.INVISIBLE);
                }
            }
        }, 120, 60, show);
        // Settings are loaded as the open animation starts and stored as the close animation
        // starts, not when it ends.
        if (show) {
            v.setVisibility(View.VISIBLE);
            // settings are loaded as soon as the user brings up the setting view
            this.controller.getSettingsManager().load();
        } else {
            // store the settings when the view hides
            this.controller.getSettingsManager().store();
        }
        seq.start();
        
        if (show) {
            //Force a redraw of the top level buttons container.
            View buttonsContainer = findViewById(R.id.setting_buttons_container);
            // The container is looked up by id here, so it is not null only if the layout contains
            // that id.
            buttonsContainer.invalidate();
        }
    }
    
}
