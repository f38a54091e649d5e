/*
 * A grid adapter for store covers whose one shared click listener opens the store information page
 * for the tapped cover. The analytics screen name and request code depend on the host activity.
 * Inside NativeStoreTabActivity the current fragment's title and code 100 are used; otherwise
 * getScreen() and -1 are used. Subclasses can override getScreen and getOrigin to change the
 * analytics values passed along.
 */
package com.mirivio.android.screens;

import android.app.Activity;
import android.view.View;

import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.nativestore.NativeStoreTabActivity;
import com.mirivio.android.ui.CoverItemType;
import com.mirivio.android.ui.LibraryBookCoverItemView;
import com.mirivio.android.views.adapters.BaseContentListAdapter;

public class StoreGridViewAdapter extends BaseContentListAdapter {
    private View.OnClickListener clickListener;

    public StoreGridViewAdapter(final Activity activity) {
        super(activity);
        clickListener = clickedView -> {
            // The cast assumes every clicked view is a LibraryBookCoverItemView; any other view
            // throws ClassCastException.
            final LibraryBookCoverItemView coverView = (LibraryBookCoverItemView)clickedView;
            final String screen;
            final int requestCode;
            if(activity instanceof NativeStoreTabActivity) {
                screen = ((NativeStoreTabActivity) activity).mCurrentFragment.getTitle();
                // The value 100 equals SlideOutActivity.CASCADE_FINISH_REQUEST_CODE.
                requestCode = 100;
            } else {
                screen = getScreen();
                requestCode = -1;
            }
            NavigationHelper.INSTANCE.goToStoreInformationPage(activity, coverView,
                requestCode, screen, getOrigin());
        };
    }

    protected String getScreen() {
        return AnalyticsConstants.AnalyticPageView.STORE_NATIVE.getUrl();
    }

    protected AnalyticsConstants.Origin getOrigin() {
        return AnalyticsConstants.Origin.NotApplicable;
    }

    @Override
    public View.OnClickListener getOnClickListener() {
        return clickListener;
    }

    @Override
    protected CoverItemType getCoverItemType(ContentHolderInterface<Content> content) {
        // Every item is drawn as a store cover, whatever its content.
        return CoverItemType.STORE;
    }
}
