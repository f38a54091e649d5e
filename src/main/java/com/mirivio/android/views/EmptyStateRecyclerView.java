/*
 * A RecyclerView that shows an optional empty-state view when its adapter holds no real items, and
 * reports the item count and emptiness to optional listeners. setAdapter attaches a data observer
 * to the new adapter and detaches it from the old one. Each insert, remove or full change then
 * calls checkForStateChange. When the adapter is a HeaderAdapter, its header and footer rows are
 * left out of both the count and the empty test.
 */
package com.mirivio.android.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.mirivio.android.util.Helper;
import com.mirivio.android.views.adapters.HeaderAdapter;

public class EmptyStateRecyclerView extends RecyclerView
{
    private View mEmptyState;
    private EmptyStateListener mEmptyStateListener;
    private CountChangeListener mCountChangeListener;
    /**
     * Kept so it can be unregistered from the current adapter when a new adapter is set.
     */
    private AdapterDataObserver mDataObserver;

    public interface EmptyStateListener
    {
        void notifyEmpty(boolean empty);
    }

    public interface CountChangeListener {
        void notifyCount(int count);
    }

    public EmptyStateRecyclerView(Context context)
    {
        super(context);
    }

    public EmptyStateRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EmptyStateRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter)
    {
        // Detaching from the old adapter first stops its later changes from updating this view's
        // empty state.
        if(mDataObserver != null && getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(mDataObserver);
        }
        mDataObserver = null;
        super.setAdapter(adapter);
        // With a null adapter no observer exists and the empty view keeps its last visibility.
        if(adapter==null) return;

        // Only changes that can alter the item count are overridden; range changes and moves keep
        // the default no-op.
        mDataObserver = new AdapterDataObserver()
        {
            @Override
            public void onChanged()
            {
                super.onChanged();
                checkForStateChange(true);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount)
            {
                super.onItemRangeInserted(positionStart, itemCount);
                checkForStateChange(true);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                checkForStateChange(true);
            }
        };
        adapter.registerAdapterDataObserver(mDataObserver);
        // Evaluates the new adapter immediately, since no change event fires for its initial
        // contents.
        checkForStateChange(true);
    }

    /**
     * Counts header and footer rows as an offset. Example: a HeaderAdapter with both header and
     * footer and getItemCount() of 2 reports a count of 0 and is empty; with 5 it reports 3. An
     * adapter must already be set, as getItemCount() is called without a null check.
     */
    private void checkForStateChange(boolean alertListener)
    {
        int offset = 0;
        if(getAdapter() instanceof HeaderAdapter){
            if(((HeaderAdapter) getAdapter()).useHeader()) {
                offset++;
            }
            if(((HeaderAdapter) getAdapter()).useFooter()){
                offset++;
            }
        }
        int itemCount = getAdapter().getItemCount();
        if(alertListener){
            notifyCountChange(itemCount - offset);
        }
        if(mEmptyState != null) {
            if(itemCount == offset) {
                mEmptyState.setVisibility(VISIBLE);
            } else {
                mEmptyState.setVisibility(GONE);
            }
        }
        // Runs after the empty view's visibility is set, so an empty-state listener sees the view
        // already updated.
        if(alertListener){
            notifyEmpty(itemCount == offset);
        }
    }

    public void setEmptyStateView(View view)
    {
        // A replaced empty view is hidden so it does not stay on screen beside the new one.
        if(mEmptyState != view) Helper.setViewVisibility(mEmptyState, GONE);
        mEmptyState = view;
        // Passes false so swapping the empty view updates visibility without calling the
        // listeners.
        checkForStateChange(false);
    }

    public View getEmptyStateView() {
        return mEmptyState;
    }

    public void setEmptyStateListener(EmptyStateListener emptyStateListener)
    {
        mEmptyStateListener = emptyStateListener;
    }

    private void notifyEmpty(boolean empty)
    {
        if ( mEmptyStateListener != null ) {
            mEmptyStateListener.notifyEmpty(empty);
        }
    }

    public void setCountChangeListener(CountChangeListener countListener)
    {
        mCountChangeListener = countListener;
    }

    private void notifyCountChange(int count)
    {
        if ( mCountChangeListener != null ) {
            mCountChangeListener.notifyCount(count);
        }
    }
}
