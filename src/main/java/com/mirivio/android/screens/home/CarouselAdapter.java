/*
 * Builds the views of a horizontal carousel and routes taps on them to subclass hooks. Subclasses
 * create each item view. getView then attaches one listener object that forwards both taps and
 * long presses, together with the item's id, to onItemClick and onItemLongClick. It also gives
 * views without layout params side margins. Content arrives through loadContentInBackground, which
 * runs runContentLoadingTask inside an AsyncResultTask and then stores the list and calls
 * onContentChanged with the list's size and the caller's params. A direct setItems call reaches
 * the same hook with null params.
 */
package com.mirivio.android.screens.home;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.garridex.readerlibrary.flow.ui.RecyclerListener;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.mirivio.android.content.ListItem;
import com.mirivio.android.screens.BaseListAdapter;
import com.mirivio.android.tw.R;

import java.util.List;

public abstract class CarouselAdapter extends BaseListAdapter implements RecyclerListener {

    public CarouselAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = setupItemView(position, convertView, parent);

        if (null != itemView) {
            // A new listener is built on every call and captures the id of the item now at this
            // position, so a reused convertView is always rebound to the item it now shows.
            ListenerImpl listener = new ListenerImpl(getItem(position).getId());
            itemView.setOnClickListener(listener);
            itemView.setOnLongClickListener(listener);

            // Only views that have no layout params yet get the default margins, so a view that
            // already carries params keeps them.
            if (null == itemView.getLayoutParams()) {
                setupMargins(parent, itemView);
            }
        }

        return itemView;
    }

    protected void setupMargins(ViewGroup parent, View view) {
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // getDimensionPixelOffset truncates the dimension to whole pixels; the same value goes on
        // the left and right, with zero at the top and bottom.
        int margin = parent.getContext().getResources()
                .getDimensionPixelOffset(getItemMarginResource());
        params.setMargins(margin, 0, margin, 0);

        view.setLayoutParams(params);
    }

    protected int getItemMarginResource() {
        return R.dimen.home_page_carousel_item_margin;
    }

    /**
     * params play no part in loading; they are handed unchanged to onContentChanged once the list
     * has arrived in onPostExecute.
     */
    public void loadContentInBackground(final Object... params) {
        new AsyncResultTask<List<? extends ListItem>>() {
            @Override
            protected List<? extends ListItem> createResult() {
                return runContentLoadingTask();
            }

            @Override
            protected void onPostExecute(List<? extends ListItem> vols) {
                setItems(vols, params);
            }
        }.submit();
    }

    /**
     * @see com.mirivio.android.screens.BaseListAdapter#setItems(java.util.List)
     */
    @Override
    public void setItems(List<? extends ListItem> list) {
        // The cast passes a null array rather than an array holding one null element, so
        // onContentChanged receives params equal to null.
        setItems(list, (Object[]) null);
    }

    private void setItems(List<? extends ListItem> list, Object... params) {
        super.setItems(list);
        // The list must be non-null because its size is read here, after the base adapter has
        // stored it, so subclasses see the new count.
        onContentChanged(list.size(), params);
    }

    protected abstract List<? extends ListItem> runContentLoadingTask();

    protected abstract void onContentChanged(int size, Object... params);

    protected abstract View setupItemView(int position, View convertView, ViewGroup parent);

    protected abstract void onItemClick(View view, String volumeID);

    /**
     * Returning false leaves long presses unconsumed unless a subclass overrides this.
     */
    protected boolean onItemLongClick(View view, String volumeID) {
        return false;
    }

    /**
     * One object serves as both click and long-click listener, so both callbacks report the same
     * captured id.
     */
    private class ListenerImpl implements View.OnClickListener, View.OnLongClickListener {

        private final String volumeID;

        public ListenerImpl(String volumeID) {
            this.volumeID = volumeID;
        }

        @Override
        public void onClick(View view) {
            onItemClick(view, volumeID);
        }

        @Override
        public boolean onLongClick(View v) {
            return onItemLongClick(v, volumeID);
        }
    }

    @Override
    public void onViewRecycled(int index, View view) {}
}
