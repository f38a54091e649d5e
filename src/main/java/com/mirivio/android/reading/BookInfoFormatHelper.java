/*
 * Formats book details for display: numbers, times, durations and ratios as strings, and author,
 * series and title text views. The fill methods read fields from a Content item. When the current
 * user is neither anonymous nor a child, they style the name as underlined, clickable text that
 * opens a filtered web search. Styling goes through applyTextFormats, which builds highlighted
 * spans and, for clickable text, shows a pressed color while a finger is down. The class holds no
 * state beyond its single shared INSTANCE.
 */
package com.mirivio.android.reading;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.Volume;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.StringUtil;
import com.mirivio.android.util.StringUtil.HighlightTextParams;
import com.mirivio.android.web.URIFactory;

import java.util.Locale;

public class BookInfoFormatHelper
{
	public static final BookInfoFormatHelper INSTANCE = new BookInfoFormatHelper();

	private BookInfoFormatHelper() {}

	/**
	 * Groups digits by the default locale, so 1234567 becomes "1,234,567" in an English locale.
	 */
	public String formatNum(int value)
	{
		return String.format(Locale.getDefault(), "%,d", value);
	}

	/**
	 * Splits the minute count into whole hours and leftover minutes; with an hour constant of 60,
	 * 185 minutes gives "03:05". From 1000 hours up, only the hour count is shown and the minutes
	 * are dropped.
	 */
	public String formatTime(int minutes)
	{
		int h = minutes/DateUtil.MINUTES_IN_HOUR;
		int m = minutes%DateUtil.MINUTES_IN_HOUR;
		if(h<1000)
		{
			return String.format("%02d:%02d",h,m);
		}
		else
		{
			return String.format("%02d",h);
		}
	}

	/**
	 * Treats value as minutes: 1440 per day, then whole hours from the rest, then leftover
	 * minutes. With 60 to the hour, 1530 gives 1 day, 1 hour and 30 minutes, placed into the
	 * localized format string.
	 */
	public String formatDate(Context context, long value)
	{
		int days = (int) (value / 1440);
		int hours = (int) ((value - days * 1440) / DateUtil.MINUTES_IN_HOUR);
		int minutes = (int) (value % DateUtil.MINUTES_IN_HOUR);

		return context.getString(R.string.days_hours_minutes_format, days, hours, minutes);
	}

	public String formatDiv(int numerator, int denominator)
	{
		return String.format("%d / %d", numerator, denominator);
	}

	/**
	 * A null or empty author leaves the view untouched; otherwise only the name inside the
	 * localized "by" sentence is highlighted.
	 */
	private void formatAuthor(TextView authorTextView, String author, boolean isClickable)
	{
		Context context = authorTextView.getContext();
		if (!TextUtils.isEmpty(author)) {
			String authorWholeText = context.getString(R.string.information_page_overview_by, author);
			HighlightTextParams nonPressedTextParams = getNonPressedHighlightParams(isClickable);
			HighlightTextParams pressedTextParams = getPressedHighlightParams(isClickable, context);
			applyTextFormats(authorTextView, authorWholeText, author, nonPressedTextParams, pressedTextParams);
		}
	}

	/**
	 * Unlike formatAuthor, the whole text is the highlighted part.
	 */
	private void formatSeries(TextView seriesTextView, String seriesWholeText, boolean isClickable)
	{
		Context context = seriesTextView.getContext();
		if (!TextUtils.isEmpty(seriesWholeText)) {
			HighlightTextParams nonPressedTextParams = getNonPressedHighlightParams(isClickable);
			HighlightTextParams pressedTextParams = getPressedHighlightParams(isClickable, context);
			applyTextFormats(seriesTextView, seriesWholeText, seriesWholeText, nonPressedTextParams, pressedTextParams);
		}
	}

