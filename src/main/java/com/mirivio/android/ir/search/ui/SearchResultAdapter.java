/*
 * Shows book-search results as an expandable list in which each group is headed by a chapter title
 * and holds that chapter's matching snippets. The result data lives in Epub3SearchController and
 * DefaultSearchResultAdapter. This adapter keeps only a snapshot of per-group child counts.
 * setQuery, clear, add and set each change that data and then call update, which schedules one
 * delayed refresh. The refresh re-reads the counts, notifies the list and reports the new group
 * count to the BookSearchView. Group and child views fill themselves by turning a (group, child)
 * pair into a flat result index through the controller.
 */
package com.mirivio.android.ir.search.ui;

import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.mirivio.android.ir.search.query.api.SearchState;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.reading.epub3.Epub3SearchController;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SearchResultAdapter extends BaseExpandableListAdapter implements ISearchResultAdapter {
    private final BookSearchView root;
    /**
     * Entry i is the number of matches in group i, so its length is the group count. It is
     * replaced only in the constructor and in the delayed refresh, so it can lag the controller by
     * up to one refresh delay.
     */
    private int[] groupInfo;
    private final AtomicBoolean updatePending;

    public SearchResultAdapter(BookSearchView root) {
        this.root = root;
        this.groupInfo = Epub3SearchController.INSTANCE.getGroups();
        this.updatePending = new AtomicBoolean();
    }

    @Override
    public void showTaskDone(SearchState state, boolean hasQuery) {
        root.showTaskDone(state, hasQuery);
    }

    public void setQuery(String activeQuery) {
        Epub3SearchController.INSTANCE.setQuery(activeQuery);
        update();
    }

    /**
     * Unlike setQuery and clear, changing the state schedules no list refresh.
     */
    public void setState(SearchState state) {
        Epub3SearchController.INSTANCE.setSearchState(state);
    }

    public SearchState getState() {
        return Epub3SearchController.INSTANCE.getSearchState();
    }

    public String getQuery() {
        return Epub3SearchController.INSTANCE.getQuery();
    }

    public void clear() {
        Epub3SearchController.INSTANCE.clearItems();
        update();
    }

    // Coalesces updates so the list is refreshed at most once per 200 ms
    private void update() {
        // Only the caller that flips the flag from false to true posts the refresh; calls made
        // while one is pending are dropped. Their changes are still shown, because the runnable
        // reads the controller when it runs, not when it was posted.
        if(root != null && updatePending.compareAndSet(false, true)) {
            root.postDelayed(() -> {
                // The flag is cleared before the groups are re-read, so a change that arrives
                // during this refresh schedules a fresh one instead of being lost.
                updatePending.set(false);
                groupInfo = Epub3SearchController.INSTANCE.getGroups();
                notifyDataSetChanged();
                root.onListUpdateWithGroupSize(getGroupCount());
            }, 200);
        }
    }

    @Override
    public void add(SearchResult sr) {
        DefaultSearchResultAdapter.INSTANCE.add(sr);
        update();
    }

    @Override
    public void set(List<? extends SearchResult> all) {
        DefaultSearchResultAdapter.INSTANCE.set(all);
        update();
    }

    @Override
    public int size() {
        return DefaultSearchResultAdapter.INSTANCE.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getGroupCount() {
        return groupInfo.length;
    }

    @Override
    public int getChildrenCount(int index) {
        // An out-of-range group index reports zero children instead of throwing.
        return index < 0 || index >= groupInfo.length ? 0 : groupInfo[index];
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Uses the same group-to-flat-index mapping as getChildView, so the object returned
        // matches the row that is drawn.
        return Epub3SearchController.INSTANCE.getResult(Epub3SearchController.INSTANCE.mapGroupIndex(groupPosition, childPosition));
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.book_search_group_item, null);
        }
        TextView chapterText = (TextView) convertView.findViewById(R.id.book_search_item_chapter);
        int chapterNum = Epub3SearchController.INSTANCE.getChapterForGroup(groupPosition);
        // A negative chapter number marks a group not tied to a chapter; its header shows the
        // booksearch_msg_found_alts string instead of a title.
        chapterText.setText(chapterNum >= 0 ? Epub3SearchController.INSTANCE.getChapterTitle(chapterNum) : parent.getResources().getString(R.string.booksearch_msg_found_alts));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        int pos = Epub3SearchController.INSTANCE.mapGroupIndex(groupPosition, childPosition);
        if(convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.book_search_item, null);
        }

        SearchResult sr = Epub3SearchController.INSTANCE.getResult(pos);
        TextView matchText = (TextView) convertView.findViewById(R.id.book_search_item_text);

        // A missing result shows empty text. The match is parsed as HTML, so markup inside the
        // snippet renders as styling, not as literal tags.
        matchText.setText(Html.fromHtml(sr == null ? "" : sr.match));
        boolean nightMode = SettingsHelper.getInstance().isNightModeOn();
        matchText.setTextColor(nightMode ? Color.WHITE : Color.BLACK);
        convertView.setBackgroundResource(nightMode ? R.drawable.book_search_list_selection_item_bg_night : R.drawable.book_search_list_selection_item_bg);
        // The divider is hidden on the first child of each group, so it only separates matches.
        // INVISIBLE keeps its space so rows keep the same height.
        Helper.setSubviewVisibility(convertView, R.id.book_search_item_text_div, childPosition == 0 ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }
}
