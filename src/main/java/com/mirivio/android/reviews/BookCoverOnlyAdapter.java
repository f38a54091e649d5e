/*
 * Shows a list of book covers with no header or footer, every item using view type 0. Each item
 * inflates a cover-only layout and loads the volume's cover image through ImageHelper. Tapping an
 * item opens that book's information page, with the rate-and-review thank-you page URL reported as
 * the source page.
 */
package com.mirivio.android.reviews;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Volume;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;
import com.mirivio.android.views.adapters.HeaderAdapter;

public class BookCoverOnlyAdapter extends HeaderAdapter <Volume,BookCoverOnlyAdapter.BookCoverOnlyViewHolder>{
    @Override
    public int getItemViewTypeImp(int position) {
        return 0;
    }

    /**
     * The header and footer hooks return null or do nothing, and useHeader and useFooter both
     * report false.
     */
    @Override
    public BookCoverOnlyViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return null;
    }


    @Override
    public boolean useHeader() {
        return false;
    }

    @Override
    public boolean useFooter() {
        return false;
    }

    @Override
    public void onBindHeader(BookCoverOnlyViewHolder holder) {

    }

    @Override
    public void onBindFooter(BookCoverOnlyViewHolder holder) {

    }

    @Override
    public BookCoverOnlyViewHolder onCreateFooterViewHolder(ViewGroup parent) {
        return null;
    }

    @Override
    public BookCoverOnlyViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false so the RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_cover_only_viewholder_layout, parent, false);
        return new BookCoverOnlyViewHolder(view);
    }

    @Override
    public void onBindItem(final BookCoverOnlyViewHolder holder,final Volume content) {
        setCoverImage(holder,content);
        setListener(holder,content);
    }
    private void setListener(final BookCoverOnlyViewHolder holder, final Volume content){
        // The listener is replaced on each bind, so a recycled holder opens the volume it
        // currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item view's context must be an Activity, because it is cast before
                // navigating.
                NavigationHelper.INSTANCE.goToInformationPage((Activity) holder.itemView.getContext(),
                        content.getId(),
                        false,
                        -1,
                        content.getType(),
                        AnalyticsConstants.AnalyticPageView.RATE_REVIEW_THANK_YOU.getUrl(), AnalyticsConstants.Origin.NotApplicable);
            }
        });
    }

    private void setCoverImage(BookCoverOnlyViewHolder holder, Volume content) {
        String imageId = content.getImageId();
        ImageConfig imageConfig = new ImageConfig(imageId, ImageType.Cover);
        ImageHelper.INSTANCE.fillOrFallBackToLowerQuality(holder.coverContainer, imageConfig, null);
    }

    static class BookCoverOnlyViewHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.cover_container) ImageView coverContainer;
        BookCoverOnlyViewHolder(View itemView) {
            super(itemView);
            // Binding at construction sets coverContainer before any onBindItem call uses it.
            ButterKnife.bind(this, itemView);
        }

    }

}
