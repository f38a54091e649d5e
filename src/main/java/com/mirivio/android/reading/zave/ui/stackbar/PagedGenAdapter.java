/*
 * Creates item views by class: PagedArticleItem when configured with that class, PagedPageItem for
 * any other class. Each getView then gives article rows the current page-text flag and asks the
 * stack bar's loader for a page thumbnail's image by path. The stack bar is fetched through
 * ControllerProvider each time it is needed.
 */
package com.mirivio.android.reading.zave.ui.stackbar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.aquafadas.utils.adapter.AFGenAdapter;

import java.util.List;

/**
 * Adapter of the stack bar's pagers: article rows (PagedArticleItem) or page thumbnails
 * (PagedPageItem), whose images it loads through the stack bar's loader.
 */
public class PagedGenAdapter<T> extends AFGenAdapter<T> {

    /**
     * Lets the adapter reach the StackBar at the moment a view needs it.
     */
    public interface ControllerProvider {
        StackBar getController();
    }

    private final Class<? extends View> itemClass;
    private final ControllerProvider controller;
    private final boolean isShowingMagDocument;
    private boolean showPageText;

    public PagedGenAdapter(Context context, List<T> data, Class<? extends View> itemClass, ControllerProvider controller,
            boolean isShowingMagDocument) {
        super(context, data);
        this.itemClass = itemClass;
        this.controller = controller;
        this.isShowingMagDocument = isShowingMagDocument;
    }

    public void setShowPageText(boolean showPageText) {
        this.showPageText = showPageText;
    }

    @Override
    protected View createView(Context context) {
        // Compares exact classes, so a subclass of PagedArticleItem would get a PagedPageItem.
        if (itemClass == PagedArticleItem.class) {
            return new PagedArticleItem(context, controller.getController(), isShowingMagDocument);
        }
        return new PagedPageItem(context, isShowingMagDocument);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The flag and image are set on every call, so recycled views show the current item's
        // values.
        View v = super.getView(position, convertView, parent);
        if (v instanceof PagedArticleItem) {
            ((PagedArticleItem) v).setShowPageText(showPageText);
        } else if (v instanceof PagedPageItem) {
            // Assumes the data items are StackBarPageModel whenever the views are page items.
            StackBarPageModel model = (StackBarPageModel) getItem(position);
            controller.getController().getLoader(context).setImage(((PagedPageItem) v).getImageView(), model.getThumbnailPath());
        }
        return v;
    }
}
