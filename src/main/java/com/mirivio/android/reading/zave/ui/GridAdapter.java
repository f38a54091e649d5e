/*
 * Feeds a grid of article thumbnails built from a document. setData fills the item list, derives a
 * shared image height cap for narrow cells and picks a placeholder. fillCell then binds each
 * cell's title, page captions, image size limits, page dots and highlight. The selected spread and
 * the page within it are drawn as a highlight bar. That bar is reapplied once the cell is laid
 * out, because its width comes from the image's measured width. A touch listener records where in
 * a cell the user pressed, and the bitmap loader is created lazily with a cache sized to the
 * visible grid.
 */
package com.mirivio.android.reading.zave.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aquafadas.dp.reader.model.AVEDocument;
import com.aquafadas.utils.widgets.pagedview.PageIndicator;
import com.mirivio.android.Application;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.RatioedWithMaxSizeImageView;
import com.mirivio.android.util.AsyncBitmapLoader;
import com.mirivio.android.util.BitmapCache;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.PixelValue;

public class GridAdapter extends ZaveThumbnailAbstractAdapter {

    /**
     * Index of the currently selected item, or -1 if there is no selection.
     */
    private int selection = -1;
    /**
     * Normalized x position [0..1] of last user click.
     */
    private double clickLocation;
    /**
     * [pixel]
     * Max view image height,
     * used to make sure that all cells in wide layout use the same height
     */
    private PixelValue maxHeight;
    /**
     * Page currently selected within a Spread (for Magazine)
     */
    private int pageInSpread;


    public GridAdapter(boolean isShowingMagazine) {
        super(R.layout.mag_gridview_item, isShowingMagazine, "gridView");
    }

    /**
     * Sets the currently highlighted item index, and refresh the grid
     */
    public void setSelection(int spreadIndex, int pageInSpread) {
        selection = spreadIndex;
        this.pageInSpread = pageInSpread;
        // We need to refresh the view!
        notifyDataSetChanged();
    }

    /**
     * @return index of the currently selected item, or -1 if there is no selection.
     */
    public int getSelection() {
        return selection;
    }

    /**
     * Sets the adapter data.
     */
    public void setData(AVEDocument doc) {
        itemList.setData(doc, true);
        // Must run after the item list is filled, because it reads the wide layout size that the
        // list computes while filling.
        computeMaxHeight(Application.getContext());

        // Generate correct waiting image depending on the data we have
        final int waitingImageId = (itemList.hasMultiPageSpreads()
            ? R.drawable.article_placeholder_wide
            : R.drawable.article_placeholder);
        getBitmapLoader().setPlaceholderImage(context.getResources().getDrawable(waitingImageId));
    }

    private void computeMaxHeight(Context ctx) {

        // Compute max image height
        int iw = itemList.getWideLayoutSize().x;
        int ih = itemList.getWideLayoutSize().y;
        int aw = ctx.getResources().getDimensionPixelSize(R.dimen.mag_gridview_item_dp_img_width);
        int ah = ctx.getResources().getDimensionPixelSize(R.dimen.mag_gridview_item_dp_img_height);
        // Index 1 of the result is taken as the height and stored as the cap that fillCell applies
        // to narrow cells when the grid has wide columns.
        int[] scaledDimensions = ImageHelper.INSTANCE.getScaledDimensions(aw, ah, iw, ih);
        maxHeight = new PixelValue(scaledDimensions[1]);
    }

