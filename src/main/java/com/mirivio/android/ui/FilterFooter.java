/*
 * Bottom bar that slides up over a FrameLayout to show that a filter is applied, with a button
 * wired to the caller's click listener. attachToContainer adds it at the container bottom with a
 * fixed height, inflates and binds its children, and picks orientation and padding for the device.
 * It then parks the bar off-screen by its height; after the first layout it shows itself if a
 * filter is set. show and hide slide it using translationY. observeChangesOf hides it while a
 * RecyclerView scrolls and while an empty state is displayed. isActive records whether the bar
 * should be visible, and isEmptyStateShowing blocks show.
 */
package com.mirivio.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.mirivio.android.content.filters.FilterType;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.views.EmptyStateRecyclerView;

public class FilterFooter extends LinearLayout {

    /**
     * Click listener for the footer button, given at construction.
     */
    private final View.OnClickListener mClickListener;
    @Bind(R.id.filter_footer_textview) TextView mTextView;
    @Bind(R.id.filter_footer_button) TextView mButton;

    /**
     * Distance the bar slides down to hide; it starts as a dimension and is replaced by the
     * measured height after layout.
     */
    private int mHeight;
    /**
     * Set true by show and false by hide; the scroll listener only moves the bar while this is
     * true.
     */
    private boolean isActive;
    private FilterType mCurrentFilter;
    private boolean isEmptyStateShowing;

    public FilterFooter(Context context, View.OnClickListener clickListener, FilterType currentFilter) {
        super(context);
        mClickListener = clickListener;
        mCurrentFilter = currentFilter;
    }

    public void attachToContainer(FrameLayout container) {
        Resources resources = getResources();

        mHeight = resources.getDimensionPixelSize(R.dimen.filter_footer_height);
        FrameLayout.LayoutParams footerLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                mHeight,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        container.addView(this, footerLayoutParams);
        setupLayout(resources);
    }

    /**
     * The bar must leave its old parent before addView, and removeAllViews drops the old inflated
     * children so setupLayout does not add a second copy.
     */
    public void reattachToContainer(FrameLayout container) {
        container.removeView(this);
        removeAllViews();
        attachToContainer(container);
    }

    private void setupLayout(Resources resources) {
        inflate(getContext(), R.layout.filter_footer_layout, this);

        // Binding must follow inflation so the bound views exist.
        ButterKnife.bind(this);

        setGravity(Gravity.CENTER_VERTICAL);

        setBackgroundColor(resources.getColor(R.color.secondary_accent_light));

        setupButton();
        handleOrientation(resources);

    }

    private void handleOrientation(Resources resources) {
        // On phones the footer is vertical in portrait,
        // and horizontal in landscape
        if (DeviceUtil.isPhoneDevice() && DeviceUtil.isPortrait()) {
            setOrientation(LinearLayout.VERTICAL);
        } else {
            setOrientation(LinearLayout.HORIZONTAL);
        }
        setupPadding(resources);
        setupInitialPosition();
    }

    private void setupPadding(Resources resources) {
        int horizontalPadding =
                resources.getDimensionPixelSize(R.dimen.filter_footer_horizontal_paddings);
        int topPadding;
        if (DeviceUtil.isPhoneDevice() && DeviceUtil.isPortrait()) {
            topPadding = resources.getDimensionPixelSize(R.dimen.filter_footer_top_padding);
        } else {
            topPadding = 0;
        }

        setPadding(horizontalPadding, topPadding, horizontalPadding, 0);
    }

    private void setupButton() {
        mButton.setOnClickListener(mClickListener);
    }

    private void setupInitialPosition() {
        // Starts shifted down by its height, so it sits hidden below the container's bottom edge.
        setTranslationY(mHeight);

        // Once laid out, take the real height and show the footer if a filter is applied.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so it runs only once.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // animateOut uses this measured height from then on.
                mHeight = getHeight();

                if (mCurrentFilter != FilterType.NONE) {
                    show(mCurrentFilter);
                }
            }
        });
    }

    public void show(FilterType filterType) {
        // While the empty state shows, the call is dropped entirely, including the new filterType,
        // so the empty-state listener later shows the previous filter.
        if (!isEmptyStateShowing) {
            isActive = true;
            mCurrentFilter = filterType;
            updateText();
            animateIn();
        }
    }

    public void hide() {
        isActive = false;
        animateOut();
    }

    /**
     * Records the new filter so a later re-show uses it; passing NONE stops the empty-state
     * listener from showing the bar again.
     */
    public void hide(FilterType newFilterType) {
        mCurrentFilter = newFilterType;
        hide();
    }

    private void updateText() {
        Resources resources = getResources();
        // The filter's display title is inserted into the footer's formatted message.
        String filterName = resources.getString(mCurrentFilter.getDisplayTitleId());
        mTextView.setText(resources.getString(R.string.filter_footer_text, filterName));
    }

    private void animateIn() {
        // Slides to translationY 0, fully visible, over 300 ms.
        animate()
                .translationY(0)
                .setDuration(300)
                .start();
    }

    private void animateOut() {
        animate()
                .translationY(mHeight)
                .setDuration(300)
                .start();
    }

    public void observeChangesOf(RecyclerView gridView) {
        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // While inactive, scrolling never moves the bar.
                if (FilterFooter.this.isActive) {
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_SETTLING:
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                            FilterFooter.this.animateOut();
                            break;
                        // The idle state and any other state slide the bar back in.
                        case RecyclerView.SCROLL_STATE_IDLE:
                        default:
                            FilterFooter.this.animateIn();
                            break;
                    }
                }
            }
        });

        // Only EmptyStateRecyclerView offers the empty-state callback; other grids get only the
        // scroll behavior.
        if (gridView instanceof EmptyStateRecyclerView) {
            EmptyStateRecyclerView emptyStateRecyclerView = (EmptyStateRecyclerView) gridView;
            emptyStateRecyclerView.setEmptyStateListener(isEmptyStateShowing -> {
                if (isEmptyStateShowing) {
                    FilterFooter.this.isEmptyStateShowing = true;
                    // hide() clears isActive, so scrolling will not bring the bar back while the
                    // empty state shows.
                    hide();
                } else {
                    FilterFooter.this.isEmptyStateShowing = false;
                    if (mCurrentFilter != FilterType.NONE) {
                        show(mCurrentFilter);
                    }
                }
            });
        }
    }
}
