package com.mirivio.android.providers;

/**
 * One library search hit: the content's id, title, author and image, and what matched (1 title,
 * 2 author, 4 publisher, 5 description). The styled texts are set by the search suggestions.
 */
public class ContentDisplayInfo {
	public final String contentID;
	public final String title;
	public final String author;
	public final String imageID;
	public final int matchType;
	public StyleData styledTitle;
	public StyleData styledAuthor;

	public ContentDisplayInfo(String contentID, String title, String author, String imageID, int matchType) {
		this.contentID = contentID;
		this.title = title;
		this.author = author;
		this.imageID = imageID;
		this.matchType = matchType;
	}

	/**
	 * A text marked up for display, with where its match starts and how long it is. Earlier matches
	 * sort first, then the texts by their order ignoring case.
	 */
	public static class StyleData implements Comparable<StyleData> {
		public final String text;
		public final int start;
		public final int length;

		public StyleData(String text, int start, int length) {
			this.text = text;
			this.start = start;
			this.length = length;
		}

		@Override
		public int compareTo(StyleData other) {
			if (start != other.start) {
				return start < other.start ? -1 : 1;
			}
			return text.compareToIgnoreCase(other.text);
		}
	}
}
