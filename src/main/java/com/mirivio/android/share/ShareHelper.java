/*
 * Builds plain-text ACTION_SEND intents that share books, magazines, highlights, notes, text
 * selections, reviews and recommendations, then starts them for the user. Each public share method
 * builds its intent in an AsyncResultTask's createResult step, which hands the intent to
 * onPostExecute, and onPostExecute starts the activity. Most message bodies come from string
 * resources, and each includes a link from getUrlToShare. That link is the item's store URL,
 * shortened and escaped, or a fixed FacebookHelper link for side-loaded items, empty input or URLs
 * that fail to parse. TapestryPinHelper adds pin data to volume, highlight and selection intents
 * after their text is set.
 */
package com.mirivio.android.share;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentOrigin;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.Review;
import com.mirivio.android.content.Volume;
import com.mirivio.android.helpers.TapestryPinHelper;
import com.mirivio.android.helpers.WebStoreHelper;
import com.mirivio.android.providers.bitly.Bitly;
import com.mirivio.android.social.facebook.FacebookHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;

public class ShareHelper {

	/**
	 * Single shared instance that every share call goes through; the private constructor keeps
	 * callers to it, and the class holds no state.
	 */
	public static final ShareHelper INSTANCE = new ShareHelper();
	
	private ShareHelper() {
	}

	/**
	 * Creates a share intent for a recommendation.
	 * @param volTitle the title of the volume to recommend
	 * @param volAuthor the author of the volume to recommend
	 * @param volUrl the url to the volume to recommend
	 */
	public Intent createRecommendationShareIntent(String volTitle, String volAuthor, String volUrl) {
		// The URL is shortened first, then passed to getUrlToShare(String), which escapes spaces
		// or substitutes the fallback link when the result is empty or not a valid URI.
		volUrl = Bitly.getInstance().shortenUrl(volUrl);
		String text;
		// An empty or null author selects the magazine wording, which has no author slot; for
		// example, author "" gives a text with only the title and the link.
		if (!TextUtils.isEmpty(volAuthor)) {
			text = Application.getContext().getString(R.string.recommendation_sharing_action_text, volTitle, volAuthor, getUrlToShare(volUrl));
		} else {
			text = Application.getContext().getString(R.string.magazine_recommendation_sharing_action_text, volTitle, getUrlToShare(volUrl));
		}
		return createShareIntent(text, volTitle);
	}

	/**
	 * Only a Volume gets the book wording; any other Content is cast to Magazine, so another
	 * subtype would throw ClassCastException. Pin data is added after either text is built.
	 */
	private Intent createShareIntent(Content content) {
		Intent shareIntent;
		if (content instanceof Volume) {
			shareIntent = getVolumeShareIntent(content);
		} else {
			shareIntent = getMagazineShareIntent((Magazine) content);
		}

		TapestryPinHelper.INSTANCE.addPinToIntent(shareIntent, content, Application.getContext());

		return shareIntent;
	}

	private Intent getVolumeShareIntent(Content content) {
		String text = Application.getContext().getString(R.string.sharing_action_text, content.getTitle(), content.getAuthor(), Application.getContext().getString(R.string.app_name), getUrlToShare(content));
		return createShareIntent(text, content.getTitle());
	}

	private Intent getMagazineShareIntent(Magazine content) {
		String text = Application.getContext().getString(R.string.sharing_action_text_magazines, content.getTitle(), content.getPublicationName(), Application.getContext().getString(R.string.app_name), getUrlToShare(content));
		// Magazines use the publication name as the subject, not the issue title.
		return createShareIntent(text, content.getPublicationName());
	}

	private Intent createSelectionShareIntent(Content content, String selectionText, String chapterTitle) {
		String shareContent = getSelectionShareContent(content, selectionText);
		String shareSubject = getShareSubject(content);
		Intent shareIntent = createShareIntent(shareContent, shareSubject);

		// The pin gets the full selectionText and the chapter title, while the message body holds
		// the truncated text.
		TapestryPinHelper.INSTANCE.addPinAnnotationToIntent(Application.getContext(), content, selectionText, shareIntent, chapterTitle);

		return shareIntent;
	}
	
	private Intent createHighlightShareIntent(Content content, Highlight highlight) {
		String shareContent;
		// Annotations add the note text to the message; plain highlights reuse the selection
		// wording with the highlight text.
		if (highlight.isAnnotation()) {
			shareContent = getNoteShareContent(content, highlight); 
		} else {
			shareContent = getHighlightShareContent(content, highlight);
		}
		String shareSubject = getShareSubject(content);
		Intent shareIntent = createShareIntent(shareContent, shareSubject);

		TapestryPinHelper.INSTANCE.addPinAnnotationToIntent(Application.getContext(), content, highlight, shareIntent);

		return shareIntent;
	}
	
	private String getSelectionShareContent(Content content, String selection) {
		// The selection goes through StringUtil.truncate with a limit of 200 before it is
		// formatted into the message.
		String truncatedText = StringUtil.INSTANCE.truncate(selection, 200, true);
		return Application.getContext().getString(R.string.sharing_selection_text, truncatedText, content.getTitle(), content.getAuthor(), getUrlToShare(content));
	}
	
	private String getHighlightShareContent(Content content, Highlight highlight) {
		return getSelectionShareContent(content, highlight.getHighlightText());
	}
	
