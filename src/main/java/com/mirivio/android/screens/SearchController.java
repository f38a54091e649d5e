/*
 * Runs a user lookup in a background task whenever the activity is created or receives a new
 * intent. Afterwards it forwards search intents to MainNavActivity with webstore navigation extras
 * and finishes itself.
 */
package com.mirivio.android.screens;

import android.content.Intent;
import android.os.Bundle;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.screens.nav.MainNavType;

public class SearchController extends AppCompatKoboActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    public String getTrackingPageName() {
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }


    private void handleIntent(final Intent intent) {
        new StatelessAsyncTask() {

            @Override
            protected void doTask() {
                // The returned user is not used here.
                UserProvider.getInstance().getUser();
            }

            @Override
            protected void onPostExecute() {
                if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                    Intent extras = NavigationHelper.INSTANCE.createMainNavIntent(SearchController.this, MainNavType.WEBSTORE);
                    // The incoming search intent is reused, so its own extras stay and the nav
                    // extras are merged on top. setFlags replaces any existing flags with
                    // reorder-to-front, and setClass retargets the intent to MainNavActivity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtras(extras);
                    intent.setClass(getApplicationContext(), MainNavActivity.class);
                    SearchController.this.startActivity(intent);
                }
                // finish runs for every intent action, so a non-search intent simply closes this
                // activity.
                SearchController.this.finish();
            }
        }.submit();

    }
}
