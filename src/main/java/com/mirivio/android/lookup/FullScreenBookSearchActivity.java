package com.mirivio.android.lookup;

import android.view.View;

import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;

/**
 * In-book search opened with no word: the search takes the whole screen, without the Wikipedia
 * result beside it.
 */
public class FullScreenBookSearchActivity extends BookSearchActivity {

    @Override
    protected void setupUI() {
        super.setupUI();
        Helper.setSubviewVisibility(this, R.id.wikipedia_search_result, View.GONE);
    }

    @Override
    public void findWord(String word) {
        // no Wikipedia look-up here
    }

    @Override
    public String getTrackingPageName() {
        return "/SearchInBook/FullScreen";
    }
}
