/*
 * Answers Android search framework queries with suggestions drawn from books stored on the device,
 * and refreshes saved suggestion shortcuts. For a suggestion query, the typed text becomes a SQL
 * LIKE term that fetches up to 25 local volumes. It also becomes a regular expression that marks
 * the first match in titles and authors. ComparatorImpl orders the volumes by match type and then
 * by marked text, and each volume becomes one row whose values follow SEARCH_SUGGEST_COLUMNS. Rows
 * with marked text carry HTML, so their format column is "html".
 */
package com.mirivio.android.providers.external;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.providers.ContentDisplayInfo;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.StringUtil;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class LibraryContentProvider extends AbstractContentProvider {

	public static String AUTHORITY = "com.mirivio.android.tw.providers.external.LibraryContentProvider";

	static final int SEARCH_SUGGEST = 1;
    static final int REFRESH_SHORTCUT = 2;

    /**
     * Shared by getType and query, so both accept the same URIs and reject the rest with
     * IllegalArgumentException.
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();

    /**
     * getColumns builds its value array in this exact order, so the two must change together.
     */
    private static final String[] SEARCH_SUGGEST_COLUMNS = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_FORMAT
    };

    /**
     * Builds up a UriMatcher for search suggestion and shortcut refresh
     * queries.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        // to get suggestions...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);

        // to refresh shortcuts...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);
        return matcher;
    }
    
    /**
     * The suggestion rows set this prefix as intent data and the content id as the data id, which
     * the search framework appends to the data URI. The last segment is therefore the content id;
     * any other or null URI gives null.
     */
    public static String extractSearchSuggestItem(Uri uri) {
        if ((uri == null? "" : uri.toString()).startsWith("content://com.mirivio.android.tw/searchsuggest/")) {
        	return uri.getLastPathSegment();
        }
        return null;
    }
    
	public LibraryContentProvider() {
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		// use the Uri Matcher to determine what kind of URI this is.
        final int match = sURIMatcher.match(uri);

        // Suggestion and shortcut URIs map to the search framework's own MIME types; anything else
        // is rejected, not given null.
        switch (match) {
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case REFRESH_SHORTCUT:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
	    String textSearched = null;
		final int match = sURIMatcher.match(uri);
            switch (match) {
                case SEARCH_SUGGEST:
                    // The typed text is the last path segment; only a URI with no path at all
                    // gives null here.
                    textSearched = uri.getLastPathSegment();
                    if (textSearched == null) {
                        throw new IllegalArgumentException(
                                "search terms must be provided for the Uri: " + uri);
                    }
                    return getSuggestions(textSearched);
                case REFRESH_SHORTCUT:
                    return refreshShortcut(uri);
                default:
                    throw new IllegalArgumentException("Unknown Uri: " + uri);
            }
	}

	private Cursor getSuggestions(String textSearched) {
	    // The LIKE term drives the database search, and each of up to 25 hits is handed to
	    // contents::add.
	    String likeSearchTerm = StringUtil.INSTANCE.wildcardToSQLLike(textSearched, true);
	    SaxLiveContentProvider contentRepository = SaxLiveContentProvider.getInstance();
	    final List<ContentDisplayInfo> contents = new ArrayList<ContentDisplayInfo>(25);
	    contentRepository.searchLocalVolumes(likeSearchTerm, contents::add, 25);
	    
	    Matcher matcher = null;
	    // The same text as a case-insensitive regular expression, used only to find what to mark.
	    // If it is empty or fails to compile, matcher stays null, nothing is marked and sorting
	    // falls back to match type and title.
	    String regexpSearchTerm = StringUtil.INSTANCE.wildcardToRegexp(textSearched, true);
	    if (regexpSearchTerm.length() > 0) {
	    	try {
	    		// Compiled once against an empty string; createStyleData resets it onto each title
	    		// or author.
	    		matcher = Pattern.compile(regexpSearchTerm, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher("");
	    	} catch (PatternSyntaxException ignore) {
	    	}
	    }
	    ComparatorImpl cmp = new ComparatorImpl(matcher);
	    
	    // match types 1 and 2 are title and author matches
	    for (ContentDisplayInfo volumeInfo: contents){
	    	// Only title and author matches are marked; other match types keep whatever style data
	    	// they already have.
	    	if (matcher != null && (volumeInfo.matchType == 1 || volumeInfo.matchType == 2)) {
	    		volumeInfo.styledTitle = cmp.createStyleData(volumeInfo.styledTitle, volumeInfo.title);
	    		volumeInfo.styledAuthor = cmp.createStyleData(volumeInfo.styledAuthor, volumeInfo.author);
	    	}
	    }

        // Sorting comes after marking because ComparatorImpl compares the style data made above.
        Collections.sort(contents, cmp);
	    
		MatrixCursor cursor = new MatrixCursor(SEARCH_SUGGEST_COLUMNS);
		
		for (ContentDisplayInfo volumeInfo: contents){
			// A volume with style data is shown with its marked HTML text and the html flag;
			// others show plain title and author.
			if (volumeInfo.styledTitle != null) {
				cursor.addRow(getColumns(volumeInfo.contentID, volumeInfo.styledTitle.text, volumeInfo.styledAuthor.text, volumeInfo.imageID, true));
			} else {
				cursor.addRow(getColumns(volumeInfo.contentID, volumeInfo.title, volumeInfo.author, volumeInfo.imageID, false));
			}
		}
		contents.clear();
		return cursor;
	}
	
	/**
	 * The shortcut's last path segment is the content id; if that volume is not on the device, an
	 * empty cursor is returned.
	 */
	private Cursor refreshShortcut(Uri uri) {
		String contentId = uri.getLastPathSegment();		
		
        // Create a cursor with suggestion data that matches what
        // was requested. In order to allow the framework to easily
        // update shortcuts, the cursor returned by this method should
        // contain the columns shown below.
        MatrixCursor cursor = new MatrixCursor(SEARCH_SUGGEST_COLUMNS);
        SaxLiveContentProvider contentProvider = SaxLiveContentProvider.getInstance();
        Content vol = contentProvider.getLocalContent(contentId);
        if (vol != null) {
            cursor.addRow(getColumns(contentId, vol.getTitle(), vol.getAuthor(), vol.getImageId(), false));
        }
        return cursor;
    }

	private Object[] getColumns(String contentId, CharSequence title, String author, String imageId, boolean formatHtml) {
	    // The second line reads as a localized "by" string around the author, or is blank when the
	    // author is null or empty.
	    String displayName = !TextUtils.isEmpty(author) ? Application.getContext().getString(R.string.information_page_overview_by, author) : "";
        return new Object[] {
                contentId, contentId, "content://com.mirivio.android.tw/searchsuggest", contentId,
                title,
                displayName,
                getImage(imageId),
                formatHtml ? "html" : null
        };
	}
	
	/**
	 * Uses the image helper's URI for a TOC-sized image, falling back to the default cover
	 * drawable's resource id when it returns null.
	 */
	private Object getImage(String imageId){
		ImageConfig tocImageConfig = new ImageConfig(imageId, ImageType.TabOrTOC);		
		Object urlOrInt = ImageHelper.INSTANCE.getImageUri(tocImageConfig);		
		return urlOrInt != null ? urlOrInt : new Integer(R.drawable.default_cover_img);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Orders by ascending match type. Within title matches (1) or author matches (2), it compares
	 * the marked style data when a matcher exists, and in every remaining tie it compares titles
	 * without regard to case.
	 */
	private static class ComparatorImpl implements Comparator<ContentDisplayInfo> {
		private final Matcher matcher;
		
		public ComparatorImpl(Matcher matcher) {
			this.matcher = matcher;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public int compare(ContentDisplayInfo v1, ContentDisplayInfo v2) {
			int cc = 1;
			if (v1.matchType < v2.matchType) {
				return -1;
			} else if (v1.matchType > v2.matchType) {
				return 1;
			} else if (matcher != null && v1.matchType == 1) {
				cc = v1.styledTitle.compareTo(v2.styledTitle);
				if (cc != 0) {
					return cc;
				}
			} else if (matcher != null && v1.matchType == 2) {
				cc = v1.styledAuthor.compareTo(v2.styledAuthor);
				if (cc != 0) {
					return cc;
				}
			}
			cc = v1.title.compareToIgnoreCase(v2.title);
	        return cc;
		}

		/**
		 * Style data the volume already has is kept. Otherwise the first match is wrapped in tags
		 * and its start and length are recorded; for "Dune" with a match on "un", start 1 and end
		 * 3 give "D<u><b>un</b></u>e", start 1, length 2.
		 */
		private ContentDisplayInfo.StyleData createStyleData(ContentDisplayInfo.StyleData sd, String text) {
			if (sd != null) {
				return sd;
			}
			
			if (matcher.reset(text).find()) {
				return new ContentDisplayInfo.StyleData(format(text, matcher.start(), matcher.end()), matcher.start(), matcher.end() - matcher.start());
			}
			return createStyleData(text);
		}
		
		private ContentDisplayInfo.StyleData createStyleData(String text) {
			// No match: indices of -1 are never reached in format, so the text is escaped without
			// tags and recorded with start Integer.MAX_VALUE and length 0.
			return new ContentDisplayInfo.StyleData(format(text, -1, -1), Integer.MAX_VALUE, 0);
		}

		/**
		 * Escapes <, > and & and turns chars outside 32..126 into numeric entities (for example, é
		 * becomes &#233;). It inserts the tags just before the chars at the start and end indices.
		 */
		private String format(CharSequence text, int startTagIndex, int endTagIndex) {
			int length = text.length();
			StringBuilder out = new StringBuilder(length);
			for (int i = 0; i < length; ++i) {
				if (i == startTagIndex) {
					out.append("<u><b>");
				} else if (i == endTagIndex) {
					out.append("</b></u>");
				}
				char ch = text.charAt(i);
				if (ch == '<') {
					out.append("&lt;");
				} else if (ch == '>') {
					out.append("&gt;");
				} else if (ch == '&') {
					out.append("&amp;");
				} else if (ch > 126 || ch < 32) {
					out.append("&#" + ((int) ch) + ";");
				} else if (ch == ' ') {
					// Runs of spaces before the end tag become &nbsp; entities followed by one
					// space so HTML keeps them. For example, "a  b" with an end index of 4 gives
					// "a&nbsp; b".
					while ((i + 1) < endTagIndex && text.charAt(i + 1) == ' ') {
						out.append("&nbsp;");
						i++;
					}
					out.append(' ');
				} else {
					out.append(ch);
				}
			}
			// A match that runs to the last character has an end index equal to the length, which
			// the loop never reaches. The closing tag is added here instead: "Dune" matched at
			// 2..4 gives "Du<u><b>ne</b></u>".
			if (endTagIndex == length && startTagIndex < length) {
				out.append("</b></u>");
			}
			return out.toString();
		}
	}

}
