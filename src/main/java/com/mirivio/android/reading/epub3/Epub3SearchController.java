/*
 * Keeps the state of an in-book text search for one EPUB3 volume and draws the chosen hit as a
 * highlight in the viewer's WebView. Results arrive through setResults or addResult and are
 * grouped by chapter for a list UI. The user picks a result with select or navigate, which sets a
 * pending marker. reload, onChapterLoaded and the JavaScript callbacks then draw that marker,
 * delete the old one and page to it. connect must run before use, and viewer lifecycle callbacks
 * reset or refresh the shared singleton state.
 */
package com.mirivio.android.reading.epub3;

import android.app.Dialog;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.Volume;
import com.mirivio.android.ir.search.query.api.SearchState;
import com.mirivio.android.ir.search.ui.SearchMarker;
import com.mirivio.android.ir.search.ui.SearchResult;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.reading.TOCItemList;
import com.mirivio.android.reading.callbacks.ContentViewerLifecycleDispatcher;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.LangUtil;
import com.mirivio.android.util.PageNumber;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Epub3SearchController implements ContentViewerLifecycleDispatcher.OnChapterLoadListener<Volume>,
		ContentViewerLifecycleDispatcher.OnViewerListener<Volume> {
	
	/**
	 * Single shared controller, so every viewer goes through the same state; connect wipes it for
	 * the viewer's volume.
	 */
	public static final Epub3SearchController INSTANCE = new Epub3SearchController();
	
	/**
	 * One chapter's block of consecutive results: chapter is its TOC position, index is the
	 * position in results of its first result, and isClosed is a per-group collapse flag.
	 */
	private static class SearchGroupInfo {
		private final int chapter;
		private final int index;
		
		private boolean isClosed;
		
		public SearchGroupInfo(int chapter, int index) {
			this.chapter = chapter;
			this.index = index;
		}
	}
	
	private Volume vol;
	private TOCItemList toc;

	private final List<SearchResult> results = new LinkedList<SearchResult>();
	private final List<SearchGroupInfo> groups = new ArrayList<SearchGroupInfo>();

	private String query;
	private SearchState searchState;

	/**
	 * Marker whose highlight is currently drawn in the WebView.
	 */
	private SearchMarker selected;
	/**
	 * Marker chosen but not yet drawn; it stays set across a chapter change so onChapterLoaded can
	 * draw it.
	 */
	private SearchMarker pending;
	/**
	 * Highlight that clearItems orphaned by clearing selected; the next reload deletes it.
	 */
	private SearchMarker waitingForRemoval;
	/**
	 * Marker whose JavaScript highlight request is in flight; non-null means isRequestPending is
	 * true.
	 */
	private SearchMarker callbackRef;
	private boolean callbackJump;

	/**
	 * Index into results of the chosen entry, or -1.
	 */
	private int selectedIndex;
	/**
	 * TOC position of the last chapter loaded, -1 before any load.
	 */
	private int chapter;
	private String lastSelectedWord;
	/**
	 * Gate for reload: set by select, navigate and clearItems, cleared when reload acts.
	 */
	private boolean needUpdate;
	
	private Epub3SearchController() {
		clearState();
	}
	
	public Epub3SearchController connect(final EPub3Viewer viewer) {
		clearState();
		vol = viewer.getContent();
		toc = vol.getEPubInfo().getEPubItems().getChaptersInReadingOrder();
		return this;
	}
	
	public String getChapterTitle() {
		return getChapterTitle(chapter);
	}
	
	public String getChapterTitle(int num) {
		return EPubUtil.getInstance().getChapterTitle(num, toc, vol.getLanguage());
	}
	
	public void clearItems() {
		if (results.size() > 0) {
			// selected is nulled by clearResultsState, so its id is kept here for reload to delete
			// the drawn highlight.
			waitingForRemoval = selected;
			clearResultsState();
			needUpdate = true;
		}
	}
	
	/** 
	 * Reset the all state of the search controller.
	 */
	private void clearState() {
		clearResultsState();
		vol = null;
		toc = null;
		chapter = -1;
		lastSelectedWord = "";
	}
	
	private void clearResultData() {
		results.clear();
		groups.clear();
	}
	
	/**
	 * Just reset results/selection state.
	 */
	private void clearResultsState() {
		clearResultData();
		query = "";
		searchState = SearchState.PENDING;
		
		clearSelectionState();
	}
	
	/**
	 * Just reset selection/callback state.  Leave results and search query alone.
	 */
	private void clearSelectionState() {
		selected = null;
		pending = null;
		callbackRef = null;
		callbackJump = false;
		needUpdate = false;
		selectedIndex = -1;
	}

	/**
	 * The text the user last selected.
	 */
	public String getLastSelectedWord() {
		return lastSelectedWord;
	}
	
	public void setLastSelectedWord(String selectedText) {
		if (TextUtils.isEmpty(selectedText)) {
			lastSelectedWord = "";
		} else {
			// vol must be set by connect before a non-empty selection arrives. For Japanese
			// volumes only the first line is kept, so "abc\ndef" becomes "abc".
			if (LangUtil.isJapanese(vol.getLanguage())) {
				int newlineIndex = selectedText.indexOf('\n');
				if (newlineIndex != -1) {
					selectedText = selectedText.substring(0, newlineIndex);
				}
			}
			lastSelectedWord = selectedText.trim();
		}
	}
	
	/**
	 * Compares ignoring all whitespace and case, so a query of "newyork" matches a selection of
	 * "New  York".
	 */
	public boolean isUserSelectedQuery(String q) {
		if (!TextUtils.isEmpty(q) && !TextUtils.isEmpty(lastSelectedWord)) {
			Pattern p = Pattern.compile("\\s+");
			String compactSelectedWord = p.matcher(lastSelectedWord).replaceAll("");
			String compactQuery = p.matcher(q).replaceAll("");
			return compactSelectedWord.equalsIgnoreCase(compactQuery);
		}
		return false;
	}
	
	/** 
	 * Select an entry without changing the page.  Good for UI interaction.
	 */
	public void select(int index) {
		boolean valid = (index >= 0 && index < results.size());
		if (valid) {
			selectedIndex = index; 
			pending = new SearchMarker(results.get(index)); 
		} else {
			selectedIndex = -1; 
			pending = null;
		}

		needUpdate = true;
	}

	/**
	 * Navigate to a search entry.  Good for changing the page.
	 */
	public void navigate(EPub3Viewer viewer, int index) {
		boolean valid = (index >= 0 && index < results.size());
		if (valid) {
			selectedIndex = index; 
			pending = new SearchMarker(results.get(index)); 
		} else {
			selectedIndex = -1; 
			pending = null;
		}

		needUpdate = true;
		reload(viewer, false);
	}

	/**
	 * Remove the current search marker and reset the selection state.
	 */
	public void resetSelection(EPub3Viewer viewer) {
		SearchMarker toRemove = selected;
		if (toRemove != null) {
			selected = null;
			viewer.getWebviewController().deleteHighlight(toRemove.id);
		}
		clearSelectionState();
	}

	public int getSelected() {
		return selectedIndex;
	}

	/**
	 * Check the relationship between our selected item and WebView's current position.  Return 0 if
	 * we are tracking the same place, -1 if it is before our position, and 1 if it is after
	 * our position.
	 */
	public int getSelectionDir(EPub3Viewer viewer) {
		// Chapter is compared first and page only within the same chapter; with nothing selected
		// the result is 0.
		SearchMarker m = selected;
		if (m != null) {
			int refChapter = viewer.getCurrentTocPosition();
			if (m.matchData.chapter == refChapter) {
				int page = viewer.getCurrentChapterPageNumber();
				if (m.page < page) {
					return -1;
				} else if (m.page > page) {
					return 1;
				}
			} else if (m.matchData.chapter < refChapter) {
				return -1;
			} else if (m.matchData.chapter > refChapter) {
				return 1;
			}
		}
		return 0;
	}
	
	public void setQuery(String activeQuery) {
		// Only results are dropped here; the selection and pending marker stay as they are.
		query = activeQuery == null ? "" : activeQuery.trim();
		searchState = SearchState.PENDING;
		clearResultData();
	}
	
	public String getQuery() {
		return query;
	}
	
	public void setSearchState(SearchState searchState) {
		this.searchState = searchState;
	}
	
	public SearchState getSearchState() {
		return searchState;
	}
	
	public SearchResult getResult(int position) {
		try {
			// Returns null for any index outside the list instead of throwing.
			if (position >= 0 && position < results.size()) {
				return results.get(position);
			}
		} catch (Exception ex) {
		}
		return null;
	}
	
	public int getResultCount() {
		return results.size();
	}
	
	public Volume getVolume() {
		return vol;
	}
	
	public int getChapter() {
		return chapter;
	}
	

	@Override
	public void onCreate(AbstractContentViewer<Volume> viewer) {}
	
	@Override
	public void onResume(AbstractContentViewer<Volume> viewer) { 
		reload((EPub3Viewer)viewer, true);
	}
	
	@Override
	public void onPostResume(AbstractContentViewer<Volume> viewer) {}
	
	@Override
	public void onPause(AbstractContentViewer<Volume> viewer) {}
	
	/**
	 * Deletes the old highlight and the one left by clearItems, then draws or pages to pending.
	 * When showBar is true it also updates the search bar. It does nothing unless needUpdate is
	 * set, so repeated calls such as from onResume are cheap.
	 */
	public void reload(EPub3Viewer viewer, boolean showBar) {
		// only act if the selection changed since the last reload
		if (needUpdate) {
			needUpdate = false;
			
			SearchMarker toRemove = selected;
			if (toRemove != null) {
				selected = null;
				viewer.getWebviewController().deleteHighlight(toRemove.id);
			}

			toRemove = waitingForRemoval;
			if (toRemove != null) {
				waitingForRemoval = null;
				viewer.getWebviewController().deleteHighlight(toRemove.id);
			}

			boolean isGoingToAdd = false;
			SearchMarker toAdd = pending;
			if (toAdd != null && toAdd.matchData.chapter >= 0) {
				isGoingToAdd = true;
				
				// The page being left is pushed to history only on a user-facing jump and only
				// when results carry real chapters.
				if (showBar && results.size() > 0) {
					if (results.get(0).chapter >= 0) {
						viewer.addCurrentPageToHistory();
					}
				}

				// When the target chapter is already loaded the marker is drawn now. Otherwise
				// goToPage loads it, and onChapterLoaded draws the still-pending marker.
				if (toAdd.matchData.chapter == viewer.getCurrentTocPosition()) {
					pending = null;
					callJSToAddMarker(viewer, toAdd, true);
				} else {
					viewer.goToPage(toAdd.matchData.chapter, "");
				}
			}

			if (showBar) {
				// The search bar's visibility depends on the results, not on the current selection.
				if (results.size() > 0 && results.get(0).chapter >= 0 && isGoingToAdd) {
					viewer.showSearchBar();
				} else {
					viewer.hideSearchBar();
				}
			}
		}
	}

	/**
	 * Shows the one-time search hint below the visible part of the selected highlight. It does so
	 * only when the viewer shows the connected volume and the preference still asks for it.
	 */
	public boolean runFTE(AbstractContentViewer<Volume> viewer) {
		boolean shown = false;
		boolean show = vol != null && viewer instanceof EPub3Viewer && viewer.getContent() == vol && 
			SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_FOR_BOOK_SEARCH.get();
		if (show) {
			SearchMarker m = selected;
			EPub3Viewer epub = ((EPub3Viewer)viewer);
			if (m != null && m.bounds != null) {
				Rect rect = m.intersects(epub.getWebviewController().getContentRect());
				if (rect != null) {
					// Anchor is the horizontal middle of the visible rect, for example left 100
					// and right 300 give x 200, spanning its top and bottom edges.
					int x = (rect.left + rect.right) / 2;
					int y = rect.bottom;
					Point lowerPoint = epub.getWebviewController().getViewCoordinates(x, y, true, true);
					Point higherPoint = epub.getWebviewController().getViewCoordinates(x, rect.top, true, true);
					Dialog d = UIHelper.INSTANCE.getAnchorDialog(viewer, lowerPoint, higherPoint, 0,
							R.string.booksearch_fte_for_tap_on_search, R.dimen.fte_small_width);
							
					try {
						UIHelper.INSTANCE.showDialogOnUIThread(viewer, d);
						// The preference is cleared only when the dialog call did not throw. shown
						// is still reported true if it did.
						SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_FOR_BOOK_SEARCH.put(false);
					} catch (Exception e) {
						Log.e(Epub3SearchController.class.getSimpleName(), "runFTE failed!", e);
					}
					
					shown = true;
				}
			}
		}
		
		return shown;
	}

	@Override
	public void onChapterLoaded(AbstractContentViewer<Volume> viewer) {
		EPub3Viewer v = (EPub3Viewer)viewer;
		chapter = v.getCurrentTocPosition();
		// A request still in flight when a chapter loads is dropped, and the search bar is
		// refreshed through setCallbackRef.
		if (callbackRef != null) {
			setCallbackRef(v, null);
		}
		
		SearchMarker toAdd = pending;
		// A pending marker for this chapter is drawn with a jump to its page. An already selected
		// marker in this chapter is only redrawn.
		if (toAdd != null && toAdd.matchData.chapter == chapter) {
			pending = null;
			callJSToAddMarker(v, toAdd, true);
		} else {
			SearchMarker active = selected;
			if (toAdd == null && active != null && active.matchData.chapter == chapter) {
				// Someone went to a new page via some other method, and we just want to set the marker
				callJSToAddMarker(v, active, false);
			}
		}
	}

	private void callJSToAddMarker(EPub3Viewer viewer, SearchMarker toAdd, boolean jump) {
		// callbackRef lets onJSAddHighlightDone rebuild the marker with its page and bounds.
		// callbackJump tells it whether to page there.
		setCallbackRef(viewer, toAdd);
		callbackJump = jump;
		viewer.getWebviewController().getContentView().loadUrl(
			Epub3JavaScriptWrapper.INSTANCE.highlightSelection(
					toAdd.matchData.domStartPath, 
					toAdd.matchData.startOffset, 
					toAdd.matchData.domEndPath, 
					toAdd.matchData.endOffset, 
					true, 
					toAdd.id, 
					!vol.isSideloaded(), 
					Highlight.HighlightColor.SEARCH,
					"search"));
	}

	/**
	 * Called back after the highlight script runs. It turns callbackRef and the returned rects
	 * into the new selected marker. When a jump was asked for, it pages to the marker on the UI
	 * thread and clears the request only after that navigation. Otherwise it clears the request on
	 * the UI thread at once.
	 */
	public void onJSAddHighlightDone(final EPub3Viewer viewer, String highlightJson, final String highlightRectsJson) {
		boolean callbackClear = false;
		try {
			selected = createMarker(viewer, callbackRef, highlightRectsJson);
			if (callbackJump) {
				viewer.runOnUiThread(() -> {
				    try {
				        SearchMarker m = selected;
				        if (m == null) {
				            return;
                        }
				        viewer.goToPage(m.matchData.chapter, PageNumber.fromPage(m.page), "", true);
				    } finally {
				        setCallbackRef(viewer, null);
                    }
                });
				callbackClear = true;
			}
		} catch (Exception e) {
			Log.e(Epub3SearchController.class.getSimpleName(), "onJSAddHighlightDone", e);
		}

		if (!callbackClear) {
			clearCallbackRefOnUI(viewer);
		}
		
		if (canShowFTE()) {
			viewer.runOnUiThread(() -> {
			    // Checked again on the UI thread because selected or the preference may change
			    // before the posted task runs.
			    if (canShowFTE()) {
			        viewer.runFTEs();
                }
            });
		}

		callbackJump = false;
	}
	
	private boolean canShowFTE() {
		return selected != null && SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_FOR_BOOK_SEARCH.get();
	}

	public void onJSHighlightFailed(final EPub3Viewer viewer) {
		// Only an in-flight request is cleared; the current selection is left in place.
		if (callbackRef != null) {
			// If we lost our selection, clear it.
			clearCallbackRefOnUI(viewer);
		}
	}

	private void clearCallbackRefOnUI(final EPub3Viewer viewer) {
		// Clear the callback reference on the UI thread.
		viewer.runOnUiThread(() -> setCallbackRef(viewer, null));
	}

	private void setCallbackRef(EPub3Viewer viewer, SearchMarker callbackRef) {
	    this.callbackRef = callbackRef;
	    // The search bar is refreshed on every change so it can reflect isRequestPending.
	    viewer.updateSearchBar();
	}
	
	public boolean isRequestPending() {
		return callbackRef != null;
	}

	/**
	 * Expects JSON like {"rects":[{"left":10,"top":20,"width":30,"height":5}]}, which gives
	 * Rect(10,20,40,25). The page is found from the first rect's top-left corner. With an empty
	 * array or a parse error, page stays 0 and bounds may stay null.
	 */
	private SearchMarker createMarker(EPub3Viewer viewer, SearchMarker old, String highlightRectsJson) {
		Rect[] bounds = null;
		int page = 0;
		try {
			JSONArray rects = new org.json.JSONObject(highlightRectsJson).getJSONArray("rects");
			int size = rects.length();
			if (size > 0) {
				bounds = new Rect[size];
				for (int i = 0; i < size; i++) {
					JSONObject rect = rects.getJSONObject(i);
					int left = rect.getInt("left");
					int top = rect.getInt("top");
					int w = rect.getInt("width");
					int h = rect.getInt("height");
					
					bounds[i] = new Rect(left, top, left + w, top + h);
				}
				
				page = viewer.getWebviewController().getPageForPoint(bounds[0].left, bounds[0].top);
			}
		} catch (Exception e) {
			Log.e(Epub3SearchController.class.getSimpleName(), "createMarker", e);
		}
		return new SearchMarker(old, page, bounds);
	}

	@Override
	public void onDestroy(AbstractContentViewer<Volume> viewer) {
		clearState();
	}

    /**
     * Returns result counts per group. Groups starting at or past the result count are cut off,
     * and the last kept group is capped at the result count. For example, group starts 0, 3 and 7
     * with 9 results give [3,4,2]. With 5 results they give [3,2].
     */
    public int[] getGroups() {
        int resultCount = results.size();
        int[] counts;
        if (resultCount == 0) {
            counts = new int[0];

        } else {
            SearchGroupInfo[] items = groups.toArray(new SearchGroupInfo[groups.size()]);
            int itemSize = items.length;
            int size = itemSize;
            for (int i = 0; i < itemSize; i++) {
                SearchGroupInfo sg = items[i];
                if (sg.index >= resultCount) {
                    size = i;
                    break;
                }
            }

            counts = new int[size];
            for (int i = 0; i < size; i++) {
                SearchGroupInfo group = items[i];
                int count;
                if (i == itemSize - 1) {
                    count = resultCount - group.index;
                } else {
                    SearchGroupInfo nextGroup = items[i + 1];
                    count = (nextGroup.index >= resultCount ? resultCount : nextGroup.index) - group.index;
                }

                counts[i] = Math.max(0, count);
            }
        }
        return counts;
    }

    public int getChapterForGroup(int groupIndex) {
        int size = groups.size();
        if (groupIndex >= 0 && groupIndex < size) {
            return groups.get(groupIndex).chapter;
        }
        return -1;
    }

    public boolean isGroupClosed(int groupIndex) {
        int size = groups.size();
        if (groupIndex >= 0 && groupIndex < size) {
            return groups.get(groupIndex).isClosed;
        }
        return false;
    }

    public void toggleGroupClosed(int groupIndex) {
        int size = groups.size();
        if (groupIndex >= 0 && groupIndex < size) {
            SearchGroupInfo g = groups.get(groupIndex);
            g.isClosed = !g.isClosed;
        }
    }

    /**
     * Group start plus offset, for example group starting at 3 with subIndex 2 gives result 5; -1
     * for an unknown group.
     */
    public int mapGroupIndex(int groupIndex, int subIndex) {
        int size = groups.size();
        if (groupIndex >= 0 && groupIndex < size) {
            return subIndex + groups.get(groupIndex).index;
        }
        return -1;
    }

    /**
     * Inverse of mapGroupIndex: scans from the last group back to the first whose start is at or
     * before resultIndex. With starts 0, 3 and 7, result 5 stores {1,2}. With no group found it
     * stores {0,0} and returns false.
     */
    public boolean toGroupFormat(int[] store, int resultIndex) {
        int size = groups.size();
        for (int i = size - 1; i >= 0; i--) {
            SearchGroupInfo g = groups.get(i);
            if (resultIndex >= g.index) {
                store[0] = i;
                store[1] = resultIndex - g.index;
                return true;
            }
        }
        store[0] = 0;
        store[1] = 0;
        return false;
    }

    /**
     * A new group opens only for a chapter of 0 or more that differs from the last group's
     * chapter. Results with a negative chapter join the preceding group.
     */
    public void addResult(SearchResult item) {
        results.add(item);

        int chp = item.chapter;
        if (chp >= 0) {
            if (groups.size() > 0) {
                SearchGroupInfo last = groups.get(groups.size() - 1);
                if (chp == last.chapter) {
                    return;
                }
            }
            groups.add(new SearchGroupInfo(chp, results.size() - 1));
        }
    }

    /**
     * Here only chapters 0 and above open a group. If none did, one group with chapter -1 at index 0
     * is added so every result still belongs to a group.
     */
    public void setResults(List<? extends SearchResult> all) {
        clearResultData();
        results.addAll(all);

        int size = results.size();
        int lastChapter = -1;
        int i;
        // Consecutive results with the same chapter share one group. A negative chapter never
        // opens one, so starts 0, 3 and 7 come from chapter changes at those positions.
        for (i = 0; i < size; i++) {
            SearchResult result = results.get(i);

            int chp = result.chapter;
            if (chp != lastChapter && chp >= 0) {
                lastChapter = chp;
                groups.add(new SearchGroupInfo(chp, i));
            }
        }
        if (groups.isEmpty() && size > 0 && lastChapter == -1) {
            groups.add(new SearchGroupInfo(lastChapter, 0));
        }
    }
}
