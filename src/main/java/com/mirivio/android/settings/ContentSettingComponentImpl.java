/*
 * Provides the shared base for settings panels whose content comes from an inflated layout.
 * refreshView rebuilds the view only when the device orientation differs from the one it was last
 * built for. It then lets the subclass wire up the view through onViewCreated and hides the title
 * of a lone visible container section. Subclasses call prepareOption to hide entries the settings
 * manager rejects, and populateListFromEnum to fill a list view with radio-button rows that report
 * clicks to a listener.
 */
package com.mirivio.android.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.mirivio.android.Application;
import com.mirivio.android.tw.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public abstract class ContentSettingComponentImpl extends AnchoredSettingComponentImpl implements ContentSettingComponent {
    
    /**
     * Starts at -1, which matches no Configuration orientation value, so the first refreshView
     * always inflates the view.
     */
    private int orientation = -1;
    
    private View view;
    
    public ContentSettingComponentImpl(Context context, SettingController controller, int anchorId, int tabId, int labelId) {
        super(context, controller, anchorId, tabId, labelId);
    }
    
    protected View createView(Context context, int orientation) {
        this.orientation = orientation;
        return View.inflate(context, getLayoutID(), null);
    }
    
    @SuppressWarnings("unchecked")
    protected <T extends View> T prepareOption(int entryId) {
        // The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller's
        // assignment. getView() must already be set, so call this only after refreshView has built
        // the view.
        T v = (T) this.getView().findViewById(entryId);
        if (v != null) {
            SettingsManager settingsManager = getSettingsManager();
            // When the layout lacks the entry, null is returned unchanged; otherwise visibility is
            // decided by the settings manager for this anchor, not by the layout.
            boolean currentVisibility = settingsManager.canShowSetting(getAnchorID(), entryId);
            v.setVisibility(currentVisibility ? View.VISIBLE : View.GONE);
        }
        return v;
    }
    
    public abstract int getLayoutID();
    
    public abstract void onViewCreated(View anchorView);
    
    public final View getView() {
        return this.view;
    }
    
    @Override
    public View refreshView() {
        int newOrientation = Application.getContext().getResources().getConfiguration().orientation;
        
        if (orientation != newOrientation) {
            this.view = createView(Application.getContext(), newOrientation);
        }
        // Runs on every refresh, including when the existing view is kept, so subclass wiring must
        // tolerate being applied to the same view again.
        onViewCreated(this.view);
        updateHeaderVisibility();
        return this.view;
    }

    @Override
    public void onClose(SettingComponent nextComponent) {
    }
    
    @Override
    public void onShow(SettingComponent closingComponent) {
    }
    
    private void updateHeaderVisibility() {
        Stack<View> stack = new Stack<View>();
        stack.add(this.view);
        List<ContainerSettingView> setttingViews = new ArrayList<ContainerSettingView>();
        while(!stack.isEmpty()) {
            View v = stack.pop();
            // Depth-first walk that does not descend into a ContainerSettingView, so only visible
            // containers not nested in another container are counted; the root itself is never
            // counted.
            if (v instanceof ViewGroup && !(v instanceof ContainerSettingView)) {
                ViewGroup group = (ViewGroup) v;
                for(int i=0; i < group.getChildCount(); i++) {
                    v = group.getChildAt(i);
                    stack.add(v);
                    if (v instanceof ContainerSettingView && v.getVisibility() == View.VISIBLE) {
                        setttingViews.add((ContainerSettingView) v);
                    }
                }
            }

        }
        // Exactly one visible section makes its title redundant, so it is hidden; with zero or
        // several nothing changes, and this method never makes a title visible again.
        if (setttingViews.size() == 1) {
            setttingViews.get(0).setTitleVisibility(View.GONE);
        }
    }

    protected <T extends SettingEnum> void populateListFromEnum(
            ListSettingView view,
            final T[] values,
            boolean showIcons,
            final SettingEnum closestValue, boolean useFullIcon, final SettingEnum.OnSettingEnumSelectedListener<T> listener)
    {
        int size = values.length;
        CharSequence[] txt = new CharSequence[size];
        // icons stays null when showIcons is false, and every row gets the radio button layout.
        int[] icons = showIcons ? new int[size] : null;
        int[] types = new int[size];
        for(int i=0; i<size; i++) {
            txt[i] = values[i].getSettingText();
            types[i] = R.layout.setting_radio_button;
            if (showIcons) {
                icons[i] = values[i].getSettingIcon();
            }
        }
        final ListItemSettingView[] itemViews = view.populate(icons, txt, types, useFullIcon);
        for(int i=0; i < itemViews.length; i++) {
            final int index = i;
            final T selection = values[index];
            final ListItemSettingView itemView = itemViews[index];
            // Selection is matched by identity against closestValue, so with distinct values at
            // most one row starts selected.
            itemView.setSelected(selection == closestValue);
            itemView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Already selected, don't do anything
                    if (v.isSelected()) {
                        return;
                    }
                    
                    // Don't perform action if deemed illegal by controller
                    if (!getController().isActionEnabled()) {
                        return;
                    }
                    
                    // Deselects every other row before notifying, so the listener sees a single
                    // selection; clicking the third row passes index 2 and values[2].
                    for(View item : itemViews) {
                        item.setSelected(v == item);
                    } 
                    listener.onSettingEnumSelected(index, selection);
                }
            });
        }
    }

}
