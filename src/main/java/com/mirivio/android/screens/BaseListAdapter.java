/*
 * Wraps a ListModel of ListItem objects as an Android BaseAdapter. List views read counts, items
 * and ids from the model, while callers change it through setItems, add, addAll, the remove
 * methods and clear. Each change updates the model first. It may then run onEmptyAction or
 * onNonEmptyAction when the list passes between empty and non-empty, and it ends with
 * notifyDataSetChanged, which reaches the framework only while notifyOnChange is true. Subclasses
 * can supply another model by overriding createListModel, and they build row views with the
 * reuseIfPossible helpers.
 */
package com.mirivio.android.screens;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.ListItem;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class BaseListAdapter extends BaseAdapter {
    /**
     * When false, notifyDataSetChanged below skips the framework call, so views hear of no change
     * until this is true again and another notification is made.
     */
    protected boolean notifyOnChange = true;
    protected ListModel<ListItem> listModel;
    protected LayoutInflater inflater;

    /**
     * Callbacks for the list becoming empty or non-empty; either may be null, and every call site
     * checks before running it.
     */
    protected Runnable onEmptyAction;
    protected Runnable onNonEmptyAction;

    public BaseListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // createListModel is overridable and runs during this constructor, before any subclass
        // field initializers, so an override must not rely on subclass fields.
        listModel = createListModel();
    }

    @Override
    public int getCount() {
        return listModel.size();
    }

    @Override
    public ListItem getItem(int position) {
        // Out-of-range positions, negatives included, yield null instead of throwing.
        return position < listModel.size() && position >= 0 ? listModel.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the hash of the item's string id; a position at or past the end
        // returns the position itself as the id.
        return position >= listModel.size() ? position : listModel.get(position).getId().hashCode();
    }

    /**
     * Linear scan that returns the first item whose id equals the argument, or null when none
     * does.
     */
    public ListItem getItemById(String id) {
        for (ListItem item : listModel) {
            if (item.getId().equals(id))
                return item;
        }
        return null;
    }

    /**
     * Returns the index of the item with the given id, or -1 if no such item is in the list.
     */
    public int getItemPositionById(String id) {
        int idx = 0;
        for (ListItem item : listModel) {
            if (item.getId().equals(id))
                return idx;
            idx++;
        }
        return -1;
    }

    public List<? extends ListItem> getItems() {
        return listModel.getList();
    }


    public void setItems(List<? extends ListItem> list) {
        // The empty check is tested first: replacing with an empty list runs onEmptyAction even if
        // the list was already empty, while onNonEmptyAction runs only on the empty-to-non-empty
        // step. Example: 0 items then 3 runs onNonEmptyAction; 3 then 5 runs neither.
        boolean wasEmpty = (listModel.size() == 0);
        listModel.setList(list);
        if (listModel.size() == 0 && onEmptyAction != null) {
            onEmptyAction.run();
        } else if (wasEmpty && listModel.size() > 0 && onNonEmptyAction != null) {
            onNonEmptyAction.run();
        }
        notifyDataSetChanged();
    }

    public void add(final ListItem item) {
        listModel.add(item);
        // A size of one right after adding marks the first item, so this detects the
        // empty-to-non-empty step without saving the old size.
        if (listModel.size() == 1 && onNonEmptyAction != null) {
            onNonEmptyAction.run();
        }
        notifyDataSetChanged();
    }

    public void addAll(final List<? extends ListItem> list) {
        boolean wasEmpty = (listModel.size() == 0);
        listModel.addAll(list);
        // Runs when the list was empty before this call and is not empty now.
        if (wasEmpty && listModel.size() > 0 && onNonEmptyAction != null) {
            onNonEmptyAction.run();
        }
        notifyDataSetChanged();
    }

    public void add(int index, final ListItem item) {
        listModel.add(index, item);
        if (listModel.size() == 1 && onNonEmptyAction != null) {
            onNonEmptyAction.run();
        }
        notifyDataSetChanged();
    }

    public ListItem removeItemByPosition(int position) {
        ListItem removedItem = null;
        // Positions outside the list return null and leave the model and views untouched.
        if (position >= 0 && position < listModel.size()) {
            removedItem = listModel.remove(position);
            // As in removeItem, onEmptyAction runs once the list becomes empty.
            if (listModel.size() == 0 && onEmptyAction != null)
                onEmptyAction.run();
            if (removedItem != null)
                notifyDataSetChanged();
        }
        return removedItem;
    }

    public ListItem removeItemByID(final String itemId) {
        // Delegates to removeItem, so the empty callback and notification happen there, and
        // returns at once so the loop never continues over the changed model; an unmatched id
        // returns null with no notification.
        for (ListItem item : listModel) {
            if (item.getId().equals(itemId)) {
                removeItem(item);
                return item;
            }
        }
        return null;
    }

    public boolean removeItem(final ListItem item) {
        // onEmptyAction runs whenever the model ends up empty, even if the item was absent, and
        // the notification is sent whether or not anything was removed.
        boolean removedItem = listModel.remove(item);
        if (listModel.size() == 0 && onEmptyAction != null) {
            onEmptyAction.run();
        }
        notifyDataSetChanged();
        return removedItem;
    }

    public void clear() {
        listModel.clear();
        // onEmptyAction runs on every clear, including when the list was already empty.
        if (onEmptyAction != null) {
            onEmptyAction.run();
        }
        notifyDataSetChanged();
    }

    protected View reuseIfPossible(View possiblyReusableView, int uniqueIdToIdentifyReuse, int layoutId, ViewGroup parent) {
        // The child id acts as a marker: a recycled view without it came from another layout, so a
        // fresh one is inflated with attachToRoot false, leaving the list to attach it.
        return possiblyReusableView == null || possiblyReusableView.findViewById(uniqueIdToIdentifyReuse) == null ?
                inflater.inflate(layoutId, parent, false) : possiblyReusableView;
    }

    @SuppressWarnings("Unchecked")
    protected <T extends View> T reuseIfPossible(T possiblyReusableView, int uniqueIdToIdentifyReuse, Callable<T> viewCreator) {
        // Uses the same marker test as the inflating overload; if the creator throws, the error is
        // logged and null is returned, so callers must cope with a null view.
        if (possiblyReusableView == null || possiblyReusableView.findViewById(uniqueIdToIdentifyReuse) == null) {
            try {
                possiblyReusableView = viewCreator.call();
            } catch (Exception e) {
                possiblyReusableView = null;
                Log.e(this.getClass().getName(), "Could not call viewCreator", e);
            }
        }
        return possiblyReusableView;
    }

    protected ListModel<ListItem> createListModel() {
        return new SimpleListModel<>();
    }

    public void setNotifyOnChange(boolean value) {
        notifyOnChange = value;
    }

    @Override
    public boolean isEmpty() {
        return listModel.isEmpty();
    }

    @Override
    public void notifyDataSetChanged() {
        if (notifyOnChange) {
            super.notifyDataSetChanged();
        }
    }

}
