/*
 * A panel that shows a word's dictionary definition. When no definition is supplied, it either
 * looks one up in the background, reports that nothing was found, or offers to download the
 * missing dictionary and shows that download's progress. setDefinition is the entry point. It
 * picks a state by switching the visibility of the definition web view, the no-results text and
 * the download prompt, button and progress bar, and it resizes itself and possibly its parent.
 * When the dictionary is missing, the view registers itself as a progress listener with
 * DictionaryDownloadManager; a successful download then triggers the background lookup. The
 * lookup's result comes back through setDefinition with the heuristic flag off, so a second miss
 * shows the no-results state instead of starting another lookup.
 */
package com.mirivio.android.dictionary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.dictionary.util.DictionaryHelper;
import com.mirivio.android.dictionary.util.LookupUtil;
import com.mirivio.android.download.DownloadType;
import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.lookup.LookupActivity;
import com.mirivio.android.packagedownload.PackageDownloadManager;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.StyledTextWebView;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.ColourUtil;
import com.mirivio.android.util.FontSpec;

public class DictionaryView extends RelativeLayout implements PackageDownloadManager.ProgressListener {

    /*
     * Constants
     */
    public static final FontSpec DEF_RESULTS_FONT = new FontSpec("DejaVuSerif.ttf", "DejaVuSerif-Bold.ttf", "DejaVuSerif-Italic.ttf", "DejaVuSerif-BoldItalic.ttf");

    private StyledTextWebView definitionView;
    private TextView noResultsFound;
    private TextView downloadButton;
    private TextView downloadPrompt;
    private ProgressBar downloadProgress;
    private LinearLayout selectDictionaryButtonContainer;

    /**
     * Shared state read by the click handlers, the async lookup and the download callbacks; each
     * reads the current value at the moment it runs.
     */
    private String currentWord;
    private String currentDictionary;
    private String currentDefinition;

    public DictionaryView(final Context context) {
        super(context);
        init(context);
    }

    public DictionaryView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        // The layout must be inflated into this view before any findViewById call below, or those
        // lookups return null.
        inflate(context, R.layout.dictionary_view, this);

