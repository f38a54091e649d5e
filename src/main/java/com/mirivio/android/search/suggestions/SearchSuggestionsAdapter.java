/*
 * Shows search suggestions in a list without header or footer rows. setSuggestions records the
 * query and hands the list to the base adapter. Each bound row bolds every case-insensitive match
 * of that query, shows a history or server icon, and passes the raw suggestion text to the click
 * listener given at construction. The row holder binds its icon and text views when it is created.
 */
package com.mirivio.android.search.suggestions;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.mirivio.android.tw.R;
import com.mirivio.android.util.StringUtil;
import com.mirivio.android.views.adapters.HeaderAdapter;
import com.mirivio.android.views.adapters.viewholder.GenericViewHolder;

import java.util.List;

public class SearchSuggestionsAdapter extends HeaderAdapter<SearchSuggestion, SearchSuggestionsAdapter.SearchSuggestionViewHolder> {

    /**
     * Query from the last setSuggestions call; it is null before the first call, and a null or
     * empty query shows rows without highlighting.
     */
    private String mQuery;
    private SuggestionClickListener mSuggestionClickListener;

    public SearchSuggestionsAdapter(SuggestionClickListener suggestionClickListener) {
        mSuggestionClickListener = suggestionClickListener;
    }

    public void setSuggestions(String query, List<SearchSuggestion> searchSuggestions) {
        mQuery = query;
        setItems(searchSuggestions, true);
    }

    @Override
    public SearchSuggestionViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View searchSuggestionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.auto_complete_list_item, parent, false);
        return new SearchSuggestionViewHolder(searchSuggestionView);
    }

    @Override
    public void onBindItem(SearchSuggestionViewHolder holder, SearchSuggestion searchSuggestion) {
        String suggestion = searchSuggestion.getSuggestionText();

        // Highlight text that match the query in the suggestions
        SpannableString spannableString = new SpannableString(suggestion);
        if (!TextUtils.isEmpty(mQuery)) {
            // All matches are bolded, not just the first, and case is ignored, so the query "the"
            // bolds both "The" and "the" in "The Other".
            StringUtil.HighlightTextParams params = new StringUtil.HighlightTextParams(Typeface.BOLD).firstOccurrenceOnly(false).shouldIgnoreCase(true);
            StringUtil.INSTANCE.highlightText(spannableString, new String[]{mQuery}, params);
        }

        holder.suggestionTextView.setText(spannableString);
        holder.suggestionIcon.setImageResource(searchSuggestion.isFromHistory() ? R.drawable.search_history_icon : R.drawable.search_server_icon);

        // The listener captures the plain suggestion string, not the highlighted span, and a null
        // listener makes taps do nothing; setting it on every bind replaces the listener left from
        // whichever row the holder showed before.
        holder.getView().setOnClickListener(view -> {
            if (mSuggestionClickListener != null) {
                mSuggestionClickListener.onSuggestionClicked(suggestion);
            }
        });
    }

    @Override
    public void onBindHeader(SearchSuggestionViewHolder holder) {

    }

    @Override
    public void onBindFooter(SearchSuggestionViewHolder holder) {

    }

    @Override
    public int getItemViewTypeImp(int position) {
        return 0;
    }

    /**
     * Header and footer rows are turned off, which matches the empty bind methods and
     * null-returning create methods for them in this class.
     */
    @Override
    public boolean useHeader() {
        return false;
    }

    @Override
    public boolean useFooter() {
        return false;
    }

    @Override
    public SearchSuggestionViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return null;
    }

    @Override
    public SearchSuggestionViewHolder onCreateFooterViewHolder(ViewGroup parent) {
        return null;
    }

    public interface SuggestionClickListener {
        void onSuggestionClicked(String suggestion);
    }

    public class SearchSuggestionViewHolder extends GenericViewHolder {

        @Bind(R.id.auto_complete_icon)
        ImageView suggestionIcon;

        @Bind(R.id.auto_complete_text)
        TextView suggestionTextView;

        public SearchSuggestionViewHolder(View view) {
            super(view);
            // Fills the two annotated fields from the inflated row through the generated binder.
            ButterKnife.bind(this, view);
        }
    }
}
