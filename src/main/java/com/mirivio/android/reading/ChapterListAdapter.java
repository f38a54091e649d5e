/*
 * Base list adapter for a table of contents. Subclasses load the chapters, and each row shows a
 * chapter title and opens that chapter on tap. Items are loaded lazily, on the first onShow call
 * only.
 */
package com.mirivio.android.reading;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirivio.android.content.Chapter;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.itemdetails.ChapterOnClickListener;
import com.mirivio.android.screens.BaseListAdapter;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.StringUtil;

public abstract class ChapterListAdapter<K extends Content, T extends LibraryItem<K>> extends BaseListAdapter {
    protected final T content;
    
    protected Activity activity;
    protected Resources resources;

    private boolean hasShown;

    ChapterListAdapter(Activity activity, T content) {
    	super(activity);
        this.activity = activity;
        this.resources = activity.getResources();
        this.content = content;

    }

    /**
     * Later calls do nothing, so showing the list again does not reload; hasShown is set after
     * loadItems returns.
     */
    public void onShow() {
        if (!hasShown) {
            loadItems();
            hasShown = true;
        }
    }

    protected abstract void loadItems();

    protected int layoutID() { return R.layout.toc_item_layout; }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when possible, otherwise inflates layoutID(), which subclasses may
        // override.
        View view = reuseIfPossible(convertView, R.id.toc_item_row, this.layoutID(), parent);

		// Set the text
		Chapter chapter = (Chapter) getItem(position);
		fillView(position, view, chapter);
		return view;
	}
	
	protected void fillView(int position, View view, Chapter chapter){

		TextView title = (TextView) view.findViewById(R.id.content_title);

        String titleText = chapter.getTitle();
        // Blank or whitespace-only titles fall back to the localized "title unavailable" text.
        if (StringUtil.INSTANCE.isEmptyOrWhitespace(titleText)){
            titleText = view.getResources().getString(R.string.title_unavailable);
        }
		title.setText(titleText);

		// The listener is replaced on each bind because recycled rows are reused for other
		// chapters.
		view.setOnClickListener(getChapterOnClickListener(chapter.getChapterNumber(), chapter.getAnchor()));
	}

    ChapterOnClickListener getChapterOnClickListener(int chapterNumber, String anchor) {
       return new ChapterOnClickListener<>(activity, content, chapterNumber, anchor, -1.0, "", "");
    }

    /**
     * Returns an empty string unless the item is bookmarked past the first page, in which case it
     * returns the bookmark's chapter anchor.
     */
    String getCurrentChapterAnchor() {
        String bookmarkSystemId = "";
        if (content.isBookmarkedNotAtFirstPage()) {
        	bookmarkSystemId = content.getBookmark().getChapterAnchor();
        } 
        return bookmarkSystemId;
    }
}
