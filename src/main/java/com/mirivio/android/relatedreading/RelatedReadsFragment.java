/*
 * Fills a list of related reads for the book whose id arrives in the host activity's ContentID
 * intent extra. Once the activity exists, a background task asks RelatedReadingProvider for
 * related items with a seven-day expiry type. Back on the UI thread it hides the loading view and
 * adds each item's content to the adapter built by initAdapter. The view type is always forced to
 * a list, and no title or tracking event is supplied.
 */
package com.mirivio.android.relatedreading;

import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.RelatedReading;
import com.mirivio.android.nativestore.StoreTabFragment;
import com.mirivio.android.providers.RelatedReadingProvider;
import com.mirivio.android.screens.TabViewType;
import com.mirivio.android.tw.R;
import com.mirivio.android.views.adapters.BaseContentListAdapter;

import java.util.List;

public class RelatedReadsFragment extends StoreTabFragment{
    @Override
    protected int getLayoutId() {
        return R.layout.recycler_grid_view;
    }

    @Override
    protected BaseContentListAdapter initAdapter() {
        return new RelatedReadsViewAdapter(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final String volumeId = getActivity().getIntent().getStringExtra("ContentID");
        new AsyncResultTask<List<RelatedReading>>(){

            @Override
            protected List<RelatedReading> createResult() {
                // The volume id was read from the host activity's intent before the task started.
                return RelatedReadingProvider.getInstance().getRelatedReadingItems(volumeId, 48, RelatedReadingProvider.ExpiryType.TYPE_7_DAYS, true);
            }

            @Override
            protected void onPostExecute(List<RelatedReading> result) {
                // The fragment may have been detached while the task ran, and getActivity()
                // returns null once it is detached.
                if (isAdded()) {
                    View loadingState = ButterKnife.findById(getActivity(), R.id.library_shelf_loading_state);
                    loadingState.setVisibility(View.GONE);
                    for (RelatedReading relatedRead : result) {
                        getAdapter().add(relatedRead.getContent());
                    }
                }
            }
        }.submit();
    }

    @Override
    protected void setViewType(TabViewType viewType) {
        super.setViewType(TabViewType.ListView);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public AnalyticsConstants.AnalyticPageView getTrackingEvent() {
        return null;
    }
}
