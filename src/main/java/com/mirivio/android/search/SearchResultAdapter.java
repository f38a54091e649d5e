/*
 * Binds search results from a SearchResultsProvider into library book cards. The provider's size
 * serves as the item count, and the next page is requested as the user scrolls toward the end.
 */
package com.mirivio.android.search;

import android.app.Activity;
import android.view.View;

import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.mirivio.android.content.Content;
import com.mirivio.android.library.LibraryCardViewAdapter;
import com.mirivio.android.tw.R;
import com.mirivio.android.views.adapters.viewholder.GenericViewHolder;
import com.mirivio.android.views.cards.LibraryBookCardView;
import com.mirivio.android.views.cards.LibraryBookCardViewHolder;

public class SearchResultAdapter extends LibraryCardViewAdapter {
    private View.OnClickListener mClickListener;
    private SearchResultsProvider mProvider;

    public SearchResultAdapter(Activity activity, SearchResultsProvider provider, View.OnClickListener  listener) {
        super(activity, null);
        mClickListener = listener;
        mProvider = provider;
    }

    @Override
    public void onBindViewHolder(GenericViewHolder viewHolder, int position) {
        Content content = mProvider.get(position);
        LibraryBookCardViewHolder holder = (LibraryBookCardViewHolder)viewHolder;
        LibraryBookCardView cardView = holder.getView();
        cardView.populateCard(holder, content, ImageDownloadPriority.HIGHEST, mActivity);
        cardView.setOnClickListener(mClickListener);
        // Prefetch starts once a bound row is within 20 of the end. With 25 items, position 6
        // triggers it (26 > 25) but position 5 does not. Repeated triggers do nothing, because
        // loadMore ignores calls while a page is loading or after the last page.
        if (position + 20 > mProvider.size()) {
            mProvider.loadMore(new PagedNetworkProvider.Callback() {
                @Override
                void handleMessage() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mProvider.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position returns the same layout resource, so all rows share one view type.
        return R.layout.search_results_layout;
    }
}
