/*
 * Base adapter that keeps an ordered in-memory list of flow tiles and binds them to reusable tile
 * views. Subclasses supply loadData and openTile, and each tile click is debounced and routed to
 * openTile with the bound position. Observers registered through the adapter interface hear of
 * changes through notifyDataSetObservers, which setTiles and addTiles call but clearTiles does
 * not. registerReceiver creates the background executor that getUpdateExecutor returns and
 * unregisterReceiver shuts it down, so the two calls bracket its use.
 */
package com.garridex.readerlibrary.flow.ui;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.garridex.readerlibrary.flow.model.FlowTile;
import com.garridex.readerlibrary.flow.model.FlowTileType;
import com.garridex.readerlibrary.flow.views.AbstractTileView;
import com.garridex.readerlibrary.util.CachingImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AbstractFlowAdapter implements IFlowAdapter {
    protected List<FlowTile> mTiles;
    private Activity mActivity;
    private CachingImageLoader mImageLoader;
    private Set<DataSetObserver> mObservers;
    private Handler mHandler;
    private ExecutorService mUpdateExecutor;

    protected abstract void loadData();
    protected abstract void openTile(final int position);

    /**
     * Inserts the tile before the first existing tile it compares less than, so a list sorted by
     * compareTo stays sorted and equal tiles keep arrival order. The loop runs one index past the
     * end so that its last pass appends. Example: with keys 1, 3, 5 a new 3 passes 1 and 3 and
     * lands at index 2. Returns false only for a null tile.
     */
    protected boolean addTile(FlowTile newTile) {
        boolean dataChanged = false;

        if (newTile != null) {
            for (int i = 0; i <= getCount(); ++i) {
                if (i == getCount()) {
                    mTiles.add(newTile);
                    dataChanged = true;
                    break;
                }

                if (newTile.compareTo(getItem(i)) < 0 ) {
                    mTiles.add(i, newTile);
                    dataChanged = true;
                    break;
                }
            }
        }

        return dataChanged;
    }

    public AbstractFlowAdapter(Activity activity, CachingImageLoader loader) {
        mTiles = new ArrayList<FlowTile>();
        mImageLoader = loader;
        mActivity = activity;
        mObservers = new HashSet<DataSetObserver>();
        // The no-argument Handler binds to the constructing thread's looper, so work posted
        // through getHandler runs on that thread; subclasses use it to apply background results.
        mHandler = new Handler();
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Appends in the given order without sorting, unlike addTile, then notifies observers.
     */
    public void addTiles(List<FlowTile> tiles) {
        mTiles.addAll(tiles);
        notifyDataSetObservers();
    }

    public void setTiles(List<FlowTile> tiles) {
        mTiles.clear();
        addTiles(tiles);
    }

    /**
     * Does not notify observers, so a caller that needs views refreshed must call
     * notifyDataSetObservers itself.
     */
    public void clearTiles() {
        mTiles.clear();
    }

    @Override
    public int getCount() {
        return mTiles.size();
    }

    @Override
    public FlowTile getItem(int position) {
        return mTiles.get(position);
    }

    protected FlowTile removeItem(int position) {
        return mTiles.remove(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, which is why hasStableIds reports false.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        FlowTileType type = getItem(position).getType();
        return type.ordinal();
    }

    @Override
    public AbstractTileView getView(final int position, View convertView, ViewGroup parent) {
        final FlowTile tile = getItem(position);
        // A recycled view is reused as is; only a newly generated view is given the image loader.
        AbstractTileView result = (AbstractTileView) convertView;

        if (result == null) {
            result = tile.generateView(parent.getContext(), parent);
            result.setImageLoader(mImageLoader);
        }

        // The model and click listener are rebound on every call because a recycled view may still
        // hold another position's tile and listener.
        result.setModel(tile);
        result.setOnClickListener(new DebouncedOnClickListener() {
            @Override
            public void handleClickEvent(View v) {
                openTile(position);
            }
        });

        addContextMenuListeners(tile, result);

        return result;
    }

    protected void addContextMenuListeners(FlowTile tile, AbstractTileView result) {
        result.setOnLongClickListener(null);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public int getColumnBias(int position) {
        return getItem(position).getColumnBias();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mObservers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mObservers.remove(observer);
    }

    public void clearAllDataSetObservers() {
        mObservers.clear();
    }

    protected void notifyDataSetObservers() {
        for (DataSetObserver observer : mObservers) {
            observer.onChanged();
        }
    }

    public void registerReceiver() {
        // Must run before anything calls getUpdateExecutor, which is null until then; the
        // single-thread executor runs tasks one at a time in submission order.
        mUpdateExecutor = Executors.newSingleThreadExecutor();
    }

    public void unregisterReceiver() {
        // Queued tasks still finish but new submissions are rejected, so nothing may submit work
        // after this.
        mUpdateExecutor.shutdown();
    }

    protected Activity getActivity() {
        return mActivity;
    }

    protected ExecutorService getUpdateExecutor() {
        return mUpdateExecutor;
    }

    protected Handler getHandler() {
        return mHandler;
    }

    /**
     * Each listener instance keeps its own last-click time, which starts at 0, so its first click
     * always passes. Example: clicks at t, t+300 ms and t+600 ms handle only the first and third,
     * because the gap from the last handled click must exceed 500 ms.
     */
    private abstract class DebouncedOnClickListener implements View.OnClickListener {
        private static final int IGNORE_DURATION = 500;
        private long mLastClickTime;

        @Override
        public void onClick(View v) {
            if (System.currentTimeMillis() - mLastClickTime > IGNORE_DURATION) {
                mLastClickTime = System.currentTimeMillis();
                handleClickEvent(v);
            }
        }

        public abstract void handleClickEvent(View v);
    }
}
