/*
 * Serves thumbnail grid cells: subclasses fill each cell and supply a bitmap loader, while this
 * class maps positions to GridItemList items, dims items not yet downloaded and watches their page
 * status. When a watched page reports its resources, the item is marked downloaded and the list is
 * refreshed on the UI thread, redrawing the cell at full opacity.
 */
package com.mirivio.android.reading.zave.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.aquafadas.dp.reader.model.Page;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.util.AsyncBitmapLoader;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

/**
 * Article thumbnails from a GridItemList, one cell layout each. Articles not yet downloaded are
 * dimmed until their first page arrives.
 */
public abstract class ZaveThumbnailAbstractAdapter extends BaseAdapter {
    protected final Context context;
    protected final GridItemList itemList;
    protected boolean isShowingMagazine;
    /**
     * Set by subclasses; clear empties it only when it is non-null.
     */
    protected AsyncBitmapLoader bitmapLoader;
    private final int layoutId;
    private final String tag;
    /**
     * Items that already have a status listener, so repeated getView calls add at most one
     * listener per item; membership follows GridItem's equals and hashCode.
     */
    private final Set<GridItemList.GridItem> watchedItems = new HashSet<>();

    public ZaveThumbnailAbstractAdapter(int layoutId, String tag) {
        this(layoutId, false, tag);
    }

    public ZaveThumbnailAbstractAdapter(int layoutId, boolean isShowingMagazine, String tag) {
        // Holds the application context; cells are inflated with the parent's context instead.
        this.context = Application.getContext();
        this.itemList = new GridItemList(context);
        this.isShowingMagazine = isShowingMagazine;
        this.layoutId = layoutId;
        this.tag = tag;
    }

    protected abstract void fillCell(View view, int position);

    protected abstract AsyncBitmapLoader getBitmapLoader();

    /** Whether cells are double width: a landscape layout, or spreads of several pages. */
    public boolean hasWideColumns() {
        return itemList.isLandscapeSize() || itemList.hasMultiPageSpreads();
    }

    public void clear() {
        itemList.clear();
        if (bitmapLoader != null) {
            bitmapLoader.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view still shows its previous item, so fillCell must reset everything it
        // sets.
        View view = convertView != null ? convertView : View.inflate(parent.getContext(), layoutId, null);
        fillCell(view, position);
        final GridItemList.GridItem item = itemList.get(position);
        // Cells of items not yet downloaded are drawn at half opacity.
        view.setAlpha(item.isDownloaded ? 1f : 0.5f);
        final Page page = item.getPage();
        // add returns false for an item already watched, so the listener is registered once.
        if (!item.isDownloaded && page != null && watchedItems.add(item)) {
            page.getStatus().addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent event) {
                    // Tests the status itself rather than the event's property, so any status
                    // change after the resources arrive completes the watch.
                    if (page.getStatus().isResourcesAvailable()) {
                        page.getStatus().removePropertyChangeListener(this);
                        item.isDownloaded = true;
                        Log.d(tag, "article available: " + page.getArticleIndex());
                        // The set update and the refresh run on the UI thread through the parent
                        // view; the item leaves the watched set only there.
                        parent.post(() -> {
                            watchedItems.remove(item);
                            notifyDataSetChanged();
                        });
                    }
                }
            });
        }
        return view;
    }
}
