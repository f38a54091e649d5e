/*
 * A titled horizontal strip that shows one of three states: a loading indicator, a scrolling list
 * of adapter items, or an optional empty-state view. Child views are bound by id in
 * onFinishInflate, and the public setters use them, so they work only after inflation. A data-set
 * observer is attached to the current adapter. On each data change it switches from loading to
 * either content or the empty state. Until the first change, or an explicit call with true, the
 * loading indicator stays up.
 */
package com.mirivio.android.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garridex.readerlibrary.flow.ui.RecyclerListener;
import com.garridex.readerlibrary.flow.views.CustomAdapterView;
import com.mirivio.android.tw.R;

public class CarouselView extends RelativeLayout {

    private View titleContainer;
    private TextView titleView;
    private ImageView titleIconView;
    private View actionButtonView;
    private View loadingIndicator;
    private ViewGroup emptyStateContainer;
    private HorizontalListView contentContainer;
    private View bottomDivider;

    /**
     * True only while a non-null empty-state view is installed. When false, an empty adapter still
     * shows the (empty) list instead of the empty state.
     */
    private boolean emptyStateEnabled;

    /**
     * Created in onFinishInflate, so setAdapter must not be called before inflation finishes.
     */
    private DataSetObserver dataSetObserver;
    /**
     * The adapter that currently holds dataSetObserver, kept so the observer can be unregistered
     * when the adapter is replaced.
     */
    private Adapter observedAdapter;

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CarouselView(Context context) {
        super(context);
    }

    /**
     * Binds the child views by id from the inflated layout. The list view must be a
     * HorizontalListView for the cast to succeed.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleContainer = findViewById(R.id.title_container);
        titleView = (TextView) findViewById(R.id.title);
        titleIconView = (ImageView) findViewById(R.id.content_cover);
        actionButtonView = findViewById(R.id.action_button);
        // With no separate action button in the layout, the title takes the action button's
        // visibility and click listener.
        if (actionButtonView == null) {
            actionButtonView = titleView; //an alternate way to launch the action can be to click the title itself
        }
        loadingIndicator = findViewById(R.id.loading_indicator);
        emptyStateContainer = (ViewGroup) findViewById(R.id.empty_state_container);
        contentContainer = (HorizontalListView) findViewById(R.id.content_container);
        bottomDivider = findViewById(R.id.bottom_divider);

        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                setCarouselContentVisibility(true);
            }
        };
        // Starts in the loading state until the adapter reports data.
        setCarouselContentVisibility(false);
    }

    public void setTitleText(int resid) {
        titleView.setText(resid);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setTitleIcon(int resid) {
    	titleIconView.setVisibility(View.VISIBLE);
        titleIconView.setImageResource(resid);
    }

    public void setTitleVisibility(int visibility) {
        titleView.setVisibility(visibility);
    }

    public void setActionButtonVisibility(int visibility) {
        actionButtonView.setVisibility(visibility);
    }

    public void setActionButtonOnClickListener(View.OnClickListener clickListener) {
        actionButtonView.setOnClickListener(clickListener);
    }

    private void setShowLoadingIndicator(boolean show) {
        loadingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void setShowContent(boolean show) {
        contentContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces any earlier empty-state view, and null turns the empty state off. Visibility is not
     * refreshed here, so the change shows on the next setCarouselContentVisibility(true).
     */
    public void setEmptyStateView(View v) {
        emptyStateEnabled = v != null;
        emptyStateContainer.removeAllViews();
        if (v != null) {
            emptyStateContainer.addView(v);
        }
    }

    public void setDividerVisibility(int visibility) {
        bottomDivider.setVisibility(visibility);
    }

    public Adapter getAdapter() {
        return contentContainer.getAdapter();
    }

    /**
     * The observer is always moved off the previous adapter. A null adapter only detaches it: the
     * list keeps the adapter it already had and no longer gets change callbacks.
     */
    public void setAdapter(Adapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataSetObserver);
            observedAdapter = null;
        }

        if (adapter != null) {
            contentContainer.setAdapter(adapter);
            // Adapters that implement RecyclerListener get view-recycling callbacks, and any other
            // adapter clears a listener left by the previous one.
            if (adapter instanceof RecyclerListener) {
                contentContainer.setRecyclerListener((RecyclerListener) adapter);
            } else {
                contentContainer.setRecyclerListener(null);
            }
            adapter.registerDataSetObserver(dataSetObserver);
            observedAdapter = adapter;
        }
    }

    private void setShowEmptyState(boolean isEmptyStateVisible) {
        emptyStateContainer.setVisibility(isEmptyStateVisible ? View.VISIBLE : View.GONE);
    }

	/**
	 * False shows only the loading indicator. True hides it and shows either the list or the empty
	 * state, never both.
	 */
	public void setCarouselContentVisibility(boolean isContentVisible) {
		if (!isContentVisible) {
			setShowLoadingIndicator(true);
			setShowContent(false);
            setShowEmptyState(false);
		} else {
			setShowLoadingIndicator(false);
            // E.g. with an empty-state view set and an adapter of zero items, the list is hidden
            // and the empty state shown. Without an empty-state view, the list is shown even when
            // empty.
            boolean showEmptyState = emptyStateEnabled && (getAdapter() == null || getAdapter().isEmpty());
			setShowContent(!showEmptyState);
            setShowEmptyState(showEmptyState);
		}
	}

	public void setOnScrollListener(CustomAdapterView.OnScrollListener listener) {
		contentContainer.setOnScrollListener(listener);
	}

    public void setCentreContent(boolean centreContent) {
        contentContainer.setCentreContent(centreContent);
    }
	
}
