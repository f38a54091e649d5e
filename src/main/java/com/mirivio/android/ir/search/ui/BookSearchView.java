/*
 * Builds the in-book search panel, made up of a query field, a message line and an expandable
 * result list with a progress footer, and starts a BookSearchTask for each submitted query. Typed
 * queries go to findCustom (advanced syntax with plain fallback) or findExact (plain). Both end in
 * search, which clears the selection, stops the previous task, stores the new query in the shared
 * adapter and submits a new task that writes into it. Group expansion, result lookup and selection
 * are kept in Epub3SearchController.INSTANCE and read back when the view is built and when items
 * are clicked. saveBeforeConfigChange and retoreAfterConfigChange detach a running task and
 * reattach it to a new view's adapter.
 */
package com.mirivio.android.ir.search.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivio.android.ir.search.query.api.Query;
import com.mirivio.android.ir.search.query.api.SearchState;
import com.mirivio.android.ir.search.query.model.QueryBuilderImpl;
import com.mirivio.android.ir.search.query.parser.PlainQueryParser;
import com.mirivio.android.ir.search.query.parser.QueryParser;
import com.mirivio.android.ir.search.stream.CachedStream;
import com.mirivio.android.ir.search.stream.ParseException;
import com.mirivio.android.lookup.BookSearchActivity;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.reading.epub3.Epub3SearchController;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.Helper;
import com.mirivio.android.views.list.ListDropShadowTopNavHelper;

/**
 * Base container for the search results layout. Manages the adapter and
 * initiates search tasks based on user actions.
 */
public class BookSearchView extends LinearLayout
{
  private ExpandableListView list;
  private EditText input;
  private TextView msg;
  private View footer;
  private View progressBar;
  private View footerText;
  private SearchResultAdapter adapter;
  /**
   * Most recently submitted or restored task; stopTask and saveBeforeConfigChange act only on this
   * one.
   */
  private BookSearchTask activeTask;

  /**
   * True only while syncSelection moves the list selection, so gotoResult does not select a result
   * and finish the activity during that move.
   */
  private boolean inSelectMode;
  private BookSearchConfig config;