	/**
	 * Two spannables are built from the same text so the touch handler can switch between them
	 * without rebuilding spans. With no pressed params, no touch listener is set and the text
	 * keeps its plain style.
	 */
	private	void applyTextFormats(TextView textView, String wholeString, String stringToHighlight,
			                 HighlightTextParams nonPressedTextParams, HighlightTextParams pressedTextParams)
	{
		final SpannableString nonPressedSpannedText = new SpannableString(wholeString);
		StringUtil.INSTANCE.highlightText(nonPressedSpannedText, new String[]{stringToHighlight}, nonPressedTextParams);
		if (pressedTextParams != null) {
			final SpannableString pressedSpannedText = new SpannableString(wholeString);
			StringUtil.INSTANCE.highlightText(pressedSpannedText, new String[]{stringToHighlight}, pressedTextParams);

			textView.setOnTouchListener((view, event) -> {
				SpannableString text = nonPressedSpannedText;
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
					text = pressedSpannedText;
				}
				textView.setText(text);

				// Returning false leaves the event unconsumed, so the click listener set by the
				// fill methods still fires. Any other action, such as up or cancel, restores the
				// plain text.
				return false;
			});
		}

		textView.setText(nonPressedSpannedText);
	}

	private HighlightTextParams getNonPressedHighlightParams(boolean isClickable)
	{
		return isClickable ? getClickableHighlightParams() : getDefaultHighlightParams();
	}

	private HighlightTextParams getPressedHighlightParams(boolean isClickable, Context context)
	{
		// Builds fresh params so the color change affects only the pressed version; null turns the
		// press effect off.
		return  isClickable ? getClickableHighlightParams().color(context.getResources().getColor(R.color.dark_accent)) : null;
	}

	private HighlightTextParams getDefaultHighlightParams()
	{
		// A Japanese device language gets a different constructor argument than other languages;
		// all highlighted text uses the sans-serif font.
		return new HighlightTextParams(DeviceUtil.isDeviceLanguageJapanese() ? 0 : 2).font("sans-serif");
	}

	private HighlightTextParams getClickableHighlightParams()
	{
		return getDefaultHighlightParams().shouldUnderline(true);
	}

	public void fillAuthorText(Content content, TextView authorTextView, Activity fragmentActivity)
	{
		// Magazines show and search by publisher with the imprint filter; other content uses the
		// author.
		boolean isMagazine = content.getType() == ContentType.Magazine;
		String author = isMagazine ? content.getPublisher() : content.getAuthor();
		if (!TextUtils.isEmpty(author)) {
			boolean isClickable = !(UserProvider.getInstance().isAnonymousUser() ||
					 				UserProvider.getInstance().isUserChild());
			formatAuthor(authorTextView, author, isClickable);
			if (isClickable) {
				authorTextView.setOnClickListener(view -> {
					URIFactory.QueryFilter filter = isMagazine ? URIFactory.QueryFilter.IMPRINT : URIFactory.QueryFilter.AUTHOR;
                    NavigationHelper.INSTANCE.goToWebSlideOutSearchPage(fragmentActivity, author, filter);
				});
			}
		}
		else {
		    // INVISIBLE hides the view but keeps its layout space.
		    authorTextView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Handles only volumes with a non-empty series name, making the view visible; other content
	 * leaves the view as it was. The shown text is the display series, but the search uses the
	 * plain series name.
	 */
	public void fillSeriesText(Content content, TextView seriesTextView, Activity fragmentActivity)
	{
		boolean isClickable = !(UserProvider.getInstance().isAnonymousUser() ||
		 		UserProvider.getInstance().isUserChild());
		if (content.getType() == ContentType.Volume) {
			if (!TextUtils.isEmpty(((Volume) content).getSeriesName())) {
		    	seriesTextView.setVisibility(View.VISIBLE);
		    	String seriesText = ((Volume) content).getDisplaySeries();
		    	formatSeries(seriesTextView, seriesText, isClickable);
		        if (isClickable){
		        	seriesTextView.setOnClickListener(view -> NavigationHelper.INSTANCE.goToWebSlideOutSearchPage(
		        			fragmentActivity, ((Volume) content).getSeriesName(), URIFactory.QueryFilter.SERIES));
		        }
		    }
		}
	}
	
	public void fillTitleText(Content content, TextView title)
	{
		String titleText = content.getTitle();
		// Magazines show their publication name instead of the title.
		if (content.getType()==ContentType.Magazine){
			Magazine magazine = (Magazine)content;
			titleText = magazine.getPublicationName();
		}
		title.setText(titleText);
	}
}
