/*
 * Wraps the article thumbnail grid. It inflates the grid layout, attaches a GridAdapter, and
 * forwards item clicks, with the adapter's last normalized touch position, to a
 * GridSelectionListener. It also shows a top shadow while content is scrolled. Selection changes
 * go to the adapter first and are then applied to the GridView in a posted task. The first visible
 * index tracked by the scroll listener lets ensureSelectionVisible choose between a small pixel
 * scroll and a scroll to position.
 */
package com.mirivio.android.reading.zave.ui;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import com.aquafadas.dp.reader.model.AVEDocument;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;

public class GridViewController {
    private View root;

    private final GridAdapter adapter;
    private final GridView container;

    public interface GridSelectionListener {
        void onArticleSelected(int position, double locationNormalized);
    }

    private GridSelectionListener selectionListener;


    public GridViewController(Context context, boolean isShowingMagazine) {
        adapter = new GridAdapter(isShowingMagazine);
        container = createUI(context);
        container.setAdapter(adapter);
    }

    public View getView() {
        // root is assigned in createUI, which the constructor calls, so it is set once
        // construction finishes.
        return root;
    }


    public void setSelectionListener(GridSelectionListener listener) {
        selectionListener = listener;
    }


    /**
     * Stays -1 until the first scroll callback; until then ensureSelectionVisible falls back to a
     * posted scroll to position.
     */
    private int firstVisibleItemIndex = -1;

    private GridView createUI(final Context context) {
        root = View.inflate(context, R.layout.mag_gridview, null);

        GridView grid = (GridView) root.findViewById(R.id.mag_gridview);
        final View shadow = root.findViewById(R.id.mag_gridview_top_shadow);

        grid.setOnItemClickListener((parent, view, position, id) ->
        {
            if (selectionListener != null) {
                selectionListener.onArticleSelected(position, adapter.getLastClickLocation());
            }
        });

        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstVisibleItemIndex = firstVisibleItem;
                // The shadow shows only when not every item fits on screen and, at the top of the
                // list, only after the first row has moved from its resting position.
                boolean displayShadow = totalItemCount > 0 && visibleItemCount < totalItemCount;

                if (displayShadow && firstVisibleItem == 0) {
                    // At the top: show the shadow only if the first row is scrolled
                    View firstVisibleChild = container.getChildAt(0);
                    displayShadow = (firstVisibleChild != null) && (firstVisibleChild.getTop() != 0);
                }

                Helper.setViewVisibility(shadow, displayShadow? View.VISIBLE:View.GONE);
            }
        });

        return grid;

    }

    /**
     * Set the current selection to the given position
     */
    public void setPosition(final int position, int pageInSpread) {

        // Refuse an out-of-range position
        if (position < adapter.getCount()) {

            int oldPosition = adapter.getSelection();
            if (oldPosition != position) {
                adapter.setSelection(position, pageInSpread);
                // Posting runs updateSelection on a later pass of the UI thread, after the
                // adapter's refresh request.
                container.post(() -> updateSelection());
            }
        }
    }

    /**
     * Scrolls the grid so that the selected item is visible.
     */
    public void ensureSelectionVisible() {

        int position = adapter.getSelection();
        int firstPos = firstVisibleItemIndex;
        int childCount = container.getChildCount();
        boolean visible = false;
        if ((firstPos >= 0) && (childCount > 0)) {
            // We are "up to date" with scrolling, so we can use these values reliably
            int lastPos = firstPos + childCount - 1;
            visible = (position >= firstPos) && (position <= lastPos);
            if (visible) {
                // Currently selected position is marked on screen
                View child = container.getChildAt(position - firstPos);
                if (child != null) {
                    // Position of selected child
                    int currentOffset = child.getTop();

                    // A visible selected cell whose top sits 12 pixels from the grid's top is
                    // scrolled by 12 pixels to align it. A cell already at offset 0 falls through
                    // to the posted scroll to position.
                    if (currentOffset != 0) {
                        container.smoothScrollBy(currentOffset, 0);
                        return;
                    }
                }
            }
        }

        // Scroll to position in a safe place using a safe method
        container.post(() -> container.smoothScrollToPosition(position));
    }

    /**
     * Sets the adapter data and the matching column width.
     */
    public void setData(Context context, AVEDocument doc) {

        adapter.setData(doc);

        final int columnWidthId =
            (adapter.hasWideColumns() ? R.dimen.mag_gridview_item_dp_img_width : R.dimen.mag_gridview_item_sp_img_width);

        // Uses the same wide-or-narrow test as the adapter's cell sizes, and must come after
        // setData so that test sees the new document.
        container.setColumnWidth(context.getResources().getDimensionPixelSize(columnWidthId));
    }


    /**
     * Does nothing when the grid already selects that index; otherwise it both selects the index
     * and scrolls it into view.
     */
    final void updateSelection() {
        int selection = adapter.getSelection();
        if (container.getSelectedItemPosition() != selection) {
            container.setSelection(selection);
            container.smoothScrollToPosition(selection);
        }
    }

    public void clear() {
        adapter.clear();
    }

}