	private String getNoteShareContent(Content content, Highlight highlight) {
		String highlightText = highlight.getHighlightText();
		String truncatedText = StringUtil.INSTANCE.truncate(highlightText, 200, true);
		return Application.getContext().getString(R.string.sharing_note_text, truncatedText, content.getTitle(), content.getAuthor(), highlight.getNoteText(), getUrlToShare(content));
	}

	private String getShareSubject(Content content) {
		return Application.getContext().getString(R.string.sharing_selection_subject, content.getTitle());
	}
	
	/**
	 * Every share path ends here: a text/plain ACTION_SEND with the body in EXTRA_TEXT and the
	 * subject in EXTRA_SUBJECT, the extras that receiving apps read.
	 */
	private Intent createShareIntent(String text, String subject) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, text);
		share.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		return share;
	}
	
	/**
	 * Wraps the intent in a system chooser titled by the given string resource, so the user picks
	 * the target app on each share.
	 */
	private void share(Activity activity, Intent shareIntent, int titleId) {
		String sharingText = activity.getString(titleId);
		Intent shareWithWhoIntent = Intent.createChooser(shareIntent, sharingText);
		activity.startActivity(shareWithWhoIntent);
	}

	/**
	 * Share a Content item
	 * @param activity the calling activity
	 * @param content the content item to share
	 */
	public void shareVolume(final Activity activity, final Content content) {
		// Unlike the other share methods, this one starts the intent directly, without a chooser,
		// and it records analytics in onPostExecute after starting the activity.
		new AsyncResultTask<Intent>() {
			@Override
			protected Intent createResult() {
				return createShareIntent(content);
			}
			
			@Override
			protected void onPostExecute(Intent result) {
				activity.startActivity(result);
				Analytics.trackShareBook(false, content.getId(), content.getTitle());
			}
		}.submit();
	}

	/**
	 * Share a Highlight item
	 * @param activity the calling activity
	 * @param content the containing content object
	 * @param highlight the highlight item to share
	 */
	public void shareHighlight(final Activity activity, final Content content, final Highlight highlight) {
		new AsyncResultTask<Intent>() {
			@Override
			protected Intent createResult() {
				return createHighlightShareIntent(content, highlight);
			}
			
			@Override
			protected void onPostExecute(Intent result) {
				share(activity, result, R.string.share_highlight_to);
			}
		}.submit();
		// This tracking call runs as soon as submit returns, separately from onPostExecute, so it
		// does not wait for the intent to be built or shown.
		Analytics.trackShareAnnotation(false);
	}

	/**
	 * Share a text selection from an item
	 * @param activity calling activity
	 * @param content the containing content
	 * @param selectionText the text to share
	 * @param chapterTitle the title of the chapter the selection is from
	 */
	public void shareSelection(final Activity activity, final Content content, final String selectionText, final String chapterTitle) {
		new AsyncResultTask<Intent>() {
			@Override
			protected Intent createResult() {
				return createSelectionShareIntent(content, selectionText, chapterTitle);
			}
			
			@Override
			protected void onPostExecute(Intent result) {
				share(activity, result, R.string.share_selection_to);
			}
		}.submit();
		// As in shareHighlight, the analytics event does not depend on the task's result.
		Analytics.trackShareAnnotation(false);
	}

	/**
	 * Side-loaded content has no store page, so the empty string routes it to the fallback link.
	 * Other content has its store item URL shortened by Bitly before the string overload escapes
	 * it.
	 */
	private String getUrlToShare(Content content) {
		return content.getContentOrigin() == ContentOrigin.SIDE_LOADED ? getUrlToShare("") : getUrlToShare(Bitly.getInstance().shortenUrl(WebStoreHelper.INSTANCE.getOneStoreItemURL(content)));
	}

	/**
	 * Empty or null input yields the fixed FacebookHelper link instead of a store URL.
	 */
	private String getUrlToShare(String urlToShare) {
		if (TextUtils.isEmpty(urlToShare)) {
			urlToShare = FacebookHelper.getKoboLink();
		} else {
			try {
				final URI uri = new URI(urlToShare.replace(" ", "%20"));
				urlToShare = uri.toASCIIString();
			} catch (URISyntaxException e) {
				// A URL that still fails to parse is logged and replaced by the FacebookHelper
				// link, so the message still gets a link.
				Log.e("URI conversion failed for " + urlToShare, e.getMessage());
				urlToShare = FacebookHelper.getKoboLink();
			}
		}
		return urlToShare;
	}

	private Intent createReviewShareIntent(final Content content, final Review review) {
		String subject = Application.getContext().getString(R.string.share_review_subject);
		// The rating is formatted against a fixed maximum of 5, alongside the review's header, its
		// body and the store link.
		String text = Application.getContext().getString(R.string.share_review_text,
				content.getTitle(),
				content.getAuthor(),
				review.getRating(),
				5,
				review.getHeader(),
				review.getContent(),
				getUrlToShare(content));
		return createShareIntent(text, subject);
	}

	/**
	 * Share a review of a Content item
	 * @param activity the calling activity
	 * @param content the reviewed content item
	 * @param review the review to share
	 */
	public void shareReview(final Activity activity, final Content content, final Review review) {
		new AsyncResultTask<Intent>() {
			@Override
			protected Intent createResult() {
				return createReviewShareIntent(content, review);
			}

			@Override
			protected void onPostExecute(Intent result) {
				share(activity, result, R.string.share_review_to);
			}
		}.submit();
	}
}
