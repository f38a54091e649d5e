/*
 * Serves a category's ordered content ids from a single shared instance. It fetches the store's
 * featured list when the caller forces it, when no fetch time is stored for the category, or when
 * the stored time is more than a day old. A successful fetch saves the ids to the database, stamps
 * the fetch time for that category in settings, and saves the content objects. In every other case
 * the ids come from the local table.
 */
package com.mirivio.android.providers.storecategories;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.ApiResponseWrapper;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.util.Helper;

import java.util.ArrayList;
import java.util.List;

public final class CategoriesProvider {

    /**
     * The instance is built when the class loads, and its constructor calls
     * Application.getContext(). That context must therefore exist before this class is first
     * touched.
     */
    private static final CategoriesProvider INSTANCE = new CategoriesProvider();

    private final CategoriesDbProvider mDbProvider;

    private CategoriesProvider() {
        mDbProvider = new CategoriesDbProvider(Application.getContext());
    }

    public static CategoriesProvider getInstance() {
        return INSTANCE;
    }

    public List<String> getCategoryCrossRevisionIds(final Category category, final boolean ignoreCache) {
        // The stored value is the text form of a DateUtil.getStandardDate() millisecond value. It
        // is empty until the first successful save for this category.
        final String lastCategoryUpdateTime = SettingsProvider.StringMapPrefs.SETTINGS_CATEGORY_LAST_UPDATE_TIME.get(category.getCategoryId());
        List<String> categoryCrossRevisionIds = null;
        // Refresh from the server when the cached list is older than one day.
        if (ignoreCache || TextUtils.isEmpty(lastCategoryUpdateTime) ||
                DateUtil.getStandardDate() - Long.valueOf(lastCategoryUpdateTime) > DateUtils.DAY_IN_MILLIS) {
            // The fetch happens when the time is missing, or when more than a day has passed. A
            // list saved at time T is reused up to and including T + DAY_IN_MILLIS, because the
            // test is strictly greater, and is fetched again after that.
            ApiResponseWrapper<List<Content>> response = OneStore.getInstance().getFeaturedList(category.getCategoryId(), 50, 0);
            if (response.isSuccessful) {
                // Each returned Content is mapped to its cross revision id in response order. That
                // order becomes ServerOrder when the list is saved.
                categoryCrossRevisionIds = new ArrayList<String>(Helper.map(response.data,
                        (Content content) -> content.getCrossRevisionId()));
                // The ids and the timestamp are saved only on success. A failed request therefore
                // does not restart the one-day window.
                saveCategory(category, categoryCrossRevisionIds);
                SaxLiveContentProvider.getInstance().saveContents(response.data);
            }
        }

        // Null here means the cache was fresh, or the fetch failed. Either way the database copy
        // is returned, and it is empty if nothing was ever saved.
        if (categoryCrossRevisionIds == null) {
            categoryCrossRevisionIds = mDbProvider.getCategoryCrossRevisionIds(category);
        }

        return categoryCrossRevisionIds;
    }

    private void saveCategory(final Category category, final List<String> crossRevisionIds) {
        mDbProvider.saveCategory(category, crossRevisionIds);
        // The update time is kept per category id, so each category expires on its own.
        SettingsProvider.StringMapPrefs.SETTINGS_CATEGORY_LAST_UPDATE_TIME.put(category.getCategoryId(), String.valueOf(DateUtil.getStandardDate()));
    }
}
