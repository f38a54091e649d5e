/*
 * Wraps a RecyclerView row view and keeps it typed as T, so getView returns the concrete view
 * without a cast.
 */
package com.mirivio.android.views.adapters.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GenericViewHolder<T extends View> extends RecyclerView.ViewHolder {
    private T mView;

    public GenericViewHolder(T itemView) {
        super(itemView);
        mView = itemView;
    }

    public T getView() {
        return mView;
    }

}
