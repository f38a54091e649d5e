package com.mirivio.android.widget;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.RemoteViews;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.User;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.UserProvider;

@SuppressWarnings("JavadocReference")
public abstract class CachedWidgetBuilder<T> extends BaseWidgetBuilder {
    /**
     * Stays null until the first non-null item is saved, then is created with getCacheMaxSize
     * entries.
     */
    private LruCache<String, T> cache;

    protected T getCachedItem(String volumeId) {
        T item = null;

        if (cache != null) {
            item = cache.get(volumeId);
        }
        // Null items are never stored, so a missing item calls cacheFallback again on every
        // lookup.
        if(item == null){
            // not cached, so ask the fallback and cache its result
            try {
                item = cacheFallback(volumeId);
                item = saveToCache(volumeId, item);
            } catch (Throwable t) {
                Log.e("CachedWidgetBuilder", "cacheFallback failed", t);
            }
        }

        return item;
    }

    protected T saveToCache(String volumeId, T item) {
        // A null result removes any stale entry instead of being stored, since LruCache does not
        // accept null values.
        if(item == null){
            if(cache != null){
                cache.remove(volumeId);
            }
        }else{
            if(cache == null){
                cache = new LruCache<String, T>(getCacheMaxSize());
            }
            cache.put(volumeId, item);
        }
        return item;
    }

    /**
     * @return override this to support fallback for widgets with/that previously had empty records.
     */
    protected T cacheFallback(@SuppressWarnings("UnusedParameters") String imageId) {
        return null;
    }

    protected abstract int getCacheMaxSize();

    /**
     * Update the Search button of the currently running Widget. The button is hidden unless a
     * user is logged in.
     *
     * @param ctx The Context used to check the screen width
     * @param rv - The RemoteViews of the current widget
     * @param search_title_id The id of the search button
     * @param search_icon_id The id of the search accessory
     */
    protected void updateSearchButton(Context ctx, RemoteViews rv, int search_title_id, int search_icon_id) {
        User user = UserProvider.getInstance().getUser();
        // The Japan app always hides search, regardless of the user.
        final boolean hiding = user == null || user.isAnonymous() || !user.loggedInSuccessfully() || Application.IS_JAPAN_APP;

        // Devices at least 600dp wide collapse the hidden button with GONE; smaller ones keep its
        // space with INVISIBLE.
        final int visibility = hiding
                ? (DeviceFactory.INSTANCE.isSmallestWidth600dp(ctx) ? View.GONE : View.INVISIBLE )
                :View.VISIBLE;
        rv.setViewVisibility(search_title_id, visibility );

        rv.setViewVisibility(search_icon_id, visibility );
    }
}
