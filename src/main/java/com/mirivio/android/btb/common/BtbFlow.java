/*
 * Frame view for a tile-based list: it inflates a shared layout into itself, connects a
 * subclass-made adapter to the FlowView, and switches between an empty-state view, the list and a
 * loading spinner. Subclasses supply the adapter and the emptiness test, which the visibility
 * methods read. The context given to any constructor must be an Activity.
 */
package com.mirivio.android.btb.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.garridex.readerlibrary.flow.ui.IFlowAdapter;
import com.garridex.readerlibrary.flow.views.FlowView;
import com.mirivio.android.tw.R;
import com.mirivio.android.views.list.ListDropShadowTopNavHelper;

public abstract class BtbFlow<T extends IFlowAdapter> extends FrameLayout {

    protected View listContainer;
    protected View listSpinner;
    protected Activity activity;
    protected FlowView flowView;
    protected T flowAdapter;
    protected View emptyStateView;

    public BtbFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public BtbFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BtbFlow(Context context) {
        super(context);
        init(context);
    }

    /**
     * Called from every constructor; inflation must come before each findViewById below, because
     * those views exist only in the inflated layout.
     */
    protected void init(Context context) {
        setBackgroundResource(R.color.home_page_bg_color);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.btb_notes_view_layout, this);

        // Throws ClassCastException when the view is built with a context that is not an Activity.
        activity = (Activity) context;
        // Runs inside the superclass constructor, before subclass field initializers, so an
        // implementation cannot rely on its own instance fields yet.
        flowAdapter = createFlowAdapter();
        flowView = (FlowView) findViewById(R.id.flow_view);
        flowView.setAdapter(flowAdapter);
        View goTopButton = findViewById(R.id.go_top);
        goTopButton.setOnClickListener(v -> flowView.scrollToTop());
        new ListDropShadowTopNavHelper(activity, this, flowView, R.id.go_top, R.id.btb_drop_shadow);

        emptyStateView =findViewById(R.id.comments_empty_view);
        emptyStateView.setVisibility(GONE);
        listContainer =findViewById(R.id.comment_list_container);

        listSpinner = findViewById(R.id.comment_list_spinner);
    }


    protected abstract T createFlowAdapter();

    public void updateListVisibility() {
        updateListVisibility(false);
    }
    
    /**
     * With forceList true the list is shown even when isEmpty returns true.
     */
    protected void updateListVisibility(boolean forceList) {
        if (!forceList && isEmpty()) {
            emptyStateView.setVisibility(VISIBLE);
        } else {
            emptyStateView.setVisibility(GONE);
            listContainer.setVisibility(VISIBLE);
        }
    }
    
    protected void updateListSpinner(boolean isSpinning){
        if (isSpinning){
            // INVISIBLE rather than GONE keeps the flow view's layout space while the spinner
            // shows.
            flowView.setVisibility(INVISIBLE);
            listSpinner.setVisibility(VISIBLE);
        } else {
            flowView.setVisibility(VISIBLE);
            listSpinner.setVisibility(INVISIBLE);
        }
    }
    
    protected abstract boolean isEmpty();
    
    public String[] supportedFilters(){
        return getResources().getStringArray(R.array.btb_filter_options);
    }
}
