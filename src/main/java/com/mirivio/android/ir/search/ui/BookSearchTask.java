/*
 * Searches a volume's chapters in reading order on a background thread and feeds each hit into a
 * result adapter that the UI can swap out or detach while the search keeps running. doInBackground
 * opens each readable HTML chapter and runs a SearchTask over it with this object as the hit
 * consumer. It stops early on stop() or once the adapter holds 500 results. onHit, needsMore and
 * needsPhonetic are the ResultHitConsumer callbacks for that SearchTask, and they share chapterNum
 * and the phonetic suggestion list with the loop. While the adapter is null, getAdapter blocks the
 * worker until setAdapter supplies one or stop() is called.
 */
package com.mirivio.android.ir.search.ui;

import android.annotation.SuppressLint;

import com.garridex.readerlibrary.tasks.BaseAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.Volume;
import com.mirivio.android.ir.search.analysis.lang.NaturalLanguageAnalysis;
import com.mirivio.android.ir.search.analysis.lang.NaturalLanguageAnalysisImpl;
import com.mirivio.android.ir.search.core.ResultHitConsumer;
import com.mirivio.android.ir.search.core.SearchTask;
import com.mirivio.android.ir.search.query.api.Query;
import com.mirivio.android.ir.search.query.api.SearchState;
import com.mirivio.android.reading.TOCItemList;
import com.mirivio.android.reading.common.ResourceStreamHelper;
import com.mirivio.android.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asynchronous search task for a selected volume based on the specified query and search config.
 * Passes the result items (text location hits) to the result adapter as the search progresses.
 */
public class BookSearchTask extends BaseAsyncTask<Void, Void, SearchState> implements ResultHitConsumer
{
  private final Volume volume;
  private final Query query;
  /**
   * Monitor for handing over the adapter; setAdapter and stop notify on it to wake a worker
   * blocked in getAdapter.
   */
  private final Object adapterLock;
  /**
   * Volatile so the worker sees a swapped adapter on getAdapter's unlocked fast path.
   */
  private volatile ISearchResultAdapter adapter;
  private final AtomicBoolean isStopped;
  private final AtomicBoolean isComplete;
  /**
   * Up to 10 distinct phonetic suggestions, gathered only while the adapter is empty; sorted and
   * passed to the adapter at the end of a run, and cleared on every exit.
   */
  private final List<SuggestionResult> phonetic;

  private BookSearchConfig config;
  /**
   * Written by the chapter loop and read by onHit, so each result is tagged with the chapter its
   * SearchTask is reading.
   */
  private int chapterNum;


  public BookSearchTask(Volume volume,
                        BookSearchConfig config,
                        Query query,
                        ISearchResultAdapter adapter)
  {
    this.volume = volume;
    this.query = query;
    this.adapterLock = new Object();
    this.adapter = adapter;
    this.config = config;
    this.phonetic = new ArrayList<>(10);
    this.isStopped = new AtomicBoolean();
    this.isComplete = new AtomicBoolean();
  }

  /**
   * Passing null detaches the adapter and makes the worker wait at its next getAdapter call; only
   * a non-null adapter wakes waiters, because they need one to continue.
   */
  public void setAdapter(ISearchResultAdapter newAdapter)
  {
    synchronized (adapterLock)
    {
      this.adapter = newAdapter;
      if (newAdapter != null) adapterLock.notifyAll();
    }
  }

  /**
   * Fast path returns the volatile field. If it is null, the method waits on the lock and re-reads
   * the field after each wake-up, because stop() and swallowed interrupts also wake it. If the
   * task is stopped with no adapter, it returns DefaultSearchResultAdapter.INSTANCE, so callers
   * never receive null.
   */
  private ISearchResultAdapter getAdapter()
  {
    ISearchResultAdapter rval = adapter;

    if (rval == null)
    {
      while (!isStopped.get())
      {
        synchronized (adapterLock)
        {
          rval = adapter;

          if (rval == null)
          {
            try { adapterLock.wait(); }
            catch (InterruptedException ignore) { }

            rval = adapter;
          }

          if (rval != null) return rval;
        }
      }

      rval = DefaultSearchResultAdapter.INSTANCE;
    }

    return rval;
  }

