/*
 * A vertical LinearLayout that inflates its search-result layout into itself and reads day and
 * night image resource ids from XML attributes. It styles itself once, at construction, from the
 * night-mode setting. Callers then fill the title and content text, show or hide the content
 * container and the retry button, and supply a Runnable that the retry button runs when clicked.
 */
package com.mirivio.android.lookup;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.tw.R;

public class SearchResultView extends LinearLayout {

    /**
     * Resource ids from the imageDay and imageNight attributes, or 0 when an attribute is absent.
     */
    private int imageDay;
    private int imageNight;

    private ImageView titleImage;
    private TextView titleText;
    private View contentContainer;
    private TextView contentText;
    private View retryButton;
    /**
     * Null until setRetryButtonAction is called, and while it is null retry clicks do nothing.
     */
    private Runnable retryButtonAction;

    public SearchResultView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);

        // Inflating with this view as the root must come before the findViewById calls below,
        // because the children only exist after it.
        View.inflate(context, R.layout.search_result_view, this);

        TypedArray myAttrs = getResources()
                .obtainAttributes(attrs, R.styleable.SearchResultView);

        imageDay = myAttrs.getResourceId(R.styleable.SearchResultView_imageDay, 0);
        imageNight = myAttrs.getResourceId(R.styleable.SearchResultView_imageNight, 0);

        // The ids are copied into fields before the TypedArray is recycled, since it must not be
        // read afterwards.
        myAttrs.recycle();

        titleImage = (ImageView) findViewById(R.id.search_result_title_image);
        titleText = (TextView) findViewById(R.id.search_result_title);
        contentText = (TextView) findViewById(R.id.search_result_content);
        contentContainer = findViewById(R.id.search_result_content_container);
        retryButton = findViewById(R.id.search_result_retry_button);

        // Runs last because it needs both the child views and the two image ids.
        init();
    }

    /**
     * The theme is chosen only here, so switching night mode later does not restyle a view that
     * already exists.
     */
    private void init() {
        boolean nightModeOn = SettingsHelper.getInstance().isNightModeOn();
        if (!nightModeOn) {
            setBackgroundResource(R.drawable.search_result_view_bg_color_day);
            titleImage.setImageResource(imageDay);
            titleText.setTextColor(Color.BLACK);
            contentText.setTextColor(Color.BLACK);
        } else {
            setBackgroundResource(R.drawable.search_result_view_bg_color_night);
            titleImage.setImageResource(imageNight);
            titleText.setTextColor(Color.WHITE);
            contentText.setTextColor(Color.WHITE);
        }
        LayoutParams params = (LayoutParams) titleText.getLayoutParams();
        // Reserves room on the right of the title for the arrow drawable plus its padding, so the
        // text stops short of the arrow; for example, 8 px of padding and a 24 px arrow give a 32
        // px margin.
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.search_result_arrow_left_padding) + getResources().getDrawable(R.drawable.search_result_arrow).getIntrinsicWidth();

        // The listener reads the field when clicked, so an action set after construction still
        // takes effect.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryButtonAction != null) {
                    retryButtonAction.run();
                }
            }
        });
    }

    public void setSearchResult(String title, String content) {
        titleText.setText(title);
        contentText.setText(content);
    }

    public void setContentContainerVisibility(int visibility) {
        contentContainer.setVisibility(visibility);
    }

    public void setRetryButtonVisibility(int visibility) {
        retryButton.setVisibility(visibility);
    }

    public void setRetryButtonAction(Runnable action) {
        this.retryButtonAction = action;
    }
}
