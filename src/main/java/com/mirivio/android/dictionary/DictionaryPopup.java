/*
 * Shows a dictionary popup beside a single selected word in the EPUB reader. If the current
 * dictionary is not available, it shows a download prompt with progress instead.
 * displayIfDefinitionExists is the entry point. It rejects passages, records the word, anchor and
 * dictionary, and then either registers for download progress and shows the prompt, or starts
 * lookUpAndShow as an asynchronous lookup. show sizes the popup for its state and decides from the
 * selection position and parent height whether to place it at the top or bottom; setGravity then
 * applies gravity, child order and background. Setting the popup to GONE clears the word and
 * definition and unregisters the download listener, so any lookup result still pending is dropped.
 */
package com.mirivio.android.dictionary;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.dictionary.util.DictionaryHelper;
import com.mirivio.android.dictionary.util.LookupUtil;
import com.mirivio.android.download.DownloadType;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.lookup.AbsLookupActivity;
import com.mirivio.android.packagedownload.PackageDownloadManager;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.epub3.textselection.SelectionAnchor;
import com.mirivio.android.reading.epub3.textselection.TextSelectionPopupController;
import com.mirivio.android.reading.epub3.textselection.ui.TextSelectionPopup;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.AppearingAnimationHandler;
import com.mirivio.android.ui.AutofitTextView;
import com.mirivio.android.ui.StyledTextWebView;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.ColourUtil;
import com.mirivio.android.util.StringUtil;
import com.mirivio.android.util.UserTracking;

import java.util.regex.Pattern;

public class DictionaryPopup extends LinearLayout implements PackageDownloadManager.ProgressListener, AppearingAnimationHandler {
	/**
	 * Matches any text that contains at least one whitespace character, newlines included because
	 * of (?s). Applied to trimmed text, "ice cream" counts as several words and "ice" as one.
	 */
	private static final Pattern MULTIPLE_WORDS_PATTERN = Pattern.compile("(?s).*\\s.*"); // DOTALL and any whitespace

	private EPub3Viewer viewer;
	private boolean isAnchorMode;
	private boolean useFullBg;
	private boolean swapDefinitionViewAndButtons;

	private ViewGroup main;
	private StyledTextWebView definitionView;
	private View buttonContainer;
	private ImageView wikiButton;
	private TextView fullViewButton;
	private View dictionarySetting;
	private ImageView topDivider;
	private ImageView bottomDivider;
	private AutofitTextView messageText;
	private TextView downloadButton;
	private ProgressBar downloadProgress;
	private String currentWord;
	private String currentDefinition;
	private String currentDictionary;
	private SelectionAnchor currentAnchor;