        // Night mode is read once, at construction, so the colours chosen below stay fixed for
        // this instance.
        boolean isNightModeOn = SettingsHelper.getInstance().isNightModeOn();
        definitionView = (StyledTextWebView) findViewById(R.id.definition_view);
        definitionView.setFontSize(getResources().getDimensionPixelSize(R.dimen.definition_text_size));
        definitionView.setFontSpec(DEF_RESULTS_FONT);
        definitionView.setDefinitionViewTransparentIfPossible();
        noResultsFound = (TextView) findViewById(R.id.dictionary_view_no_results_found);
        downloadPrompt = (TextView) findViewById(R.id.dictionary_view_download_prompt);
        downloadButton = (TextView) findViewById(R.id.dictionary_view_download_button);
        // Both casts require the view to live in an Activity context; currentDictionary is read
        // when the click happens, not when the listener is set.
        downloadButton.setOnClickListener((view) -> UIHelper.INSTANCE.show3GDownloadDialogIfNeeded((Activity)getContext(), () -> DictionaryDownloadManager.getInstance().downloadPackage(currentDictionary, (Activity) getContext()), null ,DownloadType.DICTIONARY));
        downloadProgress = (ProgressBar) findViewById(R.id.dictionary_view_download_progress);
        selectDictionaryButtonContainer = (LinearLayout) findViewById(R.id.dictionary_view_select_dictionary_container);
        View selectDictionaryButton = findViewById(R.id.dictionary_view_select_dictionary);
        // This cast needs a LookupActivity host, not just any Activity.
        selectDictionaryButton.setOnClickListener((view)-> {
            final LookupActivity activity = (LookupActivity) getContext();
            DictionaryHelper.INSTANCE.showDictionaryChoiceDialog(activity, () -> {
                    // The listener is removed before the activity is told of the change, so it is
                    // unregistered under the dictionary id held at that moment.
                    DictionaryDownloadManager.getInstance().removeProgressListener(currentDictionary, DictionaryView.this);
                    activity.onDictionaryChanged();
            });
        });
        if (!isNightModeOn) {
            setBackgroundColor(getResources().getColor(R.color.dictionary_popup_bg_color_day));
            selectDictionaryButton.setBackgroundColor(getResources().getColor(R.color.dictionary_popup_bg_color_day));
            // The web view takes its colour as a string, unlike the TextViews, which take a
            // resolved colour int.
            definitionView.setTextColor(ColourUtil.INSTANCE.getColorAsString(R.color.dictionary_popup_text_color_day));
            noResultsFound.setBackgroundColor(getResources().getColor(R.color.dictionary_popup_bg_color_day));
            noResultsFound.setTextColor(getResources().getColor(R.color.dictionary_popup_text_color_day));
            downloadPrompt.setBackgroundColor(getResources().getColor(R.color.dictionary_popup_bg_color_day));
            downloadPrompt.setTextColor(getResources().getColor(R.color.dictionary_popup_text_color_day));
        } else {
            setBackgroundColor(Color.BLACK);
            selectDictionaryButton.setBackgroundColor(Color.BLACK);
            definitionView.setTextColor(ColourUtil.INSTANCE.getColorAsString(R.color.dictionary_popup_text_color_night));
            noResultsFound.setBackgroundColor(Color.BLACK);
            noResultsFound.setTextColor(getResources().getColor(R.color.dictionary_popup_text_color_night));
            downloadPrompt.setBackgroundColor(Color.BLACK);
            downloadPrompt.setTextColor(getResources().getColor(R.color.dictionary_popup_text_color_night));
        }
    }

    /**
     * Sets this view's height, and, only when the resource flag is on and the view has a parent,
     * also the parent's height and weight; the parent's layout params must be
     * LinearLayout.LayoutParams or the cast fails. The params are changed in place.
     */
    private void updateViewHeight(int newHeight, int parentContainerViewHeight, float parentContainerWeight) {
        getLayoutParams().height = newHeight;
        boolean adjustParentWeight = getResources().getBoolean(R.bool.dictionary_view_adjust_container_weight);
        if (adjustParentWeight && getParent() != null) {
            final LinearLayout.LayoutParams parentContainerViewLayoutParams = (LinearLayout.LayoutParams) ((View) getParent()).getLayoutParams();
            parentContainerViewLayoutParams.height = parentContainerViewHeight;
            parentContainerViewLayoutParams.weight = parentContainerWeight;
        }
    }

    /**
     * Outcomes: a non-empty definition is shown at MATCH_PARENT height, with the parent at height
     * 0 plus the resource weight (weighted LinearLayout sizing). An empty definition with no
     * installed dictionary shows the download UI. An empty definition with an installed dictionary
     * starts a lookup when firstTryHeuristicLogic is true, and otherwise shows the no-results text
     * at a fixed height with the parent wrapping its content at weight 0.
     */
    public void setDefinition(String dictionaryId, String word, String definition, boolean firstTryHeuristicLogic) {
        currentDictionary = dictionaryId;
        currentDefinition = definition;
        currentWord = word;
        if(!TextUtils.isEmpty(definition)) {
            selectDictionaryButtonContainer.setGravity(Gravity.BOTTOM);
            definitionView.setVisibility(View.VISIBLE);
            noResultsFound.setVisibility(View.GONE);
            downloadPrompt.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.GONE);

            updateViewHeight(ViewGroup.LayoutParams.MATCH_PARENT, 0, UIFactory.getFloat(R.dimen.dictionary_view_weight));

            definitionView.loadText(definition);
        } else {

            final boolean hasDictionary;
            // Locking the manager singleton keeps any other block that locks the same instance
            // from running between the dictionary check and the listener registration.
            synchronized(DictionaryDownloadManager.getInstance()) {
                hasDictionary = DictionaryHelper.INSTANCE.checkDictionary(currentDictionary);
                if(!hasDictionary)
                    setupDownloadListener();
            }
            if(hasDictionary) {
                if (firstTryHeuristicLogic) {
                    lookUpAndShow();
                } else {
                    selectDictionaryButtonContainer.setGravity(Gravity.CENTER_VERTICAL);
                    updateViewHeight(getResources().getDimensionPixelSize(R.dimen.dictionary_view_height_no_definition), LayoutParams.WRAP_CONTENT, 0);

                    definitionView.setVisibility(View.GONE);
                    noResultsFound.setVisibility(View.VISIBLE);
                    noResultsFound.setText(DictionaryInfo.fillInName(getContext(), currentDictionary, R.string.dictionary_no_results_found));
                    downloadPrompt.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.GONE);
                    downloadProgress.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Unlike setDefinition, this never shows the no-results state directly; with the dictionary
     * present it always runs the lookup, which then decides the state.
     */
    private void reloadDefinition() {
        // sets current definition to null, currentWord is the last looked up word
        currentDefinition = null;
        final boolean hasDictionary;
        synchronized(DictionaryDownloadManager.getInstance()) {
            hasDictionary = DictionaryHelper.INSTANCE.checkDictionary(currentDictionary);
            if(!hasDictionary)
                setupDownloadListener();
        }
        if(hasDictionary)
            lookUpAndShow();
    }

    /**
     * Registers this view with the download manager for currentDictionary, then lays out the
     * download state: prompt visible, definition and no-results text hidden.
     */
    public void setupDownloadListener() {
            DictionaryDownloadManager.getInstance().addProgressListener(currentDictionary, this);
            selectDictionaryButtonContainer.setGravity(Gravity.BOTTOM);
            updateViewHeight(getResources().getDimensionPixelSize(R.dimen.dictionary_view_height_download), LayoutParams.WRAP_CONTENT, 0);

            definitionView.setVisibility(View.GONE);
            noResultsFound.setVisibility(View.GONE);
            downloadPrompt.setVisibility(View.VISIBLE);
            // While a download is already running the prompt text is left alone here;
            // setupProgress replaces it with the downloading text.
            if (!DictionaryDownloadManager.getInstance().isDownloading(currentDictionary)) {
                downloadPrompt.setText(DictionaryInfo.fillInName(getContext(), currentDictionary, R.string.dictionary_download_rx_prompt));
            }
            downloadButton.setText(R.string.package_download_now);
            // The button and the progress bar are opposites: the button shows when idle, the bar
            // while downloading.
            downloadButton.setVisibility(DictionaryDownloadManager.getInstance().isDownloading(currentDictionary) ? View.GONE : View.VISIBLE);
            downloadProgress.setVisibility(!DictionaryDownloadManager.getInstance().isDownloading(currentDictionary) ? View.GONE : View.VISIBLE);
    }

    /**
     * doTask does the lookup and onPostExecute applies the result. findWithTrie turns currentWord
     * into newWord, and the definition is fetched for newWord, not for the typed word.
     */
    private void lookUpAndShow() {
        new StatelessAsyncTask() {

            // These fields carry the results from doTask over to onPostExecute.
            private String newWord;

            private String definition;

            @Override
            protected void doTask() {
                newWord = LookupUtil.INSTANCE.findWithTrie(currentDictionary, currentWord );
                definition = LookupUtil.INSTANCE.definition(currentDictionary, newWord);
            }

            @Override
            protected void onPostExecute() {
                // Only a non-empty definition is wrapped as an HTML body; both the typed word and
                // the found word are passed so either can be used in the output.
                if(!TextUtils.isEmpty(definition)) {
                    definition = LookupUtil.INSTANCE.getHtmlBodyForDefinition(getContext(), currentWord, newWord, definition, currentDictionary);
                }
                // Passing false makes an empty result end in the no-results state instead of
                // another lookup.
                setDefinition(currentDictionary, currentWord, definition, false);
            }

        }.submit();

    }

    @Override
    public void onTaskDone(final String name, final boolean isError) {
        if(!isError) {
            // The removal is posted, so it runs later on the UI thread instead of inside this
            // callback; the lookup starts right away.
            post(() -> DictionaryDownloadManager.getInstance().removeProgressListener(name, DictionaryView.this));
            lookUpAndShow();
        } else {
            // On error the listener stays registered, so progress from a retry started by the
            // now-visible retry button still reaches this view.
            downloadPrompt.setText(DictionaryInfo.fillInName(getContext(), currentDictionary, R.string.dictionary_download_error_title));
            downloadButton.setText(R.string.package_download_retry);
            downloadButton.setVisibility(View.VISIBLE);
            downloadProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void setupProgress(final String name, final int totalLength, final int progress) {
        downloadPrompt.setText(DictionaryInfo.fillInName(getContext(), currentDictionary, R.string.dictionary_download_rx_downloading));
        downloadButton.setVisibility(View.GONE);
        downloadProgress.setVisibility(View.VISIBLE);
        downloadProgress.setMax(totalLength);
        downloadProgress.setProgress(progress);
        downloadProgress.setIndeterminate(totalLength == 0);
    }

    @Override
    public void updateProgress(final String name, final int totalLength, final int progress) {
        downloadProgress.setProgress(progress);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DictionaryDownloadManager.getInstance().removeProgressListener(currentDictionary, DictionaryView.this);
    }

    /**
     * Switches to the dictionary now chosen in settings and looks up the same last word in it.
     */
    public void onDictionaryChanged() {
        currentDictionary = SettingsHelper.getInstance().getCurrentDictionary();
        reloadDefinition();
    }

    /**
     * This is null right after reloadDefinition. Once a lookup succeeds it holds the HTML body
     * passed in through setDefinition.
     */
    public String getCurrentDefinition() {
        return currentDefinition;
    }

    public String getCurrentDictionary() {
        return currentDictionary;
    }
}
