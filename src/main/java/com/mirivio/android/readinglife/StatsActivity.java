package com.mirivio.android.readinglife;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.screens.nav.MainNavType;

/**
 * Entry of the stats page from outside the app (stat tile, launch action): opens the reading
 * activity page of the main navigation with the extras it was given.
 */
public class StatsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = NavigationHelper.INSTANCE.createMainNavIntent(this, MainNavType.READING_ACTIVITY);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
