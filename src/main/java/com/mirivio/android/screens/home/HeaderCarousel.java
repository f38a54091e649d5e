package com.mirivio.android.screens.home;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.facebook.android.R;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentViewClickListener;
import com.mirivio.android.content.ListItem;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.ui.HorizontalContentListController;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>A carousel with a header (title, subtitle and a 'more' button) and a horizontal list of contents.</p>
 *
 * @see #inflate(android.view.ViewGroup)
 * @see #setCarouselContents(java.util.List)
 * @see #canShow()
 * @see #show()
 * @see #hide()
 * @see com.mirivio.android.screens.home.CarouselContentsFilter
 */
public abstract class HeaderCarousel<T extends ListItem> {

    // views
    @Bind(org.chromium.content.R.id.title) TextView mTitle;
    @Bind(R.id.button) TextView mButton;
    @Bind(com.mirivio.android.tw.R.id.subtitle) TextView mSubtitle;

    @Bind(com.mirivio.android.tw.R.id.header_container) ViewGroup mHeaderContainer;
    @Bind(com.mirivio.android.tw.R.id.content_container) ViewGroup mContentContainer;

    // resources
    protected Activity mActivity;
    private View mRootView;

    // other
    private HorizontalContentListController mListController;

    private List<T> mCarouselContents;

    /**
     * @see {@link #inflate(android.view.ViewGroup)}
     */
    public HeaderCarousel(final Activity activity, final ViewGroup container) {
        mActivity = activity;
        // mActivity is assigned first because inflate() reads it to get the layout inflater.
        inflate(container);
    }

    /**
     * Inflates the root view for this carousel. Must be called before any other method of this class.
     * @param container A container that will be used as parents for this header's view.
     */
    public void inflate(final ViewGroup container) {
        // Inflated with attachToRoot false, so the view is not added to the container; the caller
        // has to add getRootView() itself.
        mRootView = mActivity.getLayoutInflater().inflate(com.mirivio.android.tw.R.layout.header_carousel_layout, container, false);
        // Binding has to happen before the list controller is built, since the controller is given
        // mContentContainer.
        ButterKnife.bind(this, mRootView);

        // Item clicks go to the subclass through createListItemClickListener(). The width comes
        // from the device window, not from the container's measured size.
        mListController = new HorizontalContentListController(mContentContainer) {
            @Override
            protected ContentViewClickListener createContentClickListener(Content content) {
                return createListItemClickListener(content);
            }

            @Override
            protected int getContainerWidth() {
                return DeviceFactory.INSTANCE.getWindowWidth();
            }
        };
    }

    public View getRootView() {
        return mRootView;
    }

    /**
     * Sets {@code contents} as a source for this carousel.
     *
     * @param contents a list of objects, implementing the {@link com.mirivio.android.content.ListItem} interface, that will be used
     *                 as a source for this carousel.
     */
    public void setCarouselContents(List<T> contents) {
        mCarouselContents = contents;
    }

    /**
     * @return true if this carousel can receive a call to {@link #show()}.
     */
    public boolean canShow() {
        // show() reads mCarouselContents without a null check, so it should only be called when
        // this returns true.
        return mCarouselContents != null && !mCarouselContents.isEmpty();
    }

    /**
     * Makes this carousel visible and populates it with its contents.
     */
    public void show() {
        mContentContainer.removeAllViews(); // clears views added by a previous call

        mHeaderContainer.setVisibility(View.VISIBLE);
        mContentContainer.setVisibility(View.VISIBLE);
        mSubtitle.setVisibility(View.VISIBLE);

        final int maxRelatedReads = mButton.getResources().getInteger(com.mirivio.android.tw.R.integer.new_home_max_carousel_items);

        final List<Content> contents = new ArrayList<Content>(maxRelatedReads);
        // Stops at the item cap or at the end of the source. Items whose getContent() is null are
        // skipped and do not count toward the cap. For example, with a cap of 10 and 12 items of
        // which 3 map to null, 9 are shown.
        for (int i = 0; contents.size() < maxRelatedReads && i < mCarouselContents.size(); i++) {
            final Content content = getContent(mCarouselContents.get(i));
            if (content != null) {
                contents.add(content);
            }
        }
        mListController.setMaxNumItems(mActivity.getResources().getInteger(com.mirivio.android.tw.R.integer.new_home_max_carousel_items));
        mListController.setContents(contents);

        setTitleText();
        setSubtitleText();

        mButton.setText(com.mirivio.android.tw.R.string.more_caps);
        // Compares the raw source size, including items that map to null, with the cap. With a cap
        // of 10 and 11 items, the button shows.
        mButton.setVisibility(mCarouselContents.size() > maxRelatedReads ? View.VISIBLE : View.GONE);
        // setOnClickListener replaces any earlier listener, so repeated show() calls do not stack
        // handlers.
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onMoreClick();
            }
        });
    }

    /**
     * Hides this carousel, clearing its contents.
     * @see #show()
     */
    public void hide() {
        mHeaderContainer.setVisibility(View.GONE);
        mContentContainer.setVisibility(View.GONE);
        mSubtitle.setVisibility(View.GONE);
        // Clears the list given to setCarouselContents() in place, so the caller's list is emptied
        // too and canShow() becomes false.
        if (mCarouselContents != null) {
            mCarouselContents.clear();
        }
    }

    /**
     * Does nothing if the filter or the contents are null. The filter runs first, so the items
     * handed back to it are the ones left after filtering.
     */
    public void filterContents(final CarouselContentsFilter<T> filter) {
        if (filter != null && mCarouselContents != null) {
            filter.filter(mCarouselContents);
            // and expose the visible elements to the filter.
            final int numVisibleItems = Math.min(mActivity.getResources().getInteger(com.mirivio.android.tw.R.integer.new_home_max_carousel_items), mCarouselContents.size());
            // subList is a view backed by mCarouselContents. With a cap of 10 and 4 items, this
            // passes items 0 to 3.
            filter.addToFilter(mCarouselContents.subList(0, numVisibleItems));
        }
    }

    /**
     * Each carousel must provide its own listener.
     * @param content a Content to create this listener for.
     */
    protected abstract ContentViewClickListener createListItemClickListener(final Content content);

    /**
     * May return null; show() skips those items.
     */
    protected abstract Content getContent(final T t);

    protected abstract void setTitleText();

    protected abstract void setSubtitleText();

    /**
     * Executed when 'more' button is clicked.
     */
    protected abstract void onMoreClick();

    protected abstract void populateContent(CarouselContentsFilter<T> filter);

}
