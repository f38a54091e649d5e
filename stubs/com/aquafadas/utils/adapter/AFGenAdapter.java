/*
 * Stand-in for the magazine engine's generic adapter (the engine is not served): a list adapter
 * whose item views implement AFIGenItem and are made by createView.
 */
package com.aquafadas.utils.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class AFGenAdapter<T> extends BaseAdapter {
    protected final Context context;
    protected final List<T> data;

    public AFGenAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data;
    }

    protected abstract View createView(Context context);

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : createView(context);
        ((AFIGenItem<T>) v).updateModel(data.get(position));
        return v;
    }
}
