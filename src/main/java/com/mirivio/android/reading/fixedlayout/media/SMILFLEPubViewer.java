/*
 * Fixed-layout EPUB viewer that adds synchronized read-along audio. It owns one
 * SMILReadAlongHandler, created in doPostOnCreateTasks, and supplies SMIL-aware listener, overlay
 * delegate, settings manager and action bar controller through the factory overrides. Audio pauses
 * when an overlay shows, focus is lost, the activity pauses or audio output becomes noisy, and
 * resumes only when shouldResumeAudio holds. Each spread load resets the handler's chapter lists,
 * loads SMIL for the new spread, then loads page content. startSMILIndex carries the playback
 * position across a reload on configuration change and drops back to 0 once playback starts.
 */
package com.mirivio.android.reading.fixedlayout.media;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.View;

import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.PageSpread;
import com.mirivio.android.content.Volume;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.reading.callbacks.ContentViewerListener;
import com.mirivio.android.reading.common.AbstractEPubViewerOverlayDelegate;
import com.mirivio.android.reading.fixedlayout.FLEPubViewer;
import com.mirivio.android.reading.fixedlayout.ViewportMetrics;
import com.mirivio.android.screens.nav.ContentViewerActionBarController;
import com.mirivio.android.screens.nav.SMILFLEPubViewerActionBarController;
import com.mirivio.android.settings.SMILFLEPubSettingsManager;
import com.mirivio.android.settings.SettingsManager;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.InteractionType;
import com.mirivio.android.ui.UIHelper;

public class SMILFLEPubViewer extends FLEPubViewer {
    /**
     * Null until doPostOnCreateTasks runs; only onWindowFocusChanged and shouldResumeAudio check
     * for null, the other methods assume it exists.
     */
    private SMILReadAlongHandler readAlongHandler;

    /**
     * Index into the SMIL list where the next chapter playback begins; set from the live index
     * before a configuration reload and zeroed by the handler once content starts playing.
     */
    private int startSMILIndex = 0;
    private NoisyAudioStreamReceiver noisyAudioStreamreceiver;

    /**
     * Its selected state mirrors isAudioOn. It can be registered before or after the handler
     * exists, so both setupReadAlongHandler and registerPlayPauseButton sync it.
     */
    private View playPauseButton;


