/*
 * Makes the navigation list's shelf rows reorderable by dragging. The controller registers itself
 * on the DragSortListView as float-view manager, touch listener and drop listener. A drag starts
 * only from a row's gripper, inside the adapter's drag boundaries, and only when more than one
 * user tag exists. While dragging, the float is held between the first and last boundary rows. On
 * drop, the secondary nav order of the moved row and of the rows it passed is renumbered, and the
 * checked row's new position is reported to the caller's listener. The boundary shelves are then
 * saved in a background task.
 */
package com.mirivio.android.library;

import android.graphics.Point;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.content.Shelf;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.screens.nav.MainNavItem;
import com.mirivio.android.screens.nav.MainNavListAdapter;
import com.mirivio.android.screens.nav.ShelfMainNavItem;
import com.mirivio.android.tw.R;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class NavigationDragSortController extends DragSortController implements DragSortListView.DropListener{
    private final DragSortListView mDragSortListView;
    private final MainNavListAdapter mListAdapter;
    private final DragSortListView.DropListener mOnDropListener;

    public NavigationDragSortController(DragSortListView dragSortListView, MainNavListAdapter listAdapter, DragSortListView.DropListener dropListener) {
        // R.id.gripper is the child view that acts as the drag handle.
        super(dragSortListView, R.id.gripper, 0, 0);

        mDragSortListView = dragSortListView;
        mListAdapter = listAdapter;
        mOnDropListener = dropListener;

        // Without the touch listener the controller never sees the gestures that start a drag; the
        // drop listener routes drops to drop() below.
        dragSortListView.setFloatViewManager(this);
        dragSortListView.setOnTouchListener(this);
        dragSortListView.setDropListener(this);
        // Rows can only be moved, never swiped or flung out of the list.
        setRemoveEnabled(false);
    }

    @Override
    public View onCreateFloatView(int position) {
        // Passing null as the convert view makes the adapter build a fresh view, so the row still
        // shown in the list is not reused as the float.
        View v = mListAdapter.getView(position, null, mDragSortListView);
        v.setBackgroundResource(R.drawable.bg_handle_section1);
        // 10000 is the top of the Drawable level range, so the background is drawn at its full
        // level.
        v.getBackground().setLevel(10000);
        return v;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        // intentionally empty
    }

    @Override
    public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
        Pair<Integer, Integer> dragBoundaries = mListAdapter.getDragBoundaries();

        // getChildAt indexes visible children, so adapter positions are shifted by the first
        // visible position; with first boundary 3 and first visible 1 this reads child 2. A row
        // scrolled off screen yields null.
        View div = mDragSortListView.getChildAt(dragBoundaries.first - mDragSortListView.getFirstVisiblePosition());
        View action = mDragSortListView.getChildAt(dragBoundaries.second - mDragSortListView.getFirstVisiblePosition());

        int divLimit = div!=null ? div.getTop() : -1;
        // Subtracting the float's height keeps the float's bottom edge above the last row's
        // bottom: bottom 500 and height 60 give a limit of 440. A limit of -1 marks a row that is
        // not visible.
        int actionlimit = (action!=null) ? action.getBottom()-(floatView!=null?floatView.getHeight():0) : -1;

        // The lower clamp is skipped when the last boundary row is off screen.
        if(floatPoint.y <= divLimit) floatPoint.y = divLimit;
        else if(floatPoint.y >= actionlimit && actionlimit > -1) floatPoint.y = actionlimit;
    }

    @Override
    public int startDragPosition(MotionEvent ev) {
        int position = super.dragHandleHitPosition(ev);
        Pair<Integer, Integer> dragBoundaries = mListAdapter.getDragBoundaries();

        // Returning -1 tells the list not to start a drag: the touch is outside the boundary rows,
        // or there are too few user tags to reorder.
        if (position < dragBoundaries.first || position > dragBoundaries.second ||
                TagsProvider.getInstance().getUserTags().size() <= 1) {
            position = -1;
        }

        return position;
    }

    @Override
    public void drop(final int from, final int to) {
        Pair<Integer, Integer> dragBoundaries = mListAdapter.getDragBoundaries();

        // Nothing is saved when the row did not move or landed outside the boundary rows.
        if (from == to || to < dragBoundaries.first || to > dragBoundaries.second) {
            return;
        }

        // Notifications stay off while several items change, so the list refreshes once at the
        // end.
        mListAdapter.setNotifyOnChange(false);    //turn off auto refresh

        // Moving up, from 5 to 2, rows 2 to 4 each move one slot down (+1). Moving down, from 2 to
        // 5, rows 3 to 5 each move one slot up (-1).
        if (from > to) {
            for (int i = to; i < from; i++) {
                MainNavItem mainNavItem = (MainNavItem) mListAdapter.getItem(i);
                mainNavItem.setSecondaryListNavOrder(mainNavItem.getSecondaryListNavOrder() + 1);
            }
        } else {
            for (int i = from + 1; i <= to; i++) {
                MainNavItem mainNavItem = (MainNavItem) mListAdapter.getItem(i);
                mainNavItem.setSecondaryListNavOrder(mainNavItem.getSecondaryListNavOrder() - 1);
            }
        }

        // The checked row keeps its place unless the drag crosses it. If it was the dragged row,
        // it ends at `to`. If it sat between the two ends, it shifts by one: from 2 to 5 with row
        // 4 checked reports drop(2, 3). Otherwise the listener is not called.
        int currentCheckedPosition = mDragSortListView.getCheckedItemPosition();

        if (currentCheckedPosition == from) {
            mOnDropListener.drop(from, to);
        } else if (currentCheckedPosition <= to && currentCheckedPosition > from) {
            mOnDropListener.drop(from, currentCheckedPosition - 1);
        } else if (currentCheckedPosition >= to && currentCheckedPosition < from) {
            mOnDropListener.drop(from, currentCheckedPosition + 1);
        }

        MainNavItem mainNavItem = (MainNavItem) mListAdapter.getItem(from);
        // The order is relative to the first boundary row: dropping at 5 with the boundary
        // starting at 3 gives order 2.
        mainNavItem.setSecondaryListNavOrder(to - dragBoundaries.first);

        mListAdapter.setNotifyOnChange(true);
        mListAdapter.notifyDataSetChanged();

        // Collects the boundary rows' shelves in list order, skipping any id with no custom shelf.
        // Every boundary row is cast to ShelfMainNavItem.
        final List<Shelf> shelves = new ArrayList<Shelf>();
        for (int i = dragBoundaries.first; i <= dragBoundaries.second; i++) {
            ShelfMainNavItem shelfMainNavItem = (ShelfMainNavItem) mListAdapter.getItem(i);
            Shelf shelf = TagsProvider.getInstance().getCustomShelf(shelfMainNavItem.getShelfId());
            if (shelf != null) {
                shelves.add(shelf);
            }
        }

        // Saving the new order runs off the main thread; the task captures the final shelves list.
        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                TagsProvider.getInstance().updateSortOrder(shelves);
            }
        }.submit();
    }
}
