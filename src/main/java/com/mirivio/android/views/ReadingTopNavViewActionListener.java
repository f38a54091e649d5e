package com.mirivio.android.views;

import android.view.View;

/**
 * The reader's top navigation bar buttons.
 */
public interface ReadingTopNavViewActionListener {

    void onTocButtonClicked(View button);

    void onSearchButtonClicked();
}