    @Override
    protected void doPostOnCreateTasks() {
        // Created before super.doPostOnCreateTasks so that overridden methods such as showOverlay
        // and loadNewSpread, which use readAlongHandler without a null check, find it if the
        // parent setup reaches them.
        setupReadAlongHandler();
        super.doPostOnCreateTasks();
        noisyAudioStreamreceiver = new NoisyAudioStreamReceiver();
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The system sends the becoming-noisy broadcast when output is about to move to the
        // speaker, as when headphones are unplugged; the receiver then pauses playback.
        registerReceiver(noisyAudioStreamreceiver, intentFilter);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case R.id.fte_smil_control_dialog:
                return UIHelper.INSTANCE.getFTESMILControlDialog(this, this);
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case R.id.fte_smil_control_dialog:
                // FTEs stay locked while the tip shows. Dismissing it unlocks them, hides the tap
                // overlay that showAudioControlFTE opened and reruns FTEs, so the next step of the
                // listener's chain (read-along prompt or chapter start) can go ahead.
                lockFTEs(true);
                dialog.setOnDismissListener(ignored -> {
                    lockFTEs(false);
                    hideOverlay();
                    runFTEs();
                });
                break;
            default:
                // noop
        }
    }

    @Override
    public View getAnchorView(int id) {
        switch (id) {
            case R.id.fte_smil_control_dialog:
                // At 600dp or more of smallest width the play/pause button is in the top nav,
                // otherwise in the main settings panel; the tip is anchored to whichever exists.
                return findViewById(DeviceFactory.INSTANCE.isSmallestWidth600dp(this) ?
                        R.id.reading_top_nav_button_play_pause : R.id.setting_main_play_pause_button);
            default:
                return super.getAnchorView(id);
        }
    }

    @Override
    protected AnalyticsConstants.AnalyticEvent getAnalyticStartEvent() {
        return AnalyticsConstants.AnalyticEvent.OPEN_CONTENT_SMILFLEPUB;
    }

    @Override
    protected AnalyticsConstants.AnalyticEvent getAnalyticsStopEvent() {
        return AnalyticsConstants.AnalyticEvent.LEAVE_CONTENT_SMILFLEPUB;
    }

    @Override
    protected AbstractEPubViewerOverlayDelegate createOverlayDelegate() {
        return new SMILFLEPubOverlayDelegate(this);
    }

    @Override
    protected ContentViewerListener<Volume> createContentViewerListener() {
        return new SMILFLEPubContentViewerListener();
    }

    @Override
    protected SettingsManager createSettingsManager() {
        return new SMILFLEPubSettingsManager(this);
    }

    @Override
    protected ContentViewerActionBarController createViewerActionBarController() {
        return new SMILFLEPubViewerActionBarController(this);
    }

    private void setupReadAlongHandler() {
        readAlongHandler = new SMILReadAlongHandler(this);
        if (this.playPauseButton != null) {
            this.playPauseButton.setSelected(readAlongHandler.isAudioOn());
        }
    }

    public SMILReadAlongHandler getReadAlongHandler() {
        return readAlongHandler;
    }

    @Override
    public void showOverlay(InteractionType interactionType) {
        super.showOverlay(interactionType);
        // Pauses unconditionally; hideOverlay resumes only if shouldResumeAudio allows it.
        readAlongHandler.pauseAudio();
    }

    @Override
    public void hideOverlay() {
        super.hideOverlay();
        if (shouldResumeAudio()) {
            readAlongHandler.playAudio();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // readAlongHandler may not have been created yet.
        if (readAlongHandler != null) {
            if (!hasFocus) {
                readAlongHandler.pauseAudio();
            } else if (shouldResumeAudio()) {
                readAlongHandler.playAudio();
            }
            // Runs after the branch above, so with focus and no overlay playAudio is called a
            // second time, and without focus embedded web audio is also paused.
            handleAudioPlayback(hasFocus);
        }
    }

    @Override
    public boolean allowVolumeKeyPaging() {
        // The handler binds the volume keys to the music stream, so they adjust read-along volume
        // instead of turning pages.
        return false;
    }

    /////////////////////////////////
    // SMIL Controls
    /////////////////////////////////

    public void registerPlayPauseButton(View v) {
        this.playPauseButton = v;
        if (this.readAlongHandler != null) {
            this.playPauseButton.setSelected(readAlongHandler.isAudioOn());
        }
    }

    public void onPlayPauseButtonClicked() {
        // Turning audio on marks a restart, so the playAudio reached through hideOverlay starts
        // the chapter from the start index instead of resuming.
        final boolean turnAudioOn = !readAlongHandler.isAudioOn();
        readAlongHandler.setAudioPlayState(turnAudioOn);
        hideOverlay();
    }

    public void setSMILMode(final boolean value) {
        if (this.playPauseButton != null) {
            this.playPauseButton.setSelected(value);
        }
    }

    public void clearSMILHighlights() {
        this.webviewController.clearHighlights();
    }

    public void highlightSMIL(final String id, final boolean left) {
        this.webviewController.highlight(id, left);
    }

    public boolean shouldResumeAudio() {
        return this.hasWindowFocus() && !isAnyOverlayActive() && readAlongHandler != null;
    }

    @Override
    protected void loadNewSpread(final int spreadNum) {
        // Chapter -1 means derive it from getSmilChapterNumber; false for targetRightSide makes a
        // double-page spread start audio on the left page.
        loadNewSpread(spreadNum, -1, false);
    }

    private void loadNewSpread(final int spreadNum, final int chapter, final boolean targetRightSide) {
        // Stops the old player and detaches its completion listener before new SMIL lists load, so
        // the old chapter's completion cannot act on the new spread.
        readAlongHandler.resetChapters();
        currentSpreadNum = spreadNum;
        final int currentChapter = (chapter == -1) ? getSmilChapterNumber() : chapter;
        readAlongHandler.loadSMILData(content, currentChapter, isDoublePageSkeleton(), targetRightSide);
        final ViewportMetrics vpMetrics = loadNewSpreadHelper();
        webviewController.loadChapterContent(currentSpreadNum, vpMetrics);
    }

    @Override
    protected void handleConfigurationChanged(boolean needsReload) {
        if (needsReload) {
            // Captured before pausing; getCurrentSMILIndex gives 0 when audio is off, so the
            // reloaded spread then starts from its beginning.
            startSMILIndex = readAlongHandler.getCurrentSMILIndex();
            readAlongHandler.pauseAudio();
        }
        super.handleConfigurationChanged(needsReload);
    }

    public void resetStartSMILIndex() {
        startSMILIndex = 0;
    }

    public int getStartSMILIndex() {
        return startSMILIndex;
    }

    @Override
    protected void onPause() {
        // hasLoaded guards the handler calls, since the handler may not have been created yet.
        if (hasLoaded()) {
            handleAudioPlayback(false);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (hasLoaded()) {
            readAlongHandler.onDestroy();
            unregisterReceiver(noisyAudioStreamreceiver);
        }
    }

    private void handleAudioPlayback(final boolean resume) {
        // Resume only without an overlay; every other case pauses both embedded web audio and the
        // read-along player.
        if (resume && !isAnyOverlayActive()) {
            readAlongHandler.playAudio();
        } else {
            if (webviewController != null) {
                webviewController.pauseEmbeddedAudio();
            }
            readAlongHandler.pauseAudio();
        }
    }

    protected void showFTEDialog() {
        // The listener applies the reader's choice and starts the chapter whichever button is
        // pressed.
        DialogFactory.getSMILPromptDialog(this, new SMILPromptListener(this, readAlongHandler), readAlongHandler).show(this);
    }

    @Override
    protected int getChapterNumberOnConfigurationChange() {
        final PageSpread spread = spreadsToc.get(currentSpreadNum);
        // A center spread has one page, so its side counts as left (false); otherwise the side
        // being read aloud picks the chapter. For example, audio on the right of spread 3 maps to
        // the right page's chapter.
        final boolean currentAudioSide = spread.isCenter() ? false : readAlongHandler.isPlayingOnRight();
        return convertSpreadNumberToChapterNumber(currentSpreadNum, currentAudioSide);
    }

    @Override
    protected void handleReloadOnConfigurationChange(int newChapterNumber) {
        final int targetSpread = convertChapterNumberToSpreadNumber(newChapterNumber);
        final PageSpread pageSpread = spreadsToc.get(targetSpread);
        // Whether the chapter is on the right page of its spread decides which side loadSMILData
        // sets up to play first.
        final boolean targetRightSide = pageSpread.isRight(toc.getEPubItem(newChapterNumber));
        webviewController.showSpinner();
        loadNewSpread(targetSpread, newChapterNumber, targetRightSide);
    }

    private static class SMILPromptListener implements DialogInterface.OnClickListener {
        private SMILFLEPubViewer viewer;
        private SMILReadAlongHandler readAlongHandler;

        public SMILPromptListener(SMILFLEPubViewer viewer, SMILReadAlongHandler readAlongHandler) {
            this.viewer = viewer;
            this.readAlongHandler = readAlongHandler;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Only the positive button turns audio on. Chapter start runs either way; with audio
            // off, playSMILContent only sets the player's context and plays nothing.
            final boolean isAudioOn = which == DialogInterface.BUTTON_POSITIVE;
            readAlongHandler.setAudioPlayState(isAudioOn);
            dialogInterface.dismiss();
            readAlongHandler.startPlayingChapter(viewer.getStartSMILIndex());
        }
    }

    /**
     * A non-static inner class so it can call the viewer's handleAudioPlayback.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                handleAudioPlayback(false);
            }
        }
    }
}
