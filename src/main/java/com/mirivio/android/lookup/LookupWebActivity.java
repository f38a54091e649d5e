package com.mirivio.android.lookup;

import com.mirivio.android.screens.SlideOutBrowserActivity;

/**
 * A look-up result page (a Wikipedia article or another page) in the look-up browser. The
 * extras INITIAL_URL_KEY and TITLE_KEY give the page and its title; USE_WIKIPEDIA_KEY tells a
 * Wikipedia page.
 */
public class LookupWebActivity extends SlideOutBrowserActivity {

    @Override
    public String getTrackingPageName() {
        return getIntent().getBooleanExtra("USE_WIKIPEDIA_KEY", false) ? "/LookUp/Wikipedia" : "/LookUp/Web";
    }
}
