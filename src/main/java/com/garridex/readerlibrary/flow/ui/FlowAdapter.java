package com.garridex.readerlibrary.flow.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.garridex.readerlibrary.R;
import com.garridex.readerlibrary.download.DownloadInfoCache;
import com.garridex.readerlibrary.download.DownloadInfoObserverView;
import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.garridex.readerlibrary.external.TileDataContentContract;
import com.garridex.readerlibrary.external.TileDataContentResolver;
import com.garridex.readerlibrary.flow.model.FlowTile;
import com.garridex.readerlibrary.flow.views.AbstractTileView;
import com.garridex.readerlibrary.util.CachingImageLoader;
import com.garridex.readerlibrary.util.DownloadListenerManager;
import com.garridex.readerlibrary.util.IntSet;
import com.garridex.readerlibrary.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Concrete flow adapter that loads tiles from the tile content resolver, keeps them current from
 * broadcasts, and launches tile intents on click or from a long-press context menu. A
 * table-changed broadcast empties the list and reloads everything on the update executor. A
 * tile-updated broadcast re-resolves only the named tiles on that executor and swaps them into the
 * list on the handler thread. Inclusion and exclusion sets of data types filter both paths. Bound
 * views that observe download info are registered with the download info cache and removed again
 * when recycled.
 */
public class FlowAdapter extends AbstractFlowAdapter {
    private static final int NOT_FOUND = -1;
    private static final String TAG = "FlowAdapter";

