/*
 * Receives calls made from the chapter's page script and routes each one to the viewer or one of
 * its controllers: chapter-setup completion, highlight saves and their errors, taps on highlights
 * or links, image taps, selection end and bookmarks. Every call goes through the shared viewer
 * field held by the base class. Calls that move pages or touch the content view are posted to the
 * UI thread with runOnUiThread. A highlight tap looks the highlight up in a background task, then
 * builds the tap options on completion.
 */
package com.mirivio.android.reading.epub3;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Pair;

import com.garridex.android_epubviewer.webkit.JavascriptInterface;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.dialog.context.ContextMenuHelper;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reading.AbstractEPubJavaScriptCallback;
import com.mirivio.android.reading.epub3.textselection.SelectionAnchor;
import com.mirivio.android.tw.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Java functions that JS will call.
 */
@SuppressWarnings("unused")
public class Epub3JavaScriptCallback extends AbstractEPubJavaScriptCallback<EPub3Viewer> {

    public static final String HIGHLIGHT_TYPE_SEARCH = "search";

    public Epub3JavaScriptCallback(EPub3Viewer viewer) {
        super(viewer);
    }

    @Override
    public EPub3WebViewController getWebviewController() {
        // Read through the viewer each time rather than cached, so the current controller is
        // always used.
        return viewer.getWebviewController();
    }

    /**
     * called from javascript to tell java that the setupChapter call has been completed
     */
    @JavascriptInterface
    public void finishedSetupChapter(final String anchorsJson, final String highlightsJson, final String writingMode) {
        // do not call onChapterSetupFinished if updateWritingMode returns true
        if (!getWebviewController().updateWritingMode(writingMode)) {
            // Anchors and highlight rectangles are indexed before onChapterSetupFinished, so the
            // finish step sees both indexes filled; when updateWritingMode returns true this whole
            // block is skipped.
            getWebviewController().indexAnchors(anchorsJson);
            viewer.getAnnotationsController().getHighlightIndexer().indexHighlightRects(highlightsJson);
            getWebviewController().onChapterSetupFinished();
        }
    }

    @JavascriptInterface
    public void saveHighlight(final String highlightJson, final String rects, final String type) {
        // Calling equals on the constant keeps a null type safe; null or any type other than
        // "search" goes to the text selection controller.
        if (HIGHLIGHT_TYPE_SEARCH.equals(type)) {
            Epub3SearchController.INSTANCE.onJSAddHighlightDone(viewer, highlightJson, rects);
        } else {
            viewer.getTextSelectionActionController().saveHighlight(highlightJson, rects);
        }
    }

    @JavascriptInterface
    public void saveHighlightError(final String type) {
        // Uses the same routing rule as saveHighlight, so a failed search highlight never reaches
        // the selection controller's error handling.
        if (HIGHLIGHT_TYPE_SEARCH.equals(type)) {
            Epub3SearchController.INSTANCE.onJSHighlightFailed(viewer);
        } else {
            viewer.getTextSelectionActionController().handleSaveHighlightError();
        }
    }

    @JavascriptInterface
    public void showImage(final String absoluteSrc) {
        viewer.loadImageViewer(absoluteSrc);
    }

    @JavascriptInterface
    public boolean canUseElementOffsets() {
        // Answers directly on the calling thread, unlike the page-moving calls below that hop to
        // the UI thread.
        return viewer.getWebviewController().getContentView().canUseElementOffsets();
    }

    @JavascriptInterface
    public void goToPageFromPoint(final int x, final int y) {
        viewer.runOnUiThread(() -> {
            int pageToGoTo = viewer.getWebviewController().getPageForPoint(x, y);
            // A negative page from getPageForPoint means no page matched the point, so nothing
            // moves.
            if (pageToGoTo >= 0) {
                viewer.getWebviewController().goToPage(pageToGoTo, true);
            }
        });
    }

    @JavascriptInterface
    public void selectionDone() {
        viewer.runOnUiThread(() -> {
            // The viewer, controller and content view are checked here because this runs later on
            // the UI thread, after the posting call has returned.
            if (viewer != null && viewer.getWebviewController() != null && viewer.getWebviewController().getContentView() != null) {
                viewer.getWebviewController().getContentView().selectionDone();
            }
        });
    }

    @JavascriptInterface
    public void onHighlightSelected(String highlightId, String urlString) {
        new StatelessAsyncTask() {
            private Highlight highlight = null;

            @Override
            protected void doTask() {
                // An empty or null id skips the provider lookup and leaves highlight null, so only
                // a link option can result.
                highlight = !TextUtils.isEmpty(highlightId) ? SaxLiveContentProvider.getInstance().getHighlight(highlightId) : null;
            }

            @Override
            protected void onPostExecute() {
                List<Pair<Integer, Runnable>> list = getReadingTapOptions(highlight, urlString);
                // Two options, a highlight and a link, open a chooser menu; exit from immersive
                // mode is suppressed while it is shown and restored in the dismiss callback. A
                // single option runs at once, and with none the tap does nothing.
                if (list.size() > 1) {
                    viewer.setSuppressExitImmersiveModeResponse(true);
                    ContextMenuHelper.showGenericContextMenu(viewer, null, list, (DialogInterface dialog) -> viewer.setSuppressExitImmersiveModeResponse(false));
                } else if (!list.isEmpty()) {
                    list.get(0).second.run();
                }
            }
        }.submit();
    }

    private List<Pair<Integer, Runnable>> getReadingTapOptions(Highlight highlight, String urlString) {
        // Options are added in a fixed order, highlight first and link second, which sets their
        // order in the chooser menu.
        List<Pair<Integer, Runnable>> readingTapOptions = new ArrayList<>();
        if (highlight != null) {
            readingTapOptions.add(new Pair<>(R.string.reading_tap_show_options, () -> openHighlight(highlight)));
        }
        if (!TextUtils.isEmpty(urlString)) {
            // Link navigation is handed to goToLinkDelayed with a 250 millisecond delay.
            readingTapOptions.add(new Pair<>(R.string.reading_tap_show_go_to_link, () -> viewer.goToLinkDelayed(urlString, 250L)));
        }
        return readingTapOptions;
    }

    @JavascriptInterface
    public void onSearchHighlightSelected() {
        // Opens book search for this content, scoped by the decoded full path of the current
        // chapter item.
        NavigationHelper.INSTANCE.launchBookSearchActivity(viewer, null, viewer.getContent().getId(), viewer.getCurrentChapterEPubItem().getDecodedFullPath());
    }

    /**
     * Calls epub3viewer's bookmark persistence.
     *
     * @param anchor    The tag id of the place where the bookmark was taken.
     */
    @JavascriptInterface
    public void saveBookmark(String anchor) {
        viewer.onSaveBookmark(anchor);
    }

    /**
     * Marks the highlight as selected in the page, then looks up its selection anchor by id and
     * hands both to the popup controller for editing.
     */
    private void openHighlight(Highlight highlight) {
        viewer.getWebviewController().selectHighlight(highlight.getId());
        SelectionAnchor anchor = viewer.getAnnotationsController().getHighlightAnchor(highlight.getId());
        viewer.getTextSelectionPopupController().editExistingHighlight(anchor, highlight);
    }
}
