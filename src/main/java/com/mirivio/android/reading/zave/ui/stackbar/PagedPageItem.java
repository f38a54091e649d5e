/*
 * Shows one thumbnail cell of the stack bar pager, inflated from a layout and rebound by
 * updateModel for each page model. Binding picks the thumbnail's max width, places the selection
 * highlight, shows a download overlay for pages without resources, aligns the image container, and
 * fills either the article title header in mag document mode or start and end page labels
 * otherwise. The highlight's size comes from the image view's measured width, which may not exist
 * yet at bind time, so a global layout listener applies it again once a bitmap with a real width
 * is set. Configuration changes apply it again as well.
 */
package com.mirivio.android.reading.zave.ui.stackbar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aquafadas.dp.reader.model.Page;
import com.aquafadas.dp.reader.model.Spread;
import com.aquafadas.dp.reader.model.SpreadHelper;
import com.aquafadas.utils.adapter.AFIGenItem;
import com.mirivio.android.reading.zave.ui.ProgressiveThumbnailListener;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.RatioedWithMaxSizeImageView;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.ZAveUtil;

import java.util.List;

public class PagedPageItem extends RelativeLayout implements AFIGenItem<StackBarPageModel> {

    private RatioedWithMaxSizeImageView imageView;
    private View mSelectedView;
    private TextView textView;
    private View imageContainer;
    private View overlay;
    private TextView startPageText;
    private TextView endPageText;
    private StackBarPageModel model;
    private boolean isShowingMagDocument;
    /**
     * Keeps the listener added by the last bind so the next bind can remove it before adding its
     * own.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    /**
     * The layout is inflated into this view, so the child lookups below only work after inflate.
     */
    public PagedPageItem(Context context, boolean isShowingMagDocument) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.paged_page_item, this);
        this.isShowingMagDocument = isShowingMagDocument;

        imageView = (RatioedWithMaxSizeImageView) findViewById(R.id.paged_page_item_image);
        mSelectedView = findViewById(R.id.paged_page_selected);
        textView = (TextView) findViewById(R.id.paged_page_item_text);
        imageContainer = findViewById(R.id.paged_page_image_container);
        overlay = findViewById(R.id.paged_page_image_overlay);
        startPageText = (TextView) findViewById(R.id.paged_page_item_start_page);
        endPageText = (TextView) findViewById(R.id.paged_page_item_end_page);
    }

    @Override
    public void updateModel(final StackBarPageModel model) {
        this.model = model;
        // Wide thumbnails get the wider max width dimension.
        if (model.getArticleModel().hasWideThumbnails()) {
            imageView.setMaxWidthID(R.dimen.zave_stackbar_cover_wide_width);
        } else {
            imageView.setMaxWidthID(R.dimen.zave_stackbar_cover_width);
        }

        // The page must be a Spread or this cast throws; the highlight uses the image's current
        // width, which may still be zero here.
        setHighlightVisible(model.isHighlighted(),
                ((Spread)model.getPage()).getPages().size(), model.getPageInSpread());

        setOverlay(model.getPage());
        // Clearing the bitmap keeps a rebound cell from showing the previous page's thumbnail.
        imageView.setImageBitmap(null);
        LayoutParams params = ((LayoutParams)imageContainer.getLayoutParams());
        int alignment = model.getArticleModel().getAlignment();
        // The container's LayoutParams persist across binds, so each branch sets all three
        // horizontal rules and clears the unused ones with 0; otherwise a cell bound RIGHT and
        // then LEFT would keep both parent alignments.
        if (alignment == Gravity.RIGHT) {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        } else if (alignment == Gravity.LEFT) {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        } else {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        }

        if (isShowingMagDocument) {
            if (model.getPageIndex() == 0) {
                // Article first page header
                /**
                 * If there is a first page,
                 *    add the article text header
                 *    move the image down
                 */
                params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                // Placing the image below the text view makes room for the title header on the
                // article's first page.
                params.addRule(RelativeLayout.BELOW, R.id.paged_page_item_text);

                // Show the article title in the header of the first page
                textView.setText(model.getArticleModel().getArticleTitle());
                textView.setVisibility(View.VISIBLE);
            } else {
                // Center the image vertically
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                // Removes the BELOW rule a first-page bind may have left on these reused params.
                params.addRule(RelativeLayout.BELOW, 0);

                // Hide the article first page header
                textView.setVisibility(View.INVISIBLE);
            }
        } else {
            // More than one entry in the split index means the spread spans several pages, so both
            // labels are filled; with one entry the start label is emptied and only the end label
            // shows.
            List<String> pageIndexList = SpreadHelper.splitString(model.getPage().getPageIndex());
            if (pageIndexList.size() > 1) {
                startPageText.setText(ZAveUtil.getInstance().getPageLabel(model.getPage(), false));
                endPageText.setText(ZAveUtil.getInstance().getPageLabel(model.getPage(), true));
            } else {
                startPageText.setText("");
                endPageText.setText(ZAveUtil.getInstance().getPageLabel(model.getPage(), false));
            }
        }
        requestLayout();

        // The image view width might not be yet be initialized if requestLayout() above doesn't do anything.
        // If we can't tell the be width yet, need to update the highlighting some time in the future.
        // Add listener for the next possible time imageView will a proper width.
        if (mLayoutListener != null) {
            // Removing the old listener stops repeated binds from piling up listeners that would
            // all react to layout.
            imageView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        }
        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Waits until a BitmapDrawable with a positive intrinsic width is set, then
                // removes itself, so the highlight is applied again once per bind.
                if (imageView.getDrawable() != null
                        && imageView.getDrawable() instanceof BitmapDrawable
                        && imageView.getDrawable().getIntrinsicWidth() > 0) {
                    imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setHighlightVisible(model.isHighlighted(),
                            ((Spread) model.getPage()).getPages().size(), model.getPageInSpread());
                }
            }
        };
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    /**
     * In landscape the highlight spans the whole image; otherwise it covers one page's share of
     * the spread. For example width 200, pageCount 2 and pageInSpread 1 give selection width 100,
     * left margin 100 and right margin 0. In portrait pageCount must be positive or the division
     * throws.
     */
    public void setHighlightVisible(boolean selected, int pageCount, int pageInSpread) {
        mSelectedView.setVisibility(selected ? View.VISIBLE : View.GONE);
        if (selected) {
            LayoutParams params = (LayoutParams) mSelectedView.getLayoutParams();
            int widthImage = imageView.getWidth();
            int selectionWidth, leftBorder, rightBorder;
            if (DeviceUtil.isLandscape()) {
                selectionWidth = widthImage;
                leftBorder = 0;
                rightBorder = widthImage;
            } else {
                selectionWidth = widthImage / pageCount;
                leftBorder = selectionWidth * pageInSpread;
                rightBorder = selectionWidth * (pageInSpread + 1);
            }
            params.width = selectionWidth;
            // The right margin is whatever width is left after rightBorder, so the margins and
            // width add up to widthImage.
            params.setMargins(leftBorder, 0, widthImage - rightBorder, 0);
            mSelectedView.requestLayout();
        }
    }

    private void setOverlay(Page page) {
        // A page whose resources are not available yet gets the overlay.
        boolean isDownloaded = page.getStatus().isResourcesAvailable();

        overlay.setVisibility(isDownloaded ? View.GONE : View.VISIBLE);
        if (!isDownloaded) {
            // Follow the page status so the overlay reflects download progress
            ProgressiveThumbnailListener progressiveListener = new ProgressiveThumbnailListener(overlay, page, "stackBar");
            // The listener follows the page status so the overlay tracks download progress.
            page.getStatus().addPropertyChangeListener(progressiveListener);
        }
    }

    public StackBarPageModel getModel() {
        return model;
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The landscape check in setHighlightVisible can change with orientation, so the highlight
        // is recomputed here; a model must already be bound.
        setHighlightVisible(model.isHighlighted(), ((Spread) model.getPage()).getPages().size(), model.getPageInSpread());
    }
}
