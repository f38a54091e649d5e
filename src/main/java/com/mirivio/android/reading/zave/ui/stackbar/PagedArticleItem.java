/*
 * Lays out one article of the stack bar as a horizontal row: a page-number label, then a paged
 * scroller whose adapter builds a PagedPageItem for each page model. updateModel copies the
 * article's page models into the list the adapter reads, refreshes it, scrolls to the stored top
 * page and locks scrolling when there is at most one page. Page changes are written back into the
 * article model and the label. Taps are turned into a fraction of this row's width and passed to
 * the controller with the article and page indexes.
 */
package com.mirivio.android.reading.zave.ui.stackbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aquafadas.dp.reader.model.Page;
import com.aquafadas.utils.adapter.AFGenAdapter;
import com.aquafadas.utils.adapter.AFIGenItem;
import com.mirivio.android.tw.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class PagedArticleItem
        extends LinearLayout
        implements AFIGenItem<StackBarArticleModel>, PagedView.OnPagedItemClickListener, PagedView.OnPagedViewChangeListener {

    private StackBar _controller;
    private StackBarArticleModel _model;
    private PagedViewEventWell _pager;
    private List<StackBarPageModel> _dataPages;
    private AFGenAdapter<StackBarPageModel> _adapterPages;
    private TextView _pageText;
    private boolean _isShowingMagDocument;

    static int colorFlag = 0;

    /**
     * The controller is assigned before buildUI because buildUI registers the pager with the
     * controller's event well.
     */
    public PagedArticleItem(Context context, StackBar controller, boolean isShowingMagDocument) {
        super(context);

        _controller = controller;

        buildUI(isShowingMagDocument);
    }

    protected void buildUI(boolean isShowingMagDocument) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.BOTTOM);
        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        _dataPages = new ArrayList<StackBarPageModel>();
        // The adapter holds _dataPages itself, so updateModel refills this same list in place
        // instead of building a new adapter.
        _adapterPages =
                new PagedGenAdapter<>(
                        getContext(), _dataPages, PagedPageItem.class, this::getController, isShowingMagDocument);
        _isShowingMagDocument = isShowingMagDocument;
        Resources res = getContext().getResources();

        // The Page Number
        _pageText = new TextView(getContext());
        _pageText.setSingleLine(true);
        _pageText.setTextColor(res.getColor(R.color.grey_6D));
        _pageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.mag_gridview_item_text_size));
        _pageText.setTypeface(Typeface.SANS_SERIF);
        // The label starts hidden and only setShowPageText, in mag document mode, can reveal it.
        _pageText.setVisibility(INVISIBLE);
        LayoutParams paramsPageText = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsPageText.leftMargin = getResources().getDimensionPixelOffset(com.garridex.readerlibrary.R.dimen.spec_size_10);
        _pageText.setLayoutParams(paramsPageText);
        addView(_pageText);

        // The Pager
        _pager = new PagedViewEventWell(getContext());
        LayoutParams paramsPager = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        // Weight 1 lets the pager take whatever width the label leaves.
        paramsPager.weight = 1;
        paramsPager.rightMargin = getResources().getDimensionPixelOffset(com.garridex.readerlibrary.R.dimen.spec_size_10);
        _pager.setLayoutParams(paramsPager);
        _pager.setOrientation(LinearLayout.VERTICAL);
        _pager.offsetForPage(getResources().getDimensionPixelOffset(R.dimen.zave_stackbar_height));
        _pager.setAdapter(_adapterPages);
        _pager.setOnPageChangeListener(this);
        // Turning clicks on here sends taps on page items to onPagedItemClick.
        setOnPagedItemClickListenerEnabled(true);

        _controller.getEventWell().addViewToReceiveEvents(_pager);
        addView(_pager);
    }

    StackBar getController() {
        return _controller;
    }

    public void setPosition(int index, boolean animated) {
        if (animated) _pager.smoothScrollToPage(index);
        else _pager.scrollToPage(index);
    }

    // region AFIGenItem implementation

    public void updateModel(StackBarArticleModel model) {
        _model = model;
        ((LayoutParams)getLayoutParams()).rightMargin
                = getResources().getDimensionPixelOffset(com.garridex.readerlibrary.R.dimen.spec_size_20);
        // Clearing and refilling keeps the list instance the adapter was given, so
        // notifyDataSetChanged sees the new pages.
        _dataPages.clear();
        _dataPages.addAll(_model.getPagesModel());
        _adapterPages.notifyDataSetChanged();

        _pager.scrollToPage(_model.getTopVisiblePageIndex());
        // With zero or one page there is nothing to page through, so scrolling is locked.
        _pager.setLockScroll(_dataPages.size() <= 1);
        // In the mag document mode this reads the top visible page, so that index must lie within
        // the model's pages, or get throws.
        updatePageText(_model.getTopVisiblePageIndex());
        requestLayout();
    }

    public void invalidateModel() {
        // Rebinds with the current model, so updateModel must have run once before, or _model is
        // null.
        updateModel(_model);
    }

    // endregion

    // region OnPagedViewChangeListener implementation

    @Override
    public void onStartTracking(PagedView pagedView) {}

    @Override
    public void onStopTracking(PagedView pagedView) {}

    @Override
    public void onPageChanged(PagedView pagedView, int previousPage, int newPage) {
        // Storing the new index in the model lets the next updateModel scroll back to the same
        // page.
        _model.setTopVisiblePageIndex(newPage);
        updatePageText(newPage);
    }
    private void updatePageText(final int pageNum) {
        if (_isShowingMagDocument) {
            Page page = _model.getPagesModel().get(pageNum).getPage();
            // The page index string is parsed as an integer and shown one higher, so an index of
            // "4" is labelled "5"; a non-numeric index makes parseInt throw.
            _pageText.setText(Integer.toString(Integer.parseInt(page.getPageIndex()) + 1));
        }
    }

    // endregion

    public void setShowPageText(boolean showPageText) {
        // Outside mag document mode the label stays hidden whatever is requested.
        if (_isShowingMagDocument)
            _pageText.setVisibility(showPageText ? View.VISIBLE : View.INVISIBLE);
    }

    // region OnPagedItemClickListener implementation

    @Override
    public void onPagedItemClick(View view, int position, double location) {
        StackBarPageModel pageModel = ((PagedPageItem) view).getModel();
        // Offset of the tap from this row's left edge over the row's width; for example location
        // 300, left 100 and width 400 give 0.5.
        double relativeLocation = ((double)(location - getLeft()) / (double)getWidth ());
        _controller.performOnClick(view, _model.getArticleIndex(), pageModel.getPageIndex(), relativeLocation);
    }

    // endregion

    public void setOnPagedItemClickListenerEnabled(boolean enabled){
        // Passing null detaches the listener, so taps are no longer forwarded.
        _pager.setOnPagedItemClickListener(enabled == false? null : PagedArticleItem.this);
    }
}
