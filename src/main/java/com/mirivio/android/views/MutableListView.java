/*
 * A vertical LinearLayout that adds one child view for every adapter item, with no scrolling of
 * its own, and reuses removed views by view type through a ViewRecycler. reloadData recycles all
 * children and rebuilds them from the adapter, and any data-set change from the adapter triggers
 * it. addItems, insertItem and removeItem update the adapter and the matching child directly, so
 * child index i stays the view for adapter position i. A custom LayoutParams records each child's
 * view type so recycleView knows which pool it belongs to.
 */
package com.mirivio.android.views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.mirivio.android.content.ListItem;
import com.mirivio.android.screens.BaseListAdapter;
import com.mirivio.android.ui.ViewRecycler;

import java.util.List;

public class MutableListView extends LinearLayout {
    private BaseListAdapter adapter;
    private ViewRecycler viewRecycler;
    private DataSetObserver observer;

    public MutableListView(Context context) {
        this(context, null);
    }

    public MutableListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);
        LayoutTransition t = new LayoutTransition();
        // A null animator turns off the animation for removed views; added and moved views keep
        // the default transitions.
        t.setAnimator(LayoutTransition.DISAPPEARING, null);
        setLayoutTransition(t);

        viewRecycler = new ViewRecycler();
        // Any data-set change rebuilds every child, not just the changed ones.
        observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                reloadData();
            }
        };
    }

    public void setAdapter(BaseListAdapter adapter) {
        // Detaches from the previous adapter so its changes no longer reload this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(observer);
        }
        reloadData();
    }

    /**
     * Requires the child's layout params to be this class's LayoutParams, which createOrReuseView
     * always sets, because the stored type picks the recycler pool.
     */
    private void recycleView(View v) {
        removeView(v);
        viewRecycler.addView(((LayoutParams)v.getLayoutParams()).type, v);
    }

    private View createOrReuseView(int viewIndex) {
        int viewType = adapter.getItemViewType(viewIndex);
        View reusableView = viewRecycler.getView(viewType);
        // The reusable view may be null if no view of this type has been recycled, and the adapter
        // then builds a new one.
        View v = adapter.getView(viewIndex, reusableView, this);
        ViewGroup.LayoutParams p = v.getLayoutParams();
        // Converts whatever params the adapter set into this class's LayoutParams so the view type
        // can be stored.
        LayoutParams lp = p == null ? generateDefaultLayoutParams() : generateLayoutParams(p);
        lp.type = viewType;
        v.setLayoutParams(lp);
        return v;
    }

    public void reloadData() {
        while (getChildCount() > 0) {
            // Always takes index 0 because each removal shifts the remaining children down.
            recycleView(getChildAt(0));
        }
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                insertView(i);
            }
        }
    }

    private View insertView(int adapterIndex) {
        View v = createOrReuseView(adapterIndex);
        addView(v, adapterIndex);
        return v;
    }

    public void addItems(List<? extends ListItem> items) {
        // Read before addAll so the new views start at the old end. Example: 3 existing items plus
        // 2 new ones insert views at 3 and 4.
        final int previousViewCount = adapter.getCount();

        // add the items to the datasource
        adapter.addAll(items);

        // add corresponding views
        for (int i = previousViewCount; i < previousViewCount + items.size(); i++) {
            insertView(i);
        }
    }

    public void insertItem(int index, ListItem item) {
        // add item to datasource
        adapter.add(index, item);

        // add the view
        final View v = insertView(index);

        // Posted so the scroll runs after layout, when the new view's getTop() has its real value.
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(v.getTop());
            }
        });
    }

    public void removeItem(ListItem item) {
        // Maps the item to its adapter position, which is also its child index.
        int index = adapter.getItemPositionById(item.getId());
        removeItem(index);
    }

    public void removeItem(int index) {
        // remove the item from the datasource
        adapter.removeItemByPosition(index);

        // recycle the view
        View v = getChildAt(index);
        recycleView(v);
    }

    private ScrollView getScrollView() {
        // Only a ScrollView that is the direct parent is used; otherwise scrolling is skipped.
        return getParent() instanceof ScrollView ? (ScrollView) getParent() : null;
    }

    private void smoothScrollTo(int scrollPos) {
        ScrollView scrollView = getScrollView();
        if (scrollView != null) {
            scrollView.smoothScrollTo(0, scrollPos);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Type 0 is used when a view arrives with no layout params of its own.
        return new LayoutParams(0);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        LayoutParams lp;
        // Params already of this class are reused as they are, keeping their stored type.
        if (p instanceof LayoutParams) {
            lp = (LayoutParams) p;
        } else {
            lp = generateDefaultLayoutParams();

            lp.width = p.width;
            lp.height = p.height;
            if (p instanceof MarginLayoutParams) {
                MarginLayoutParams marginParams = (MarginLayoutParams) p;
                lp.setMargins(marginParams.leftMargin, marginParams.topMargin,
                    marginParams.rightMargin, marginParams.bottomMargin);
            }
        }
        return lp;
    }

    /**
     * Defaults to full width and wrap-content height, and adds the view type that recycling needs.
     */
    public class LayoutParams extends android.widget.LinearLayout.LayoutParams {
        public int type;

        public LayoutParams(int type) {
            super(MATCH_PARENT, WRAP_CONTENT);
            this.type = type;
        }
    }
}
