/*
 * Lays out one row of cover views in a container, sizing every cover so the item count plus
 * spacing fills the container's inner width. Subclasses supply each item's click listener and may
 * override getContainerWidth. setContents only appends views beyond the current child count, so
 * calling it again does not duplicate items already shown. The optional limits on item count and
 * cover width both start at -1, meaning unset.
 */
package com.mirivio.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentViewClickListener;
import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.tw.R;
import com.mirivio.android.views.CoverItemView;

import java.util.List;

public abstract class HorizontalContentListController {
    private ViewGroup mContainer;

    private int mMaxNumItems;

    private int mMaxCoverWidth;

    public HorizontalContentListController(ViewGroup container) {
        mContainer = container;
        mMaxCoverWidth = -1;
        mMaxNumItems = -1;
    }

    public void setMaxCoverWidth(int maxCoverWidth) {
        mMaxCoverWidth = maxCoverWidth;
    }

    public void setMaxNumItems(int maxNumItems) {
        mMaxNumItems = maxNumItems;
    }

    public void setContents(List<Content> contentList) {
        // The count is the max item setting when set, otherwise the list size; a max of 0 returns
        // early.
        int numItems = mMaxNumItems == -1 ? contentList.size() : mMaxNumItems;
        // nothing to lay out; also avoids dividing by zero below
        if (numItems <= 0) {
            return;
        }
        int columnSpacing = mContainer.getResources().getDimensionPixelSize(R.dimen.new_home_carousel_column_spacing);
        // Inner width is the container width minus its left and right padding.
        int allottedWidth = getContainerWidth() - mContainer.getPaddingLeft() - mContainer.getPaddingRight();
        // Splits the inner width after the gaps: inner width 1000, spacing 20 and 4 items give
        // (1000 - 60) / 4 = 235.
        int coverWidth = (allottedWidth - (numItems - 1) * columnSpacing) / numItems;

        // if we've snapped to a max width, override the item count
        if (mMaxCoverWidth > 0 && coverWidth > mMaxCoverWidth) {
            coverWidth = mMaxCoverWidth;
            // The count is recomputed from the capped width and spacing; a max of 200 with an inner
            // width of 1000 and spacing of 20 gives 4, capped at the list size.
            numItems = Math.min(contentList.size(), ((allottedWidth + columnSpacing) / (coverWidth + columnSpacing)));
        }

        // Height is the ratio times the width, so a ratio of 1.5 with width 200 gives 300.
        int coverHeight = (int)(UIFactory.getFloat(R.dimen.new_home_carousel_item_ratio) * coverWidth);

        // Starts at the current child count so existing covers are kept; the break also stops once
        // the list runs out when numItems exceeds its size.
        for (int i = mContainer.getChildCount(); i < numItems; i++) {
            if (mContainer.getChildCount() >= numItems || i >= contentList.size()) {
                break;
            }

            Content content = contentList.get(i);
            View itemView = buildCoverView(content);

            itemView.setOnClickListener(createContentClickListener(content));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(coverWidth, coverHeight);
            // The last cover gets no right margin, so the row ends flush with the padding.
            if(i != numItems - 1) {
                lp.rightMargin = columnSpacing;
            }
            mContainer.addView(itemView, lp);
        }
    }

    /**
     * Subclasses can override this to supply a width other than the container's current width.
     */
    protected int getContainerWidth() {
        return mContainer.getWidth();
    }

    private View buildCoverView(Content content) {
        Context context = mContainer.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CoverItemView view = (CoverItemView) inflater.inflate(R.layout.new_home_carousel_item, mContainer, false);

        view.setImage(content.getId(), content.getImageId(), null);

        return view;
    }

    protected abstract ContentViewClickListener createContentClickListener(Content content);
}
