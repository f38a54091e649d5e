/*
 * Builds one grid entry per article of a document, in article order, using the document's best
 * layout for the context. For each article it walks that layout's pages to find the first
 * available thumbnail, the first and last page labels, and a page count that expands multi-page
 * spreads. It also records a wide flag and whether every page's resources are available.
 * Document-wide facts are kept for the adapter as well: whether any title exists, whether any
 * thumbnail came from a multi-page spread, and the pixel size of the first wide thumbnail when
 * wide and narrow items are mixed.
 */
package com.mirivio.android.reading.zave.ui;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

import com.aquafadas.dp.reader.model.AVEDocument;
import com.aquafadas.dp.reader.model.Article;
import com.aquafadas.dp.reader.model.Constants;
import com.aquafadas.dp.reader.model.LayoutDescription;
import com.aquafadas.dp.reader.model.Page;
import com.aquafadas.dp.reader.model.Spread;
import com.mirivio.android.util.BitmapCache;
import com.mirivio.android.util.ZAveUtil;

import java.util.LinkedList;
import java.util.List;

/**
 * List of GridItems as prepared by GridAdapter.
 */
public class GridItemList {
    private Context context;

    /**
     * List of grid items
     */
    private final List<GridItem> itemList = new LinkedList<GridItem>();

    /**
     * Whether the best layout is landscape (width >= height)
     */
    private boolean landscapeSize;

    /**
     * [pixel]
     * Untransformed wide layout image size.
     */
    private final Point wideLayoutSize;


    /**
     * Does the article feed contains multi-page spreads
     */
    private boolean hasMultiPageSpreads;

    /**
     * Does some articles have a title
     */
    private boolean hasLabels;


    public GridItemList(Context context) {
        this.context = context;
        wideLayoutSize = new Point();
    }

    /**
     * Builds the item list from the document, if it is still empty.
     */
    public void setData(AVEDocument doc, boolean computeSize) {

        // The list is built only once. While it holds items, a new document is ignored, so callers
        // switching documents must call clear first.
        if (itemList.isEmpty()) {
            // Compute correct layout description
            LayoutDescription bestLayout = doc.getBestLayout(context);
            Constants.Size size = bestLayout.getSize();
            // A missing size or a zero height counts as portrait, and equal width and height
            // counts as landscape.
            landscapeSize = (size != null) && (size.height > 0) && (size.width >= size.height);
            hasLabels = false;
            hasMultiPageSpreads = false;


            int firstWidePosition = -1;
            int firstNarrowPosition = -1;

            // Store article info
            List<Article> all = doc.getArticles();
            for (Article a : all) {
                List<Page> pages = a.getLayout(bestLayout).getPages();

                int nbPage = 0;
                String title, imagePath, pageStartCaption = null, pageEndCaption = null;
                // Every item starts wide when the layout is landscape; in portrait, only a
                // thumbnail taken from a multi-page spread makes it wide.
                boolean wide = landscapeSize;
                boolean isDownloaded = true;
                Page firstPage = null;
                title = imagePath = null;
                for (int i = 0; i < pages.size(); i++) {
                    Page p = pages.get(i);
                    if (i == 0) {
                        firstPage = p;
                        pageStartCaption = ZAveUtil.getInstance().getPageLabel(p, false);
                    }
                    if (i == pages.size() - 1) {
                        pageEndCaption = ZAveUtil.getInstance().getPageLabel(p, true);
                    }

                    // True only for the page whose thumbnail became the item image
                    boolean isImgPage = false;
                    // Once a page supplies a thumbnail path, later pages are not asked for one, so
                    // isImgPage is true for at most one page per article.
                    if (TextUtils.isEmpty(imagePath)) {
                        imagePath = ZAveUtil.getInstance().getThumbnailPath(p);
                        isImgPage = !TextUtils.isEmpty(imagePath);
                    }

                    // Try to create a wide article
                    if (p instanceof Spread) {
                        // A 3-page spread adds 3 to the count, while a single-page spread or a
                        // plain page adds 1. So a 2-page spread followed by a plain page counts 3.
                        int spreadPageCount = ((Spread) p).getPages().size();
                        if (spreadPageCount > 1) {
                            if (isImgPage) {
                                wide = true;
                                hasMultiPageSpreads = true;
                            }
                            nbPage += spreadPageCount;
                        } else {
                            nbPage++;
                        }
                    } else {
                        nbPage++;
                    }

                    // Turns false at the first page without available resources and stays false,
                    // and the short-circuit then stops querying page status for the rest of the
                    // article.
                    if (!isDownloaded || !p.getStatus().isResourcesAvailable()) {
                        isDownloaded = false;
                    }
                }

                title = a.getTitle();
                if (!hasLabels && !TextUtils.isEmpty(title)) {
                    hasLabels = true;
                }

                // Stores the list index of the first wide item and of the first narrow item; only
                // the wide one's image is measured below.
                if (wide) {
                    if (firstWidePosition == -1) {
                        firstWidePosition = itemList.size();
                    }
                } else {
                    if (firstNarrowPosition == -1) {
                        firstNarrowPosition = itemList.size();
                    }

                }
                itemList.add(new GridItem(title, imagePath, pageStartCaption, pageEndCaption, nbPage, wide, isDownloaded, firstPage));
            }

            // The wide size is measured only when requested and when both kinds of item exist;
            // otherwise it is set to zero, and the adapter reads that value.
            if (computeSize && (firstWidePosition >= 0) && (firstNarrowPosition >= 0)) {
                // Get size of landscape image
                BitmapCache.findImageSize(this.get(firstWidePosition).imagePath, wideLayoutSize);
            } else {
                wideLayoutSize.set(0, 0);
            }
        }
    }

    public int size() {
        return itemList.size();
    }

    public GridItem get(int position) {
        return itemList.get(position);
    }

    public void clear() {
        itemList.clear();
    }

    /**
     * true if the best layout is landscape
     */
    public boolean isLandscapeSize() {
        return landscapeSize;
    }

    /**
     * Does the article feed contains multi-page spreads
     */
    public boolean hasMultiPageSpreads() {
        return hasMultiPageSpreads;
    }

    /**
     * [pixel]
     * Untransformed landscape image size.
     */
    public Point getWideLayoutSize() {
        return wideLayoutSize;
    }


    /**
     * Does some articles have a title
     */
    public boolean hasLabels() {
        return hasLabels;
    }

    /**
     * GridView row item.
     */
    protected static class GridItem {
        protected final String title;
        protected final String imagePath;
        protected final String pageStartCaption;
        protected final String pageEndCaption;
        protected final int pageCount;
        protected final boolean wide;
        protected boolean isDownloaded;
        private Page page;

        public GridItem(String title, String imagePath, String pageStartCaption, String pageEndCaption,
                int pageCount,
                boolean wide,
                boolean isDownloaded, Page page) {
            this.title = title;
            this.imagePath = imagePath;
            this.pageStartCaption = pageStartCaption;
            this.pageEndCaption = pageEndCaption;
            this.pageCount = pageCount;
            this.wide = wide;
            this.isDownloaded = isDownloaded;
            this.page = page;
        }

        public Page getPage() {
            return page;
        }
    }
}
