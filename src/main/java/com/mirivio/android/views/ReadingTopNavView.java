/*
 * Builds a horizontal, centred bar from the reading_top_nav layout that swallows every touch on
 * itself. It forwards taps on its table-of-contents and search-in-book buttons to one optional
 * listener. Each click reads the listener field when it happens, so the listener can be set or
 * replaced at any time.
 */
package com.mirivio.android.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.mirivio.android.tw.R;

public class ReadingTopNavView extends LinearLayout {
    private ReadingTopNavViewActionListener listener;

    public ReadingTopNavView(Context context) {
        super(context);
        setId(R.id.reading_top_navigation_overlay);
        setBackgroundResource(R.drawable.reading_top_nav_bg_dark_slice);
        setGravity(Gravity.CENTER);
        setOrientation(HORIZONTAL);

        inflate(context, R.layout.reading_top_nav, this);

        // consume all touches so they don't reach the views underneath
        setOnTouchListener((v, event) -> true);
        // Must run after inflate, because both buttons are looked up among the children that
        // inflate adds.
        setupButtons();
    }

    public void setReadingTopNavViewActionListener(ReadingTopNavViewActionListener listener) {
        this.listener = listener;
    }

    private void setupButtons() {
        View tocButton = findViewById(R.id.reading_top_nav_button_toc_image);
        tocButton.setOnClickListener(v -> {
            // With no listener set, a tap does nothing.
            if (listener != null) {
                listener.onTocButtonClicked(v);
            }
        });

        View searchButton = findViewById(R.id.reading_top_nav_button_search_in_book);
        searchButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSearchButtonClicked();
            }
        });
    }
}
