/*
 * Drives the search action in a screen's options menu. It finds the search item when the menu is
 * created and shows it only to users who are neither anonymous nor children. A tap goes either to
 * a suggestions page or to a store search page, and a query returned by the suggestions page opens
 * a results page. The controller decides on each tap whether search expands into suggestions. The
 * IS_JAPAN_APP flag chooses between a separate navigation delegate and NavigationHelper.
 */
package com.mirivio.android.search;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.mirivio.android.Application;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.rakuten.RakutenDelegateProvider;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.screens.nav.NavOptionsMenuDelegate;
import com.mirivio.android.tw.R;

public class SearchOptionsMenuDelegate implements NavOptionsMenuDelegate{

    public interface SearchOptionsMenuController {
        boolean shouldExpandSearch();
    }

    private MenuItem searchMenuItem = null;
    private KoboActivity activity;
    private SearchOptionsMenuController controller;

    public SearchOptionsMenuDelegate(KoboActivity activity, SearchOptionsMenuController controller) {
        this.activity = activity;
        this.controller = controller;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cached for onPrepareOptionsMenu. It stays null if the menu has no search item, and then
        // visibility is left alone.
        searchMenuItem = menu.findItem(R.id.search_menu_item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(!UserProvider.getInstance().isAnonymousUser() && !UserProvider.getInstance().isUserChild());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.search_menu_item:
                result = true;
                if (controller.shouldExpandSearch()){
                    // Hint string resource. The IS_JAPAN_APP check comes before the child check,
                    // so a child user in that build still gets the library hint.
                    int hint ;
                    if (Application.IS_JAPAN_APP) {
                        hint = R.string.search_library_hint;
                    }else if (UserProvider.getInstance().isUserChild()) {
                        hint = R.string.search_hint_kid;
                    }else {
                        hint = R.string.search;
                    }
                    NavigationHelper.INSTANCE.launchSearchSuggestionsPage(activity, hint, !Application.IS_JAPAN_APP);
                }else {
                    if (Application.IS_JAPAN_APP) {
                        RakutenDelegateProvider.getNavigationDelegate().goToStoreSearchPage(activity);
                    }else {
                        NavigationHelper.INSTANCE.launchLiveSearchPage(activity);
                    }
                }
                break;
        }
        // Returns false for any other item, leaving it to other handlers.
        return result;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request code with RESULT_OK and a non-empty SEARCH_QUERY_INTENT_PARAM extra is
        // consumed. Returning true tells the caller the result was handled.
        if (requestCode == 6063 && resultCode == Activity.RESULT_OK && data != null){
            String searchQuery = data.getStringExtra("SEARCH_QUERY_INTENT_PARAM");
            if (!TextUtils.isEmpty(searchQuery)){
                if (Application.IS_JAPAN_APP){
                    RakutenDelegateProvider.getNavigationDelegate().gotToLibrarySearchPage(activity,searchQuery);
                }else {
                    NavigationHelper.INSTANCE.goToSearchResults(activity, searchQuery, true);
                }
                return true;
            }
        }
        return false;
    }
}