  /**
   * top optionally hosts the input and message row; when null, they are inflated into this view.
   * The config takes the controller's current chapter and the dark accent colour.
   */
  public BookSearchView(Context context, LinearLayout top)
  {
    super(context);
    config = new BookSearchConfig(
        true,
        true,
        false,
        BookSearchConfig.ChapterRange.ALL,
        Epub3SearchController.INSTANCE.getChapter(),
        context.getResources().getColor(R.color.dark_accent));

    adapter = new SearchResultAdapter(this);

    setOrientation(VERTICAL);

    if (top == null)
      top = this;
    else
      top.setVisibility(VISIBLE);

    inflate(context, R.layout.book_search_input, top);
    inflate(context, R.layout.book_search_layout, this);

    // Inflated without a parent so it can be added as the list footer.
    footer = inflate(getContext(), R.layout.book_search_item_end, null);

    input = (EditText) top.findViewById(R.id.book_search_text);
    msg = (TextView) top.findViewById(R.id.book_search_msg);
    list = (ExpandableListView) findViewById(R.id.book_search_list);

    top.findViewById(R.id.book_search_text_clear).setOnClickListener(v -> {
      clearSearch();
    });

    progressBar = footer.findViewById(R.id.book_search_progress);
    footerText = footer.findViewById(R.id.book_search_end_footer);

    input.setRawInputType(InputType.TYPE_CLASS_TEXT);

    // The text field is refilled from the adapter's query, so a recreated view shows the last
    // search.
    updateTextField(adapter.getQuery());

    // Only search action IDs start a search, and every action is consumed. Keyword queries go to
    // findCustom unless the controller reports the text as a user-selected query, which is
    // searched as plain text.
    input.setOnEditorActionListener((v, actionId, event) -> {
      if (UIHelper.INSTANCE.isSearchActionID(actionId))
      {
        String query = v.getText().toString();

        if (QueryParser.hasKeywords(query) && !Epub3SearchController.INSTANCE.isUserSelectedQuery(query))
        {
          findCustom(query);
        }
        else
        {
          findExact(query);
        }
      }
      return true;
    });

    list.setGroupIndicator(null);
    list.addFooterView(footer);
    list.setAdapter(adapter);
    list.setDividerHeight(0);

    list.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
        // Converts the (group, child) position into the flat result index the controller uses.
        int position = Epub3SearchController.INSTANCE.mapGroupIndex(groupPosition, childPosition);
        gotoResult(position);
        return true;
    });

    list.setOnGroupClickListener((parent, v, groupPosition, id) -> {
        Epub3SearchController.INSTANCE.toggleGroupClosed(groupPosition);
        // Returning false leaves expand and collapse to the list; the controller only records the
        // closed state so it can be reapplied later.
        return false;
    });

    // Requires the hosting context to be a KoboActivity.
    KoboActivity a = (KoboActivity) getContext();
    ListDropShadowTopNavHelper scrollToTopHelper =
        new ListDropShadowTopNavHelper(
            a, this, list, R.id.book_search_list_go_top, R.id.book_search_list_drop_shadow);
    scrollToTopHelper.setSmoothScrollToTop(false);

    // Replays the adapter's last state; a non-empty stored query counts as having a query.
    showTaskDone(adapter.getState(), !TextUtils.isEmpty(adapter.getQuery()));

    boolean nightMode = SettingsHelper.getInstance().isNightModeOn();
    View v = findViewById(R.id.book_search_list_container);
    v.setBackgroundResource(nightMode ? 0 : R.color.grey_F7);
    v = top.findViewById(R.id.book_search_msg_container);
    v.setBackgroundResource(nightMode ? R.color.almost_black : R.color.lightest_grey);
    msg.setTextColor(nightMode ? Color.WHITE : Color.BLACK);

    // Reapplies the stored expansion state before restoring the selection, which may reopen a
    // group.
    onListUpdateWithGroupSize(adapter.getGroupCount());
    syncSelection();
  }

  /**
   * Changes only groups whose current state differs from the controller's; for example, with 3
   * groups and group 1 closed, groups 0 and 2 are expanded and group 1 is collapsed.
   */
  public void onListUpdateWithGroupSize(int groupCount)
  {
    Epub3SearchController ctr = Epub3SearchController.INSTANCE;

    for (int i = 0; i < groupCount; i++) {
      // Groups that are not yet closed will be initially opened
      boolean shouldExpanded = !ctr.isGroupClosed(i);

      boolean isExpanded = list.isGroupExpanded(i);
      if (shouldExpanded && !isExpanded) {
        list.expandGroup(i);
      } else if (!shouldExpanded && isExpanded) {
        list.collapseGroup(i);
      }
    }
  }

  public void removeFocusBlocker(Activity a)
  {
    Helper.setSubviewVisibility(a, R.id.book_search_focus_capture, View.GONE);
  }

  /**
   * A suggestion reruns the search as an exact query for its word. A real result is selected and
   * the BookSearchActivity cascade is finished, unless syncSelection is moving the selection.
   */
  private void gotoResult(int num)
  {
    SearchResult sr = Epub3SearchController.INSTANCE.getResult(num);
    if (sr != null)
    {
      if (sr instanceof SuggestionResult)
        findExact(sr.match);
      else if (!inSelectMode)
      {
        Epub3SearchController.INSTANCE.select(num);
        ((BookSearchActivity) getContext()).cascadeFinish();
      }
    }
  }

  /**
   * Turns the flat selected index into group and child through store, and reopens a closed group
   * so the child can be shown; inSelectMode is reset in finally even if this throws.
   */
  private void syncSelection()
  {
    final int sel = Epub3SearchController.INSTANCE.getSelected();
    if (sel >= 0)
      try
      {
        inSelectMode = true;
        Epub3SearchController ctr = Epub3SearchController.INSTANCE;
        int[] store = new int[2];
        ctr.toGroupFormat(store, sel);
        int group = store[0];
        int child = store[1];
        if (ctr.isGroupClosed(group))
          ctr.toggleGroupClosed(group);
        list.setSelectedChild(group, child, true);
      }
      finally
      {
        inSelectMode = false;
      }
  }

  public void stop()
  {
    stopTask();
  }

  /**
   * Line-break runs become one space, so "a\r\nb" becomes "a b". Strict parsing comes first, and a
   * ParseException falls back to the plain parser. Unlike findExact, it does not rewrite the text
   * field.
   */
  public void findCustom(String word)
  {
    String query =
        (word == null ? "" : word.replaceAll("[\\r\\n]+", " "));

    if (!TextUtils.isEmpty(query))
    {
      UIHelper.INSTANCE.hideKeyboard(input);
      QueryParser qp = new QueryParser(new CachedStream(query), new QueryBuilderImpl());

      // first try to match advanced query syntax, if failed fallback to plain query
      Query q;

      try
      {
        q = qp.strict();
      }
      catch (ParseException e)
      {
        q = PlainQueryParser.parse(new QueryBuilderImpl(), query);
      }

      search(q, query);
    }
  }

  /**
   * The text field is rewritten only when parsing produced a query, so a clicked suggestion's word
   * appears in the input.
   */
  public void findExact(String word)
  {
    String query =
        (word == null ? "" : word.replaceAll("[\\r\\n]+", " "));

    if (!TextUtils.isEmpty(query))
    {
      UIHelper.INSTANCE.hideKeyboard(input);
      Query q = PlainQueryParser.parse(new QueryBuilderImpl(), query);

      if (input != null && q != null)
      {
        updateTextField(query);
      }

      search(q, query);
    }
  }

  private void clearSearch()
  {
    // Passing PENDING without a query leaves the message blank and hides the footer.
    adapter.clear();
    updateTextField("");
    resetForSearch("");
    showTaskDone(SearchState.PENDING, false);
  }

  /**
   * Also forwards the text to the activity's findWord when hosted in a BookSearchActivity.
   */
  private void updateTextField(String text)
  {
    input.setText(text);

    if (getContext() instanceof BookSearchActivity)
    {
      BookSearchActivity activity = (BookSearchActivity) getContext();
      activity.findWord(text);
    }
  }

  public CharSequence getInputText()
  {
    return input.getText();
  }

  public void restoreInputText(CharSequence prevValue)
  {
    input.setText(prevValue == null ? "" : prevValue);
  }

  private void resetForSearch(String text)
  {
    // The old task is stopped before the adapter gets the new query, so it cannot keep adding hits
    // for the previous search.
    Epub3SearchController.INSTANCE.select(-1);
    stopTask();
    adapter.setQuery(text);
  }

  /**
   * A null query is ignored and leaves the current task and results as they are.
   */
  private synchronized void search(Query q, String text)
  {
    if (q != null)
    {
      resetForSearch(text);
      showProgress();
      BookSearchTask task = new BookSearchTask(
          Epub3SearchController.INSTANCE.getVolume(),
          config,
          q,
          adapter);
      activeTask = task;
      task.submit();
    }
  }

  /**
   * The returned task, or null when none is running, is meant to be handed to
   * retoreAfterConfigChange; detaching makes its worker wait in getAdapter meanwhile.
   */
  public Object saveBeforeConfigChange()
  {
    Object rval = null;
    BookSearchTask t = activeTask;

    if (t != null && t.isRunning())
    {
      t.setAdapter(null);
      rval = t;
    }

    return rval;
  }

  /**
   * Anything that is not a BookSearchTask, including null, is ignored; setting the adapter wakes a
   * worker waiting for one.
   */
  public void retoreAfterConfigChange(Object o)
  {
    if (o instanceof BookSearchTask)
    {
      showProgress();
      activeTask = (BookSearchTask) o;
      activeTask.setAdapter(adapter);
    }
  }

  public void stopTask()
  {
    BookSearchTask t = activeTask;
    if (t != null) t.stop();
  }

  public boolean needsInput()
  {
    return adapter.size() == 0;
  }

  private void showProgress()
  {
    msg.setText(R.string.booksearch_msg_in_progress);
    progressBar.setVisibility(View.VISIBLE);
    footerText.setVisibility(View.GONE);
  }

  /**
   * PENDING with no results leaves the message blank, but with results it falls through to the
   * count; other states not listed, such as MATCHED_PHONETIC, also leave it blank. For example,
   * MATCHED_EXACT with 12 results picks the plural string for 12. The adapter state is stored only
   * when hasQuery is true.
   */
  protected void showTaskDone(SearchState result, boolean hasQuery)
  {
    String text = "";

    if (hasQuery)
    {
      switch (result)
      {
        case PENDING: // reopen search popup, with last query already typed, but no search results
          if (adapter.size() == 0) break;
        case MATCHED_EXACT:
        case MATCHED_STEM:
        case FAILED:
          if (adapter.size() == 0)
          {
            text = getResources().getString(R.string.booksearch_msg_found_exact_no_matches);
          }
          else
          {
            text = getResources().getQuantityString(R.plurals.booksearch_msg_found_exact, adapter.size(), adapter.size());
          }
          break;
      }

      adapter.setState(result);
    }

    msg.setText(text);
    progressBar.setVisibility(View.GONE);
    footerText.setVisibility(adapter.size() != 0 ? View.VISIBLE : View.GONE);
  }
}