    @Override
    protected void fillCell(View view, final int position) {
        final GridItemList.GridItem item = itemList.get(position);

        TextView title = (TextView) view.findViewById(R.id.mag_gridview_title);
        if (itemList.hasLabels()) {
            title.setText(item.title);
        } else {
            title.setVisibility(View.GONE);
        }

        TextView pageStart = (TextView) view.findViewById(R.id.mag_gridview_start_page);
        TextView pageEnd = (TextView) view.findViewById(R.id.mag_gridview_end_page);
        // Magazines and items of up to two pages show one caption, with the start caption put in
        // the end-caption view. Longer items outside magazine mode show a start and end range.
        if (isShowingMagazine || item.pageCount <= 2) {
            pageEnd.setText(item.pageStartCaption);
            pageStart.setVisibility(View.GONE);
        } else {
            pageStart.setText(item.pageStartCaption);
            pageEnd.setText(item.pageEndCaption);
            pageStart.setVisibility(View.VISIBLE);
        }

        // Called now with whatever width the image has at this point; the layout listener below
        // repeats the call once real sizes are known.
        updateCellSelection(view, position, pageInSpread, item.pageCount);

        RatioedWithMaxSizeImageView img = (RatioedWithMaxSizeImageView) view.findViewById(R.id.mag_gridview_image);
        // Wide items take the double-page size limits. Narrow ones take the single-page width and,
        // when the grid has wide columns, the shared maxHeight so their height matches wide cells.
        if (item.wide) {
            img.setMaxWidthID(R.dimen.mag_gridview_item_dp_img_width);
            img.setMaxHeightID(R.dimen.mag_gridview_item_dp_img_height);
        } else {
            img.setMaxWidthID(R.dimen.mag_gridview_item_sp_img_width);
            if (hasWideColumns()) {
                img.setMaxHeightValue(maxHeight);
            } else {
                img.setMaxHeightID(R.dimen.mag_gridview_item_sp_img_height);
            }
        }
        getBitmapLoader().setImage(img, item.imagePath);

        if (isShowingMagazine) {
            PageIndicator ind = (PageIndicator) view.findViewById(R.id.mag_gridview_indicators);
            // Maximum 5 dots
            int count = Math.min(5, item.pageCount);
            ind.setDotCount(count);
            ind.setVisibility((count > 1) ? View.VISIBLE : View.GONE);
        }

        // Returning false leaves the touch unconsumed, so the grid's item click still fires and
        // can read clickLocation. Items under two pages report 0. Otherwise x is divided by the
        // cell width, so a tap at x 150 in a 300-pixel cell gives 0.5, capped at 1.0.
        view.setOnTouchListener((v, event) ->
        {
            clickLocation = 0;
            if (item.pageCount >= 2) {
                clickLocation = (v.getWidth() > 0 ? (event.getX() / v.getWidth()) : 0);
                clickLocation = Math.min(1.0, clickLocation);
            }
            return false;
        });

        // Update the selection indicator once the cell has been laid out
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first layout pass, so the highlight update
                // runs once per binding rather than on every later layout.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateCellSelection(view, position, pageInSpread, item.pageCount);
            }
        });
    }

    public double getLastClickLocation() {
        return clickLocation;
    }


    /**
     * Shows the highlight bar only on the selected cell. In landscape it covers the whole image;
     * otherwise it covers one page slice. For example, a 400-pixel image with 2 pages and
     * pageInSpread 1 gives width 200, a left margin of 200 and a right margin of 0.
     */
    private void updateCellSelection(View view, int position, int pageInSpread, int pageCount) {
        if (position != selection) {
            // Not selected
            view.findViewById(R.id.mag_gridview_image_selected).setVisibility(View.GONE);
            return;
        }

        final View selectedIndicator = view.findViewById(R.id.mag_gridview_image_selected);
        selectedIndicator.setVisibility(View.VISIBLE);
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedIndicator.getLayoutParams();
        View image = view.findViewById(R.id.mag_gridview_image);

        final int selectionWidth;
        final int leftBorder;
        final int rightBorder;
        if (DeviceUtil.isLandscape()) {
            selectionWidth = image.getWidth();
            leftBorder = 0;
            rightBorder = selectionWidth;
        } else {
            selectionWidth = image.getWidth() / pageCount;
            leftBorder = selectionWidth * pageInSpread;
            rightBorder = selectionWidth * (pageInSpread + 1);
        }

        params.width = selectionWidth;
        // Set position by setting 2 margins
        params.setMargins(leftBorder, 0, image.getWidth() - rightBorder, 0);
        selectedIndicator.requestLayout();
    }

    @Override
    public void clear() {
        // Resetting the selection along with the data keeps a stale index from highlighting a cell
        // of the next document.
        selection = -1;
        super.clear();
    }

    @Override
    protected AsyncBitmapLoader getBitmapLoader() {
        // Cache capacity is the number of cells that fit in the window, times 1.5 for back
        // buffers, held between 10 and 30. A 4 by 3 fit gives 18, while 2 by 2 gives 6, which is
        // raised to 10. Cell sizes include item spacing and follow the wide or narrow dimensions
        // chosen by hasWideColumns.
        if (bitmapLoader == null) {
            Resources res = context.getResources();

            // Grid size
            int hSpace = res.getDimensionPixelSize(R.dimen.mag_gridview_item_horizontal_spacing);
            int vSpace = res.getDimensionPixelSize(R.dimen.mag_gridview_item_vertical_spacing);
            int cellWidth = res.getDimensionPixelSize((hasWideColumns() ?
                R.dimen.mag_gridview_item_dp_img_width : R.dimen.mag_gridview_item_sp_img_width)) + hSpace;
            int cellHeight = res.getDimensionPixelSize((hasWideColumns() ?
                R.dimen.mag_gridview_item_dp_cell_height : R.dimen.mag_gridview_item_sp_cell_height)) + vSpace;
            int hNbCell = (int) Math.ceil((DeviceFactory.INSTANCE.getWindowHeight() - vSpace) / cellHeight);
            int vNbCell = (int) Math.ceil((DeviceFactory.INSTANCE.getWindowWidth() - hSpace) / cellWidth);

            int capacity = Math.min(30, Math.max((int) Math.ceil(hNbCell * vNbCell * 1.5 /* back buffers */), 10));
            BitmapCache bc = new BitmapCache(capacity, cellWidth, cellHeight, true);

            bitmapLoader = new AsyncBitmapLoader(bc);
            bitmapLoader.setPlaceholderImage(res.getDrawable(R.drawable.article_placeholder));
        }
        return bitmapLoader;
    }
}