	public DictionaryPopup(final Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context is cast directly, so this view can only be inflated inside an EPub3Viewer;
		// any other context throws ClassCastException here.
		viewer = (EPub3Viewer) context;

		setClickable(true);

		// view setup
		inflate(context, R.layout.dictionary_popup, this);
		// These three resource flags fix the layout behaviour once per instance: how space below
		// the selection is counted in show, whether a single full background is used, and whether
		// children are reordered per side in setGravity.
		isAnchorMode = getResources().getBoolean(R.bool.text_selection_popup_anchor_with_content);
		useFullBg = getResources().getBoolean(R.bool.dictionary_popup_use_full_bg);
		swapDefinitionViewAndButtons = getResources().getBoolean(R.bool.dictionary_popup_swap_definition_and_buttons);

		main = (ViewGroup) findViewById(R.id.dictionary_popup_main);
		definitionView = (StyledTextWebView) findViewById(R.id.definition_view);
		definitionView.setFontSize(getResources().getDimensionPixelSize(R.dimen.definition_text_size));
		definitionView.setFontSpec(DictionaryView.DEF_RESULTS_FONT);
		definitionView.setDefinitionViewTransparentIfPossible();
		// Fading in waits until the definition HTML has rendered. The empty check stops the
		// about:blank load in handleAppearingAnimationEnd from re-showing the popup, because by
		// then setVisibility(GONE) has already cleared currentDefinition.
		definitionView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (!TextUtils.isEmpty(currentDefinition)) {
					startAnimation(true);
				}
			}
		});
		buttonContainer = findViewById(R.id.dictionary_popup_button_container);
		wikiButton = (ImageView) findViewById(R.id.dictionary_popup_wiki_button);
		if (Application.IS_EBOOK_ASIA_APP) {
			wikiButton.setVisibility(View.GONE);
		} else {
			// currentWord is read when the button is clicked, so the page opened is for whichever
			// word the popup holds at that moment.
			wikiButton.setOnClickListener(v -> {
                                NavigationHelper.INSTANCE.launchWikipediaActivity(viewer, currentWord, viewer.getContent().getId(), viewer.getCurrentChapterEPubItem().getDecodedFullPath());
                                viewer.getTextSelectionPopupController().removeSelectionOverlays();
			});
		}
		fullViewButton = (TextView) findViewById(R.id.dictionary_popup_full_view_button);
		dictionarySetting = findViewById(R.id.dictionary_popup_select_dictionary);
		dictionarySetting.setOnClickListener(v -> {
                    // After a new dictionary is chosen, onDictionaryChanged repeats the lookup for
                    // the same word and anchor if the popup is showing.
                    DictionaryHelper.INSTANCE.showDictionaryChoiceDialog(viewer, () -> onDictionaryChanged());
		});
		topDivider = (ImageView) findViewById(R.id.dictionary_popup_top_divider);
		bottomDivider = (ImageView) findViewById(R.id.dictionary_popup_bottom_divider);
		messageText = (AutofitTextView) findViewById(R.id.dictionary_popup_message);
		downloadButton = (TextView) findViewById(R.id.dictionary_popup_download_button);
		downloadButton.setOnClickListener(v -> {
			// show the 3G download dialog if needed, then download the current dictionary
                        UIHelper.INSTANCE.show3GDownloadDialogIfNeeded(viewer, () -> DictionaryDownloadManager.getInstance().downloadPackage(currentDictionary, viewer), null, DownloadType.DICTIONARY);
		});
		downloadProgress = (ProgressBar) findViewById(R.id.dictionary_popup_download_progress);

		// invoke full view activity
		fullViewButton.setOnClickListener(v -> {
                    NavigationHelper.INSTANCE.launchLookupActivity(viewer, currentDictionary, currentWord, currentDefinition, viewer.getContent().getId(), viewer.getCurrentChapterEPubItem().getDecodedFullPath());
                    viewer.getTextSelectionPopupController().removeSelectionOverlays();
                });

		updateAppearance();
	}

	/**
	 * A rejected passage clears currentWord and unregisters the listener, but the popup's
	 * visibility is left as it is. Any lookup still running is discarded in onPostExecute because
	 * its saved word no longer matches.
	 */
	public void displayIfDefinitionExists(String word, SelectionAnchor anchor) {
		// make sure this isn't a passage instead of a single word
		if (isMoreThanOneWord(word)) {
			currentWord = null;
			DictionaryDownloadManager.getInstance().removeProgressListener(currentDictionary, this);
			return;
		}

		// From here on, the trimmed form is what gets looked up, tracked and passed to the
		// buttons.
		currentWord = StringUtil.INSTANCE.trimWhiteSpaceAndPunctuation(word);
		currentAnchor = anchor;
		// Clearing the old definition keeps onPageFinished from fading in stale content, and
		// getCurrentDefinition returns null until a new lookup succeeds.
		currentDefinition = null;
		currentDictionary = SettingsHelper.getInstance().getCurrentDictionary();

		// Without the dictionary, show the download prompt. Otherwise, look up the word.
		DictionaryDownloadManager downloadManager = DictionaryDownloadManager.getInstance();
		// Holding the manager's monitor makes the availability check and the listener registration
		// one step relative to other code that synchronizes on the same manager instance.
		synchronized (downloadManager) {
			if (!DictionaryHelper.INSTANCE.checkDictionary(currentDictionary)) {
				downloadManager.addProgressListener(currentDictionary, this);

				TextSelectionPopupController controller = viewer.getTextSelectionPopupController();
				TextSelectionPopup selectionPopup = controller.getTextSelectionPopup();

                                // With no selection popup there is nothing to anchor to, so
                                // nothing is shown, but the progress listener stays registered.
                                if (selectionPopup != null) {
                                    show(currentAnchor, selectionPopup, false, false);
                                }
			} else {
                            lookUpAndShow();
                        }
		}
	}

	public void lookUpAndShow() {
		new StatelessAsyncTask() {
			private String myCurrentWord;
			private String myCurrentDictionary;
			private String newWord;
			private String definition;

			@Override
			protected void onPreExecute() {
				// The word and dictionary are copied here so that doTask works on fixed values
				// even if later selections change the fields.
				myCurrentWord = currentWord;
				myCurrentDictionary = currentDictionary;
			}

			@Override
			protected void doTask() {
				// The trie lookup can return a different headword from the selected text. That
				// headword keys the definition, and both forms are passed to the HTML builder.
				newWord = LookupUtil.INSTANCE.findWithTrie(myCurrentDictionary, myCurrentWord);
				definition = LookupUtil.INSTANCE.definition(myCurrentDictionary, newWord);
			}

			@Override
			protected void onPostExecute() {
				TextSelectionPopupController controller = viewer.getTextSelectionPopupController();
				TextSelectionPopup selectionPopup = controller.getTextSelectionPopup();
				// If the selection popup has gone, the selection was dismissed and the result is
				// dropped.
				if (selectionPopup == null) {
					return;
				}

				boolean success = !TextUtils.isEmpty(definition);
				// Rejects stale results. For example, if "cat" is selected and then "dog" before
				// this lookup finishes, "cat" no longer equals "dog" and nothing is shown. It also
				// fails when hide set currentWord to null.
				if (myCurrentWord != null && myCurrentWord.equals(currentWord)) {
					if (success) {
						currentDefinition = LookupUtil.INSTANCE.getHtmlBodyForDefinition(getContext(), myCurrentWord, newWord, definition, myCurrentDictionary);
						// With a definition, show does not fade in; the WebViewClient fades in
						// once this HTML finishes loading.
						definitionView.loadText(currentDefinition);
					}

					// An empty definition still reaches show, with hasDefinition false, which
					// produces the "no results" message.
					show(currentAnchor, selectionPopup, true, success);
				}
			}
		}.submit();
	}

	/**
	 * Returns true when the text should not be looked up. For Japanese, the raw text is rejected
	 * if it contains whitespace; otherwise the trimmed text is rejected if it is longer than 15
	 * characters, so a 4-character word passes. For other languages, the text is rejected if it is
	 * empty after trimming or still contains whitespace.
	 */
	private boolean isMoreThanOneWord(String text) {
		boolean moreThanOneWord = true;
		if (viewer.isJapanese()) {
			if (text.matches(".*\\s.*")) {
				return moreThanOneWord;
			}
			String candidateWord = StringUtil.INSTANCE.trimWhiteSpaceAndPunctuation(text);
			moreThanOneWord = candidateWord.length() > 15;
		} else {
			text = StringUtil.INSTANCE.trimWhiteSpaceAndPunctuation(text);
			moreThanOneWord = TextUtils.isEmpty(text) || MULTIPLE_WORDS_PATTERN.matcher(text).matches();
		}
		return moreThanOneWord;
	}

	/**
	 * Clearing currentWord first makes any lookup in flight discard its result. Fading out only
	 * happens if the view is not already GONE.
	 */
	public void hide() {
            currentWord = null;
            DictionaryDownloadManager.getInstance().removeProgressListener(currentDictionary, this);
            if (getVisibility() != View.GONE) {
                startAnimation(false);
            }
	}

	/**
	 * There are three states: loaded with a definition, loaded without one, and not loaded
	 * (download prompt). Each state picks its own height dimension, and that height then feeds the
	 * placement check below.
	 */
	private void show(SelectionAnchor selectionAnchor, TextSelectionPopup selectionPopup, boolean isLoaded, boolean hasDefinition) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

		Resources resources = getContext().getResources();
		if (isLoaded) {
			if (hasDefinition) {
				definitionView.setVisibility(View.VISIBLE);
				messageText.setVisibility(View.GONE);
				downloadButton.setVisibility(View.GONE);
				downloadProgress.setVisibility(View.GONE);
				params.height = resources.getDimensionPixelSize(R.dimen.dictionary_popup_view_height);
			} else {
				definitionView.setVisibility(View.GONE);
				messageText.setVisibility(View.VISIBLE);
				messageText.setText(DictionaryInfo.fillInName(viewer, currentDictionary, R.string.dictionary_no_results_found));
				downloadButton.setVisibility(View.GONE);
				downloadProgress.setVisibility(View.GONE);
				params.height = resources.getDimensionPixelSize(R.dimen.dictionary_popup_view_height_no_definition);
			}
		} else {
                    definitionView.setVisibility(View.GONE);
                    messageText.setVisibility(View.VISIBLE);
                    // While a download runs, the message is left alone, so the progress text set
                    // in setupProgress is not overwritten.
                    if (!DictionaryDownloadManager.getInstance().isDownloading(currentDictionary)) {
                        messageText.setText(DictionaryInfo.fillInName(viewer, currentDictionary, R.string.dictionary_download_rx_prompt));
                    }
                    downloadButton.setText(R.string.package_download_now);
                    downloadButton.setVisibility(DictionaryDownloadManager.getInstance().isDownloading(currentDictionary) ? View.GONE : View.VISIBLE);
                    downloadProgress.setVisibility(DictionaryDownloadManager.getInstance().isDownloading(currentDictionary) ? View.VISIBLE : View.GONE);
                    params.height = resources.getDimensionPixelSize(R.dimen.dictionary_popup_view_height_download);
		}

		// The popup moves to the top if its needed space does not fit below the selection. For
		// example, a selection at y 900 with height 40 ends at 940. A 300 px popup plus a 20 px
		// margin plus 100 px of selection popup and handle gap needs 420 px. Since 940 + 420 =
		// 1360 is more than a parent height of 1200, the popup moves up.
		int selectionBottom = selectionAnchor.getY() + selectionAnchor.getHeight();
		int parentHeight = ((View) getParent()).getMeasuredHeight();
		int spaceNeeded = params.height;
		// In anchor mode, the selection popup's height and handle gap are counted only when the
		// anchor does not prefer its first position. Otherwise, the plain selection popup height
		// is counted.
		if (isAnchorMode) {
                    spaceNeeded += resources.getDimensionPixelSize(R.dimen.dictionary_popup_view_vertical_margin);
                    if (!selectionAnchor.preferFirst()) {
                        spaceNeeded += selectionPopup.getHeightAndHandleGap();
                    }
		} else {
                    spaceNeeded += selectionPopup.getHeight();
		}
		boolean needToMoveUp = selectionBottom + spaceNeeded > parentHeight;

		setGravity(params, needToMoveUp, selectionPopup);
		// Only the no-definition and download states fade in here; definitions fade in from
		// onPageFinished.
		if (!hasDefinition) {
                    startAnimation(true);
		}

		// Analytics records only successful lookups, whereas the user-tracking call below runs on
		// every show, including the download prompt.
		if (hasDefinition) {
                    Analytics.trackDictionaryLookup(viewer.getContent().getId(), DictionaryInfo.getById(currentDictionary).getDisplayName(viewer), currentWord);
		}
		UserTracking.INSTANCE.trackLookupAction(currentWord, viewer.getContent().getId(), AbsLookupActivity.LookupType.DICTIONARY, viewer.getCurrentChapterEPubItem().getDecodedFullPath());
	}

	private void setGravity(FrameLayout.LayoutParams params, boolean moveUpToAvoidSelection, TextSelectionPopup selectionPopup) {
		// TOP places the popup at the top of the parent, away from a selection near the bottom;
		// otherwise it sits at the bottom.
		if (moveUpToAvoidSelection) {
                    params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		} else {
                    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		}

		// Each view is removed before it is re-added, since addView on a child that still has a
		// parent throws IllegalStateException. At the top, the order becomes definition, top
		// divider, bottom divider, buttons. At the bottom, inserting at index 0 in reverse gives
		// buttons, top divider, bottom divider, definition.
		if (swapDefinitionViewAndButtons) {
                    // reorder definition, dividers and buttons for the chosen side
                    main.removeView(definitionView);
                    main.removeView(topDivider);
                    main.removeView(bottomDivider);
                    main.removeView(buttonContainer);
                    if (moveUpToAvoidSelection) {
                        main.addView(definitionView, 0);
                        main.addView(topDivider);
                        main.addView(bottomDivider);
                        main.addView(buttonContainer);
                    } else {
                        main.addView(bottomDivider, 0);
                        main.addView(topDivider, 0);
                        main.addView(buttonContainer, 0);
                        main.addView(definitionView);
                    }
		}
		if (!useFullBg) {
                    // keep clear of the selection popup
                    params.bottomMargin = selectionPopup.getHeight();

                    boolean isNightModeOn = SettingsHelper.getInstance().isNightModeOn();

                    // Side-specific backgrounds are used only without the full background; the
                    // full background is set in updateAppearance.
                    if (isNightModeOn) {
                        setBackgroundResource(moveUpToAvoidSelection ? R.drawable.dictionary_popup_bg_top_night : R.drawable.dictionary_popup_bg_bottom_night);
                    } else {
                        setBackgroundResource(moveUpToAvoidSelection ? R.drawable.dictionary_popup_bg_top_day : R.drawable.dictionary_popup_bg_bottom_day);
                    }
		}
	}

	/*
	 * animation
	 */
	private void startAnimation(boolean fadeIn) {
		// Nothing happens if the view is already at the target visibility, so repeated calls do
		// not restart the fade. Visibility goes through the overridden setVisibility, so a
		// fade-out clears the word, definition and listener immediately.
		int endVisibility = fadeIn ? View.VISIBLE : View.GONE;
		if (endVisibility != getVisibility()) {
                    setVisibility(endVisibility);
                    Animation animation = UIHelper.INSTANCE.createFadeAnimation(this, fadeIn, 250);
                    startAnimation(animation);
		}
	}

	@Override
	public void handleAppearingAnimationStart(boolean fadeIn) {
		// Keeps the view visible while a fade-in is running.
		if (fadeIn) {
                    setVisibility(VISIBLE);
                }
	}

	@Override
	public void handleAppearingAnimationEnd(boolean fadeIn) {
            // After a fade-out, the view is set to GONE again and the WebView is blanked, so the
            // old definition is not briefly visible the next time the popup appears.
            if (!fadeIn) {
                setVisibility(GONE);
                definitionView.loadUrl("about:blank");
         }
	}

	/**
	 * Day or night colours are applied to every child. The background is set here only in
	 * full-background mode; otherwise setGravity chooses it per side.
	 */
	public void updateAppearance() {
		boolean isNightModeOn = SettingsHelper.getInstance().isNightModeOn();

		if (!isNightModeOn) {
                    if (useFullBg) {
                        setBackgroundResource(R.drawable.dictionary_popup_bg_day);
                    }
                    definitionView.setTextColor(ColourUtil.INSTANCE.getColorAsString(R.color.dictionary_popup_text_color_day));
                    wikiButton.setImageResource(R.drawable.wiki_button);
                    fullViewButton.setTextColor(getContext().getResources().getColor(R.color.dictionary_popup_text_color_day));
                    topDivider.setImageResource(R.color.dictionary_popup_top_divider_color_day);
                    bottomDivider.setImageResource(R.color.dictionary_popup_bottom_divider_color_day);
                    messageText.setTextColor(getContext().getResources().getColor(R.color.dictionary_popup_text_color_day));
		} else {
                    if (useFullBg) {
                        setBackgroundResource(R.drawable.dictionary_popup_bg_night);
                    }
                    definitionView.setTextColor(ColourUtil.INSTANCE.getColorAsString(R.color.dictionary_popup_text_color_night));
                    wikiButton.setImageResource(R.drawable.wiki_button_night);
                    fullViewButton.setTextColor(getContext().getResources().getColor(R.color.dictionary_popup_text_color_night));
                    topDivider.setImageResource(R.color.dictionary_popup_top_divider_color_night);
                    bottomDivider.setImageResource(R.color.dictionary_popup_bottom_divider_color_night);
                    messageText.setTextColor(getContext().getResources().getColor(R.color.dictionary_popup_text_color_night));
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
            // A configuration change hides the popup through the overridden setVisibility, which
            // also clears its word, definition and listener.
            super.onConfigurationChanged(newConfig);
            // hide popup
            setVisibility(GONE);
        }

	/**
	 * Convenience method to allow setting visibility with clearDefinitionIfGone.
	 */
	@Override
	public void setVisibility(int visibility) {
            setVisibility(visibility, true /* clearDefinitionIfGone */);
        }

	/**
	 * Passing false hides the view but keeps the word, definition and download listener, for
	 * callers that will show it again.
	 */
	public void setVisibility(int visibility, boolean clearDefinitionIfGone) {
            super.setVisibility(visibility);
            if (visibility == GONE && clearDefinitionIfGone) {
                currentWord = null;
                currentDefinition = null;
                DictionaryDownloadManager.getInstance().removeProgressListener(currentDictionary, this);
            }
        }

	public String getCurrentDefinition() {
		return currentDefinition;
	}

	public String getCurrentDictionary() {
		return currentDictionary;
	}

	public String getCurrentWord() {
		return currentWord;
	}

	@Override
	public void onTaskDone(final String dictionaryId, boolean isError) {
		// On success, removing the listener is posted to the view's message queue instead of being
		// done inside this callback, and the lookup then runs for the current word. On error, the
		// prompt turns into a retry button.
		if (!isError) {
			post(() -> DictionaryDownloadManager.getInstance().removeProgressListener(dictionaryId, DictionaryPopup.this));
			lookUpAndShow();
		} else {
			messageText.setText(DictionaryInfo.fillInName(viewer, currentDictionary, R.string.dictionary_download_error_title));
			downloadButton.setText(R.string.package_download_retry);
			downloadButton.setVisibility(View.VISIBLE);
			downloadProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public void setupProgress(String id, int max, int current) {
		messageText.setText(DictionaryInfo.fillInName(viewer, currentDictionary, R.string.dictionary_download_rx_downloading));
		downloadButton.setVisibility(View.GONE);
		downloadProgress.setVisibility(View.VISIBLE);
		downloadProgress.setMax(max);
		downloadProgress.setProgress(current);
		downloadProgress.setIndeterminate(max == 0);
	}

	@Override
	public void updateProgress(String id, int max, int current) {
            downloadProgress.setProgress(current);
        }

	/**
	 * This only acts while the popup is visible. It unregisters from the old dictionary first
	 * because displayIfDefinitionExists reads the new dictionary from settings and registers for
	 * that one instead.
	 */
	final void onDictionaryChanged() {
            if (getVisibility() == VISIBLE) {
                DictionaryDownloadManager.getInstance().removeProgressListener(currentDictionary, this);
                displayIfDefinitionExists(currentWord, currentAnchor);
            }
	}
}