  /**
   * PENDING means the task was stopped, so completion is not reported; a detached task (null
   * adapter) reports nothing either.
   */
  @Override
  protected void onPostExecute(SearchState result)
  {
    ISearchResultAdapter a = adapter;

    if (result != SearchState.PENDING && a != null)
    {
      Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.IN_BOOK_SEARCH);
      a.showTaskDone(result, true);
    }
  }

  /**
   * Returns PENDING when stopped, MATCHED_PHONETIC when suggestions were gathered, and otherwise
   * FAILED or MATCHED_EXACT depending on whether the adapter is empty; an exception skips the
   * suggestion step and goes straight to that last check.
   */
  @Override
  protected SearchState doInBackground(Void... args)
  {
    try
    {
      // sorted chapter list for search
      TOCItemList toc = volume.getEPubInfo().getEPubItems().getChaptersInReadingOrder();
      String lang = volume.getLanguage();
      final int size = toc.size();
      NaturalLanguageAnalysis analysis = new NaturalLanguageAnalysisImpl(lang);
      Reader reader;

      // process one chapter at a time until complete
      for (chapterNum = 0; chapterNum < size; chapterNum++)
      {
        // check for termination
        if (isStopped.get()) { return SearchState.PENDING; }
        // stop if we already have at least 500 hits
        if (getAdapter().size() >= 500) { break; }
        // chapters may be excluded from the search
        if (config.ignoreChapter(chapterNum)) { continue; }
        // Same reading-order index that config.ignoreChapter was asked about and that onHit stores
        // in each result.
        EPubItem item = toc.getEPubItem(chapterNum);
  
        // only process existing HTML content files
        if (!isValidItem(item)) { continue; }
  
        // search one chapter at a time
        reader = null;
  
        // Each chapter gets its own reader, closed in finally; an IOException on one chapter is
        // logged and the loop moves on to the next chapter.
        try
        {
          InputStream in = ResourceStreamHelper.open(volume, item);
          reader = new InputStreamReader(in);
          SearchTask search = new SearchTask(reader, analysis, config, query, this);
          search.run();
        }
        catch (IOException e)
        {
          Log.e("SearchTask", "cannot open stream: " + item.getFullPath(), e);
        }
        finally { FileUtil.INSTANCE.closeStream(reader); }
      }

      // check for termination
      if (isStopped.get()) { return SearchState.PENDING; }

      // when no exact matches, suggest phonetic words
      if (!phonetic.isEmpty())
      {
        // Order comes from SuggestionResult's natural ordering.
        Collections.sort(phonetic);
        getAdapter().set(phonetic);
        return SearchState.MATCHED_PHONETIC;
      }
    }
    catch (Exception e)
    {
      Log.e("SearchTask", "task failed", e);
    }
    finally
    {
      phonetic.clear();
      // Set on every exit, stopped or not, so isRunning turns false once the worker is done.
      isComplete.set(true);
    }

    return getAdapter().size() == 0 ? SearchState.FAILED : SearchState.MATCHED_EXACT;
  }

  /**
   * saveBeforeConfigChange uses this to decide whether a task is worth carrying across a
   * configuration change.
   */
  public boolean isRunning()
  {
    return !isComplete.get() && !isStopped.get();
  }


  // static helpers

  @SuppressLint("DefaultLocale")
  private static boolean isValidItem(EPubItem item)
  {
    // Only HTML chapters whose decoded full path is a readable file qualify; any other item is
    // skipped.
    boolean isValid = false;

    if (item.isHtmlChapter())
    {
      String fullPath = item.getDecodedFullPath();
      File f = new File(fullPath);
      isValid = f.canRead();
    }

    return isValid;
  }

  public void stop()
  {
    // Set before notifying, so a worker woken in getAdapter sees the flag and falls back to the
    // default adapter instead of waiting again.
    this.isStopped.set(true);

    synchronized (adapterLock)
    {
      adapterLock.notifyAll();
    }
  }

  @Override
  public void onHit(SearchState state, String match, String domStartPath, int startOffset, String domEndPath, int endOffset)
  {
    // Hits that arrive after stop() are dropped, so an old task cannot add to the shared adapter
    // once a new search has reset it.
    if (isStopped.get()) return;

    switch (state)
    {
      case MATCHED_STEM:
        // Stem matches fall through to the exact case only in fuzzy mode.
        if (!config.fuzzyMode) return;
      // all matches with user input -- exact or stem
      case MATCHED_EXACT:
        getAdapter().add(new SearchResult(chapterNum, match, domStartPath, startOffset, domEndPath, endOffset));
        // The first real result discards any suggestions gathered so far.
        if (getAdapter().size() == 1) phonetic.clear();
        break;
      // possible matches with user input -- phonetic
      case MATCHED_PHONETIC:
        // Phonetic hits either become results or, while the adapter is empty and fewer than 10
        // suggestions exist, unique suggestions.
        if (config.mergePhonetics)
          getAdapter().add(new SearchResult(chapterNum, match, domStartPath, startOffset, domEndPath, endOffset));
        // make an attempt to gather possible matches to suggest to user only when nothing was actually found
        else if (getAdapter().size() == 0 && phonetic.size() != 10)
        {
          SuggestionResult sr = new SuggestionResult(match);
          if (!phonetic.contains(sr)) { phonetic.add(sr); }
        }
        break;
    }
  }

  @Override
  public boolean needsMore()
  {
    // Same 500-result cap as the chapter loop.
    return !isStopped.get() && getAdapter().size() < 500;
  }

  /**
   * Matches onHit's conditions for using a phonetic hit; for example, with no results and 10
   * suggestions it returns false.
   */
  @Override
  public boolean needsPhonetic()
  {
    // merging -OR- no hits and not at max yet 
    return config.mergePhonetics || getAdapter().size() == 0 && phonetic.size() < 10;
  }
}
