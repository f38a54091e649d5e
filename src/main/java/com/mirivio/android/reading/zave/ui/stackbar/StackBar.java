/*
 * Shows a horizontal strip of article thumbnails. A paged view is fed by a list of article models,
 * and a full-size event layout on top of it passes touches down to the pager.
 * setStackBarDescription builds one model per article, each with page models holding thumbnail
 * paths, picks wide or normal cover sizing, and replaces the list through setData. setPosition
 * un-highlights the previous page, highlights the new one and scrolls to it. Thumbnails load
 * through one bitmap loader that is created on first use and shared.
 */
package com.mirivio.android.reading.zave.ui.stackbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.aquafadas.dp.reader.model.Article;
import com.aquafadas.dp.reader.model.Constants;
import com.aquafadas.dp.reader.model.LayoutDescription;
import com.aquafadas.dp.reader.model.Page;
import com.aquafadas.dp.reader.model.Spread;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.AsyncBitmapLoader;
import com.mirivio.android.util.BitmapCache;
import com.mirivio.android.util.ZAveUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class StackBar extends FrameLayout
{
	/**
	 * A value of -1 means there is no current position; updateHighlight does nothing until both
	 * indices are set, and every data change resets them to -1.
	 */
	private int _currentArticleIndex;
	private int _currentPageIndex;
	
	// components
	private PagedViewEventWell _pager;
	private PagedGenAdapter<StackBarArticleModel> _adapterArticles;	
	private EventWellLayout eventWell;
	private List<StackBarArticleModel> _dataArticles;
	private OnClickStackBarListener _onClickStackBarListener;
	
	private AsyncBitmapLoader bitmapLoader;
	
	public StackBar(Context context, boolean isShowingMagDocument)
	{
		super(context);
		buildUI(isShowingMagDocument);
	}	
	
	protected void buildUI(boolean isShowingMagDocument)
	{
		setBackgroundColor(getResources().getColor(R.color.almost_black));
		
		_currentArticleIndex = -1;
		_currentPageIndex = -1;
		
		_dataArticles = new ArrayList<StackBarArticleModel>();
		// The adapter is given the same list object as _dataArticles, so setData and clear change
		// that list in place and then notify, rather than replacing the reference.
		_adapterArticles = new PagedGenAdapter<StackBarArticleModel>(getContext(), _dataArticles, PagedArticleItem.class, () -> StackBar.this, isShowingMagDocument);
		
		_pager = new PagedViewEventWell(getContext());		
		
		_pager.setLayoutParams(new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT)); 
		
		_pager.setAdapter(_adapterArticles);
		_pager.setGravity(Gravity.CENTER);
		_pager.setOrientation(LinearLayout.HORIZONTAL);
		
		// eventWell		
		eventWell = new EventWellLayout(getContext());
		eventWell.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		
		// The event layout is added after the pager, so it sits on top and covers it, and it
		// forwards the events it receives to the registered pager.
		eventWell.addViewToReceiveEvents(_pager);
		addView(_pager);
		addView(eventWell);
		
	}	
	
	public void onAttachCustomScrubber(boolean usingScrubber) {
		// The pager's own scroll bar is turned off while a custom scrubber is in use, and turned
		// back on otherwise.
		_pager.getScrollBarAdapter().setEnabled(!usingScrubber);
	}
	
	public void setStackBarDescription(LayoutDescription layoutDesc, List<Article> articles, boolean showOnlyFirstPageFromArticle)
	{
		int articlePageWidth;
		boolean wideThumbnails = false;
		
		Constants.Size size = layoutDesc.getSize();
		// Thumbnails are wide when the layout is landscape or square (height above zero and width
		// at least height). Otherwise they are wide only if some article has a Spread page, and
		// the labelled break stops at the first one found.
		if(size != null && size.height > 0 && size.width >= size.height)
			wideThumbnails = true;
		else
		{
			articleLoop:
			for (Article article : articles)
			{
				List<Page> pages = article.getLayout(layoutDesc).getPages();
				for (Page page : pages)
				{
					if(page instanceof Spread)
					{
						wideThumbnails = true;
						break articleLoop;
					}
				}
			}
		}
			
			
		articlePageWidth = getResources().getDimensionPixelSize((wideThumbnails) ? R.dimen.zave_stackbar_cover_wide_width :  R.dimen.zave_stackbar_cover_width);
		// One pager step equals the item padding plus the chosen cover width.
		_pager.offsetForPage(getResources().getDimensionPixelOffset(R.dimen.zave_stackbar_item_padding) + articlePageWidth);
		
		
		List<StackBarArticleModel> dataStackBar = new ArrayList<StackBarArticleModel>();
		StackBarArticleModel articleModel;
		List<Page> pages;
		List<StackBarPageModel> pagesModel;
		int articleAlignment;
		int articleIndex = 0;
		int articleCount = articles.size();
		boolean hasMultiPageSpreads = false;
		for (Article article : articles)
		{
			// Only wide thumbnails use the per-position alignment; normal ones are always
			// left-aligned.
			articleAlignment = ((wideThumbnails)) ? getAlignment(articleIndex, articleCount) : Gravity.LEFT;
			articleModel = new StackBarArticleModel(articleIndex, articleAlignment, wideThumbnails, article.getTitle());
			pagesModel =  articleModel.getPagesModel();
		
			int pageIndex = 0;
			pages = article.getLayout(layoutDesc).getPages();
			
			for (Page page : pages)
			{
				// With showOnlyFirstPageFromArticle set, only page 0 is modelled, so each article
				// gets at most one page model.
				if(showOnlyFirstPageFromArticle && pageIndex != 0)
					continue;
				
				// The guard latches the flag once any spread has more than one page, so later
				// single-page spreads cannot reset it to false.
				if(!hasMultiPageSpreads && page instanceof Spread)
					hasMultiPageSpreads = ((Spread)page).getPages().size() > 1;

				String thumbnailPath = ZAveUtil.getInstance().getThumbnailPath(page);
				StackBarPageModel pageModel = new StackBarPageModel(articleModel, thumbnailPath, pageIndex, page);
				pagesModel.add(pageModel);
				pageIndex++;
			}
			dataStackBar.add(articleModel);
			articleIndex++;
		}
		int placeholderId = hasMultiPageSpreads ? R.drawable.article_placeholder_wide : R.drawable.article_placeholder;
		// This replaces the default placeholder set in getLoader, using the wide image when a
		// multi-page spread exists.
		getLoader(getContext()).setPlaceholderImage(getContext().getResources().getDrawable(placeholderId));
		
		setData(dataStackBar);
	}
	
	/**
	 * For a total of 3, index 0 gives RIGHT, 1 gives CENTER and 2 gives LEFT; a single article
	 * gives LEFT. The first cover leans right, the last leans left and the middle ones are
	 * centred.
	 */
	private static int getAlignment(int index, int total) {
		if (total <= 1)
			return Gravity.LEFT;
		if (index == 0)
			return Gravity.RIGHT;
		if (index < total-1)
			return Gravity.CENTER;
		return Gravity.LEFT;
	}
	
	public void clear()
	{	
		_currentArticleIndex = -1;
		_currentPageIndex = -1;
		
		// Unlike setData, this also unregisters the pager, so the event layout forwards nothing
		// until setData registers it again.
		eventWell.clearViewsToReceiveEvents();
	
		_dataArticles.clear();
		_adapterArticles.notifyDataSetChanged();
		if(bitmapLoader != null)
			bitmapLoader.clear();
	}
	
	private void setData(List<StackBarArticleModel> dataArticles)
	{
		//clear current data
		eventWell.clearViewsToReceiveEvents();
		// Clearing removes every registered view, so the pager must be registered again to keep
		// receiving touches.
		eventWell.addViewToReceiveEvents(_pager);
		
		_currentArticleIndex = -1;
		_currentPageIndex = -1;
		_dataArticles.clear();
		//load new data
		_dataArticles.addAll(dataArticles);
		_adapterArticles.notifyDataSetChanged();
		
	}
	
	public void setShowPageText(boolean showPageText)
	{
		_adapterArticles.setShowPageText(showPageText);
		_adapterArticles.notifyDataSetChanged();
	}
	
	public void setTopMargin(int height)
	{
		// Only the top padding changes; the other three sides keep their values.
		setPadding(getPaddingLeft(), height, getPaddingRight(), getPaddingBottom());
	}
	
	public void setPosition(int indexArticle, int indexPage, boolean animated, int pageInSpread)
	{
		// Only the article index is checked against the list size; indexPage is trusted to exist
		// in that article.
		if(indexArticle < _dataArticles.size())
		{
			if(_currentArticleIndex != indexArticle || _currentPageIndex != indexPage)
			{
				// The old page is un-highlighted while the indices still point to it, and only
				// then are the indices moved and the new page highlighted. Scrolling below runs
				// even when the position is unchanged.
				updateHighlight(false, 0);
				_currentArticleIndex = indexArticle;
				_currentPageIndex = indexPage;
				updateHighlight(true, pageInSpread);
			}
			
			scrollToPosition(indexArticle, indexPage, animated);

		}
	}
	
	public void scrollToPosition(int indexArticle, int indexPage, boolean animated)
	{
		scrollToArticle(indexArticle, animated);
		View v = _pager.getViewByIndex(indexArticle);
		// The pager may have no view for this index, in which case only the article scroll takes
		// place.
		if(v != null && v instanceof PagedArticleItem)
		{
			PagedArticleItem item = (PagedArticleItem)v;
			item.setPosition(indexPage, animated);
		}
	}
	
	public void scrollToArticle(int indexArticle, boolean animated)
	{
		if (animated)
			_pager.smoothScrollToPage(indexArticle);
		else
			_pager.scrollToPage(indexArticle);
	}
	
	private void updateHighlight(boolean highlight, int pageInSpread)
	{
		if(_currentArticleIndex > -1 && _currentPageIndex > -1)
		{
			// The model keeps the highlight, so an item view created later also shows it.
			List<StackBarPageModel> models = _dataArticles.get(_currentArticleIndex).getPagesModel();
			StackBarPageModel model = models.get(_currentPageIndex);
			model.setHighlighted(highlight, pageInSpread);
			
			View v = _pager.getViewByIndex(_currentArticleIndex);
			if(v != null && v instanceof PagedArticleItem)
			{
				PagedArticleItem item = (PagedArticleItem)v;
				// The view already on screen is refreshed to show the changed highlight.
				item.invalidateModel();
			}
		}
	}
	
	public EventWellLayout getEventWell()
	{
		return eventWell;
	}
	
	public void setOnPageChangeListener(PagedView.OnPagedViewChangeListener listener)
	{
		_pager.setOnPageChangeListener(listener);
	}
	
	public void setOnClickStackBarListener(OnClickStackBarListener listener)
	{
		_onClickStackBarListener = listener;
	}
	
	protected void performOnClick(final View view, final int articleIndex, final int pageIndex, final double location)
	{
		// post runs the callback later on the view's message queue, after the current event
		// handling ends; with no listener set, the click is dropped.
		if (_onClickStackBarListener != null)
			post(() -> _onClickStackBarListener.onPagedItemClick(view, articleIndex, pageIndex, location));
	}
	
	public AsyncBitmapLoader getLoader(Context context)
	{
		if (bitmapLoader != null)
			return bitmapLoader;
		
		Resources r = context.getResources();
		// The cache holds roughly one screen of covers, clamped to between 10 and 25. With cover
		// width 100, height 150 and a 1080x1920 window: w is 200, rows is 13, cols is 6, and 78 is
		// clamped to 25. If rows times cols were 6, the size would be 10.
		int w = r.getDimensionPixelSize(R.dimen.zave_stackbar_cover_width) * 2;
		int h = r.getDimensionPixelSize(R.dimen.zave_stackbar_cover_height);
		
		int rows = (int) Math.ceil(DeviceFactory.INSTANCE.getWindowHeight() * 1.0 / h);
		int cols = (int) Math.ceil(DeviceFactory.INSTANCE.getWindowWidth() * 1.0 / w);
		int size = Math.min(25, Math.max((int)Math.ceil(rows * cols), 10));
		
		@SuppressWarnings("deprecation")
		BitmapCache bitmapCache = new BitmapCache(size, w, h, true);
		bitmapLoader = new AsyncBitmapLoader(bitmapCache);
		// This default placeholder is replaced by setStackBarDescription.
		bitmapLoader.setPlaceholderImage(r.getDrawable(R.drawable.article_placeholder));
		
		return bitmapLoader;
	}
	
	public interface OnClickStackBarListener 
	{
		public void onPagedItemClick(final View view, final int articleIndex, final int pageIndex, final double location);
	}
	
}
