/*
 * Runs the first-time prompts for the read-along fixed-layout viewer after the inherited ones, and
 * starts chapter audio only when no prompt is shown. showFTEs tries the parent's prompts, then the
 * one-time audio control tip, then the per-session read-along prompt, and the first one shown ends
 * the call with true. When none is shown and a chapter has just loaded, audio starts and
 * isChapterLoad is cleared. The viewer passed in must be a SMILFLEPubViewer, or the casts fail
 * once the parent shows nothing.
 */
package com.mirivio.android.reading.fixedlayout.media;

import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.reading.callbacks.EPubContentViewerListener;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.InteractionType;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.ReadingSessionManager;

public class SMILFLEPubContentViewerListener extends EPubContentViewerListener {
    @Override
    public boolean showFTEs(AbstractContentViewer<Volume> contentViewer) {
        boolean hasShownFte = super.showFTEs(contentViewer);
        if (hasShownFte) {
            return true;
        } else if (showAudioControlFTE((SMILFLEPubViewer) contentViewer)) {
            return true;
        } else if (showSMILPrompt((SMILFLEPubViewer) contentViewer)) {
            return true;
        } else if (isChapterLoad) {
            startChapterAudio((SMILFLEPubViewer) contentViewer);
        }

        isChapterLoad = false;
        return false;
    }

    private boolean showAudioControlFTE(SMILFLEPubViewer contentViewer) {
        // The preference is set to false right after showing, so the tip appears once across
        // reading sessions, not once per book.
        if (SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_AUDIO_CONTROL.get()) {
            contentViewer.showOverlay(InteractionType.TAP);
            UIHelper.INSTANCE.showDialogOnUIThread(contentViewer, R.id.fte_smil_control_dialog);
            SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_AUDIO_CONTROL.put(false);
            return true;
        }
        return false;
    }

    private boolean showSMILPrompt(SMILFLEPubViewer contentViewer) {
        // This flag lives on the current reading session, so the read-along prompt returns in each
        // new session.
        if (ReadingSessionManager.getInstance().isInReadingSession() && !ReadingSessionManager.getInstance().getCurrentReadingSession().hasShownSMILReadAlongPromptForCurrentlyReading()) {
            contentViewer.showFTEDialog();
            ReadingSessionManager.getInstance().getCurrentReadingSession().setHasShownSMILReadAlongPromptForCurrentlyReading();
            return true;
        }
        return false;
    }

    private void startChapterAudio(SMILFLEPubViewer contentViewer) {
        // With an overlay up, nothing plays now; the flag makes the next playAudio start the
        // chapter from the start index instead of resuming.
        if (contentViewer.isAnyOverlayActive()) {
            contentViewer.getReadAlongHandler().restartAudioOnResume();
        } else if (contentViewer.hasWindowFocus()) {
            contentViewer.getReadAlongHandler().startPlayingChapter(contentViewer.getStartSMILIndex());
        }
    }
}
