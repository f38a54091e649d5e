/*
 * Adds reading-book behaviour to the shared content overlay delegate: it fills the page toast's
 * chapter and page labels and keeps the scrubber and settings views in step. Whichever of the two
 * opens while the other is already active triggers linkScrubberToSettings, so the order in which
 * they appear does not matter. Settings actions are disabled while a chapter is loading, and
 * settings can show or hide the scrubber through this delegate.
 */
package com.mirivio.android.reading.common;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.reading.AbstractEPubViewer;
import com.mirivio.android.settings.SettingView;
import com.mirivio.android.tw.R;

public abstract class AbstractEPubViewerOverlayDelegate extends AbstractContentViewerOverlayDelegate implements EPubScrubberDelegate {

    protected AbstractEPubViewer epubViewer;

    public AbstractEPubViewerOverlayDelegate(AbstractEPubViewer epubViewer) {
        super(epubViewer);
        this.epubViewer = epubViewer;
    }

    /**
     * Does nothing unless both labels exist in the layout. Empty text is replaced with a single
     * space rather than cleared.
     */
    protected void updateToastText(View toastLayout, String chapterTitle, String pageText) {
        TextView textViewChapter = (TextView) toastLayout.findViewById(R.id.toast_chapter_text);
        TextView textViewPageNumber = (TextView) toastLayout.findViewById(R.id.toast_page_text);

        if (null != textViewChapter && null != textViewPageNumber) {
            if (TextUtils.isEmpty(chapterTitle)) {
                // On screens at least 600dp wide a missing chapter title removes its label.
                // Elsewhere the label keeps its current visibility.
                if (DeviceFactory.INSTANCE.isSmallestWidth600dp(epubViewer)) {
                    textViewChapter.setVisibility(View.GONE);
                }
                textViewChapter.setText(" ");
            } else {
                textViewChapter.setVisibility(View.VISIBLE);
                textViewChapter.setText(chapterTitle + " ");
            }
            if (TextUtils.isEmpty(pageText)) {
                // INVISIBLE rather than GONE keeps the page label's space in the layout.
                textViewPageNumber.setVisibility(View.INVISIBLE);
                textViewPageNumber.setText(" ");
            } else {
                textViewPageNumber.setVisibility(View.VISIBLE);
                textViewPageNumber.setText(pageText);
            }
        }

    }

    @Override
    public void onScrubberActivated(Scrubber scrubber) {
        super.onScrubberActivated(scrubber);

        //pass the scrubber to  the Settings to maintain sync
        if (epubViewer.isSettingsActive()) {
            epubViewer.linkScrubberToSettings();
        }

        // On wide screens from KitKat on, the action bar and status bar are hidden while
        // scrubbing.
        if(DeviceFactory.INSTANCE.isSmallestWidth600dp(viewer) && DeviceFactory.INSTANCE.isKitKatOrLater()){
            if(viewer.isActionBarShowing()){
                viewer.setActionBarAndAttachedViewsVisible(false);
            }
            viewer.hideStatusBar();
        }
    }

    @Override
    public void addPageToHistory(PageReference pageRef) {
        epubViewer.addPageToHistory(pageRef);
    }

    @Override
    public void onShowSettings(SettingView settings) {
        super.onShowSettings(settings);
        if (epubViewer.isScrubberActive()) {
            epubViewer.linkScrubberToSettings();
        }
    }

    @Override
    public boolean isSettingActionEnabled(SettingView settings) {
        return !epubViewer.isChapterLoadingInProgress();
    }

    @Override
    public void onSettingsRequestedScrubber(SettingView settings, boolean showScrubber) {
        if (showScrubber) {
            epubViewer.showScrubber();
        } else {
            epubViewer.hideScrubber();
        }
    }


}
