/*
 * A paged strip of article thumbnails that fades in and out through setActive and follows the
 * scrubber with setToArticle. setData loads a document into the inner adapter and then offsets the
 * paged view by one thumbnail. That offset is the image width plus padding on both sides, and the
 * width depends on whether the adapter reports wide columns. Thumbnails load asynchronously
 * through a small bitmap cache that is created on first use.
 */
package com.mirivio.android.reading.zave.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aquafadas.dp.reader.model.AVEDocument;
import com.aquafadas.utils.widgets.pagedview.PageIndicator;
import com.mirivio.android.reading.zave.ui.stackbar.PagedView;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.ViewFader;
import com.mirivio.android.util.AsyncBitmapLoader;
import com.mirivio.android.util.BitmapCache;

public class ZAveScrubberToast extends LinearLayout {

    private PagedView thumbnailView;
    private boolean active;
    private ViewFader fader;
    private ScrubberAdapter adapter;

    public ZAveScrubberToast(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.zave_scrubber_toast_content, this);
        thumbnailView = (PagedView) this.findViewById(R.id.article_thumbnails);
        thumbnailView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        fader = new ViewFader(200);
        adapter = new ScrubberAdapter();
        thumbnailView.setAdapter(adapter);
    }

    public ZAveScrubberToast(Context context) {
        this(context, null);
    }

    /**
     * With, for example, a 80 px image width and 8 px padding, the offset is 80 + 2 * 8 = 96 px.
     */
    protected int getThumbnailOffset(Context context) {
        Resources res = context.getResources();
        return res.getDimensionPixelSize(getImageWidthDimen()) + 2*res.getDimensionPixelSize(R.dimen.zave_scrubber_image_padding);
    }

    protected int getImageWidthDimen() {
        return adapter.hasWideColumns() ? R.dimen.zave_scrubber_image_width_dp : R.dimen.zave_scrubber_image_width_sp;
    }

    /**
     * The offset is computed after the adapter has the new data, because the width choice reads
     * adapter.hasWideColumns().
     */
    public void setData(AVEDocument doc, boolean isMagazine) {
        adapter.setData(doc, isMagazine);
        thumbnailView.offsetForPage(getThumbnailOffset(this.getContext()));
    }

    public void clear() {
        adapter.clear();
    }

    public void setActive(boolean active) {
        // The flag is set before the fade starts; the scrubber reads it through isActive to decide
        // whether progress changes should scroll this view.
        this.active = active;
        fader.fade(this, active);
    }

    public boolean isActive() {
        return active;
    }

    public void setToArticle(int article) {
        thumbnailView.smoothScrollToPage(article);
    }

    private class ScrubberAdapter extends ZaveThumbnailAbstractAdapter {
        private AsyncBitmapLoader bitmapLoader;

        public ScrubberAdapter() {
            super(R.layout.zave_scrubber_thumbnail_item, "scrubberToast");
        }

        public void setData(AVEDocument doc, boolean isMagazine) {
            // The item list is always filled with false as its second argument; isMagazine is only
            // stored for fillCell's formatting.
            itemList.setData(doc, false);
            isShowingMagazine = isMagazine;
            notifyDataSetChanged();
        }

        @Override
        protected void fillCell(View view, int position) {

            GridItemList.GridItem item = itemList.get(position);

            TextView pageStart = (TextView) view.findViewById(R.id.mag_gridview_start_page);
            TextView pageEnd = (TextView) view.findViewById(R.id.mag_gridview_end_page);

            // For example, an article with a pageCount of 2 shows only its start caption, placed
            // in the end-page field, and the start field is hidden.
            if (isShowingMagazine || item.pageCount <= 2) {
                // For magazines, and for articles of at most two pages,
                // show only one page number instead of two.
                pageEnd.setText(item.pageStartCaption);
                pageStart.setVisibility(View.GONE);
            } else {
                pageStart.setText(item.pageStartCaption);
                pageEnd.setText(item.pageEndCaption);
                pageStart.setVisibility(View.VISIBLE);
            }

            if (isShowingMagazine) {
                PageIndicator ind = (PageIndicator) view.findViewById(R.id.mag_gridview_indicators);
                // Dots are capped at five, so a 12-page item shows 5 dots. A one-page item hides
                // the indicator entirely.
                int count = Math.min(5, item.pageCount);
                ind.setDotCount(count);
                ind.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
            }

            ImageView img = (ImageView) view.findViewById(R.id.mag_gridview_image);
            getBitmapLoader().setImage(img, item.imagePath);

        }

        @Override
        protected AsyncBitmapLoader getBitmapLoader() {
            // The loader is built on first use with a five-entry cache at the scrubber thumbnail
            // size. It keeps the width chosen at that moment, even if a later setData changes the
            // wide-column choice.
            if (bitmapLoader == null) {
                Resources res = ZAveScrubberToast.this.getContext().getResources();
                int height = res.getDimensionPixelSize(R.dimen.zave_scrubber_image_height);
                int width = res.getDimensionPixelSize(ZAveScrubberToast.this.getImageWidthDimen());
                int size = 5;
                BitmapCache bc = new BitmapCache(size, width, height, true);
                bitmapLoader = new AsyncBitmapLoader(bc);
            }
            return bitmapLoader;
        }
    }
}