    private BroadcastReceiver mReceiver = null;
    private IntSet mExclusions;
    private IntSet mInclusions;
    private AbstractContextMenuFactory mContextMenuFactory;
    private String mTrackingUrl;
    /**
     * Loaded from the resolver on first use and consulted only when no explicit inclusions are
     * set; a table change clears it so the next read reloads it.
     */
    private IntSet mDefaultInclusions;

    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Whole-table change: the list is emptied and observers told at once so stale tiles
            // disappear, then the cached defaults are dropped and the data reloaded on the
            // executor; loadData posts the new list back through the handler.
            if(TextUtils.equals(intent.getAction(), "com.mirivio.android.tw.TileTableChangedAction")) {
                clearTiles();
                notifyDataSetObservers();
                getUpdateExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        clearDefaultInclusions();
                        loadData();
                    }
                });
            }
            else {
                // The filter registers only two actions, so this branch handles tile updates,
                // which carry an array of Bundles naming the tiles to refresh; a failed extraction
                // is logged and treated as no parameters.
                Parcelable[] params = null;

                try {
                    params = intent.getParcelableArrayExtra("TILE_UPDATE_SEARCH_PARAMS_PARAM");
                } catch(Exception e) {
                    Log.e(TAG, "Can't extract search params from intent.", e);
                }

                if(params != null && params.length > 0) {
                    final List<Bundle> paramsList = new ArrayList<Bundle>();

                    for(int i = 0; i < params.length; ++i) {
                        // Entries that are not Bundles are skipped.
                        if (!(params[i] instanceof Bundle)) {
                            continue;
                        }

                        Bundle bundle = (Bundle)params[i];

                        // A tile type passes when it is not excluded and, if an inclusion set
                        // applies, is included; empty sets count as absent. Example: exclusions
                        // {3} with no inclusions keeps types 1 and 2 and drops 3, and inclusions
                        // {1, 2} also drop 3. With no explicit inclusions, getInclusions may load
                        // the defaults from the resolver at this point.
                        int dataType = bundle.getInt("DATA_TYPE_INTENT_PARAM");
                        if ((!hasExclusions() || !getExclusions().contains(dataType)) &&
                            (!hasInclusions() || getInclusions().contains(dataType))) {
                            paramsList.add(bundle);
                        }
                    }

                    if (!paramsList.isEmpty()) {
                        getUpdateExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                // Tiles are resolved on the update executor and stored by index so
                                // that each result lines up with its Bundle in paramsList when the
                                // results are applied.
                                final TileDataContentResolver resolver = new TileDataContentResolver(getActivity());
                                final FlowTile[] result = new FlowTile[paramsList.size()];

                                for(int i = 0; i < paramsList.size(); ++i) {
                                    Bundle params = paramsList.get(i);

                                    int dataType = params.getInt("DATA_TYPE_INTENT_PARAM");
                                    String bookId = params.getString("ContentID");
                                    boolean useDate = params.getBoolean("USE_DATE_INTENT_PARAM");
                                    long date = params.getLong("DATE_STAMP_INTENT_PARAM");

                                    result[i] = resolver.getTile(dataType, bookId, useDate, date, mTrackingUrl);
                                }

                                // The list is changed only back on the handler thread, and
                                // observers are notified once, only if some replacement changed
                                // it.
                                getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean dataChanged = false;

                                        for(int i = 0; i < paramsList.size(); ++i) {
                                            Bundle params = paramsList.get(i);

                                            int dataType = params.getInt("DATA_TYPE_INTENT_PARAM");
                                            String bookId = params.getString("ContentID");
                                            boolean useDate = params.getBoolean("USE_DATE_INTENT_PARAM");
                                            long date = params.getLong("DATE_STAMP_INTENT_PARAM");

                                            if (replaceFirstMatchingTile(dataType, bookId, useDate, date, result[i])) {
                                                dataChanged = true;
                                            }
                                        }

                                        if(dataChanged) {
                                            notifyDataSetObservers();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Removes the first tile matching the parameters, then inserts the new tile at its sorted
     * place; returns true if either step changed the list. A null new tile makes this a deletion
     * only.
     */
    private boolean replaceFirstMatchingTile(int dataType, String bookId, boolean useDate, long date, FlowTile newTile) {
        boolean dataChanged = deleteFirstMatchingTile(dataType, bookId, useDate, date);

        if (addTile(newTile)) {
            dataChanged = true;
        }

        return dataChanged;
    }

    private boolean deleteFirstMatchingTile(Integer dataType, String bookId, boolean useDate, long date) {
        int pos = getFirstMatchingTile(dataType, bookId, useDate, date);
        boolean found = (pos != NOT_FOUND);

        if(found) {
            removeItem(pos);
        }

        return found;
    }

    /**
     * Returns the index of the first match, or NOT_FOUND. Example: type 4 with a null id and
     * useDate false returns the first type-4 tile, whatever its id or date.
     */
    private int getFirstMatchingTile(int dataType, String bookId, boolean useDate, long date) {
        for(int i = 0; i < getCount(); ++i) {
            FlowTile next = getItem(i);

            if(next.getDataType() == dataType) {
                // A null bookId or an unset useDate flag matches any tile
                // of the specified type.

                boolean foundIt = true;
                if(bookId != null) {
                    foundIt &= TextUtils.equals(bookId, next.getDataId());
                }

                if(useDate) {
                    foundIt &= (next.getDateStamp() == date);
                }

                if(foundIt) {
                    return i;
                }
            }
        }

        return NOT_FOUND;
    }

    public FlowAdapter(Activity activity, CachingImageLoader loader) {
        super(activity, loader);

        // Initialises the shared download listener manager with this adapter's activity before any
        // view is bound.
        DownloadListenerManager.getInstance().init(getActivity());
    }

    /**
     * Queries all tiles on the calling thread, which is the update executor when a table change
     * triggers it, then replaces the list on the handler thread; a null result becomes an empty
     * list, so old tiles are still cleared.
     */
    @Override
    public void loadData() {
        final List<FlowTile> result = new TileDataContentResolver(getActivity()).getAllTiles(mTrackingUrl, getInclusions(), getExclusions());

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if(result != null) {
                    setTiles(result);
                }
                else {
                    Log.w(TAG, "Tile list is null. Setting adapter to empty list.");
                    setTiles(new ArrayList<FlowTile>());
                }
            }
        });
    }

    public void setExclusions(final IntSet exclusions) {
        mExclusions = exclusions;
    }

    private boolean hasExclusions() {
        final IntSet exclusions = getExclusions();
        return exclusions != null && !exclusions.isEmpty();
    }

    private IntSet getExclusions() {
        return mExclusions;
    }

    public void setInclusions(IntSet inclusions) {
        mInclusions = inclusions;
    }

    private boolean hasInclusions() {
        final IntSet inclusions = getInclusions();
        return inclusions != null && !inclusions.isEmpty();
    }

    private IntSet getDefaultInclusions() {
        if(mDefaultInclusions == null) {
            mDefaultInclusions = new TileDataContentResolver(getActivity()).getInclusions();
        }
        return mDefaultInclusions;
    }

    public void clearDefaultInclusions() {
        mDefaultInclusions = null;
    }

    private IntSet getInclusions() {
        return (mInclusions == null) ? getDefaultInclusions() : mInclusions;
    }

    public void setTrackingUrl(String trackingUrl) {
        mTrackingUrl = trackingUrl;
    }

    public void setContextMenuFactory(AbstractContextMenuFactory contextMenuFactory) {
        mContextMenuFactory = contextMenuFactory;
    }

    @Override
    public AbstractTileView getView(final int position, View convertView, ViewGroup parent) {
        AbstractTileView result = super.getView(position, convertView, parent);

        // Every bind registers the view's observer with the download info cache; onViewRecycled
        // removes it.
        if (result instanceof DownloadInfoObserverView) {
            DownloadInfoObserverView observerView = (DownloadInfoObserverView) result;
            DownloadInfoCache.getInstance().addObserver(observerView.getObserver());
        }

        return result;
    }

    @Override
    protected void addContextMenuListeners(final FlowTile tile, AbstractTileView result) {
        if (mContextMenuFactory != null) {
            // Menu items are queried when the long press happens, not at bind time, so they
            // reflect the current state.
            result.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boolean contextMenuOpened = false;
                    final Context context = v.getContext();
                    final List<ContextMenuItem> items = new TileDataContentResolver(context).getContextMenuItems(tile.getDataType(),
                            tile.getDataId(), tile.getDateStamp(), tile.getIntent(), tile.getIntentType(),
                            mTrackingUrl);

                    // The long press is consumed only when a menu is shown; with no items, false
                    // lets the event continue.
                    if (!items.isEmpty()) {
                        final String tileName = tile.getIntent().getStringExtra("TILE_TRACKING_NAME");
                        trackTileContextMenuOpen(tileName);

                        final List<String> buttons = new ArrayList<String>();
                        for (ContextMenuItem item : items) {
                            buttons.add(item.getTitle());
                        }

                        final AbstractContextMenuFactory.OnItemSelectedListener contextMenuListener = new AbstractContextMenuFactory.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(String buttonText, int which) {
                                // The index maps straight into items because the button titles
                                // were built from items in the same order.
                                final ContextMenuItem item = items.get(which);
                                final Intent intent = item.getIntent();
                                final int intentType = item.getIntentType();

                                trackTileContextMenuItemSelected(tileName, item.getTitle());
                                launchIntent(intent, intentType);
                            }
                        };

                        mContextMenuFactory.showContextMenu(contextMenuListener, context.getString(R.string.arl__tile_prompt),
                                buttons.toArray(new String[buttons.size()]));
                        contextMenuOpened = true;
                    }

                    return contextMenuOpened;
                }
            });
        } else {
            result.setOnLongClickListener(null);
        }
    }

    /**
     * Records the open with the tile's tracking name and its list position, then launches the
     * tile's intent.
     */
    @Override
    protected void openTile(final int position) {
        final FlowTile tile = getItem(position);

        final Intent intent = tile.getIntent();
        trackTileOpen(intent.getStringExtra("TILE_TRACKING_NAME"), position);
        final int intentType = tile.getIntentType();
        launchIntent(intent, intentType);
    }

    /**
     * Broadcast-type intents are sent, activity-type intents are started and any other intent type
     * is ignored; exceptions, such as no activity matching the intent, are logged rather than
     * thrown.
     */
    protected void launchIntent(Intent intent, int intentType) {
        try {
            switch (intentType) {
                case TileDataContentContract.TILE_DATA_INTENT_TYPE_BROADCAST: {
                    getActivity().sendBroadcast(intent);
                    break;
                }
                case TileDataContentContract.TILE_DATA_INTENT_TYPE_ACTIVITY: {
                    getActivity().startActivity(intent);
                    break;
                }
                default:
                    break;
            }
        } catch(Exception e) {
            Log.e(FlowAdapter.class.getName(), "Could not handle tile click.", e);
        }
    }

    private void trackTileOpen(String tileName, int tileNumber) {
        BookDataContentChangedNotifier.notifyTileOpened(getActivity(), tileName, tileNumber);
    }

    private void trackTileContextMenuOpen(String tileName) {
        BookDataContentChangedNotifier.notifyTileContextMenuOpened(getActivity(), tileName);
    }

    private void trackTileContextMenuItemSelected(String tileName, String selectedOption) {
        BookDataContentChangedNotifier.notifyTileContextMenuItemSelected(getActivity(), tileName, selectedOption);
    }

    @Override
    public void onViewRecycled(int itemType, View view) {
        // Pairs with getView: removing the cache observer stops a recycled view from receiving
        // download updates for its old tile.
        if (view instanceof DownloadInfoObserverView) {
            DownloadInfoObserverView observerView = (DownloadInfoObserverView) view;
            DownloadInfoCache.getInstance().deleteObserver(observerView.getObserver());
        }
    }

    @Override
    public void registerReceiver() {
        // The parent call comes first so that the update executor exists before the receiver can
        // deliver a broadcast that uses it.
        super.registerReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.mirivio.android.tw.TileTableChangedAction");
        filter.addAction("com.mirivio.android.tw.TileUpdatedAction");
        mReceiver = new Receiver();
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void unregisterReceiver() {
        // The receiver is removed before the executor shuts down, so no broadcast can submit work
        // that the shut-down executor would reject.
        getActivity().unregisterReceiver(mReceiver);
        mReceiver = null;
        super.unregisterReceiver();
    }
}
