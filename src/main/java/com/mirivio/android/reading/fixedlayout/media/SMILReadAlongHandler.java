/*
 * Drives read-along playback for one spread. It holds SMIL lists for the left and right pages and
 * feeds one at a time to a lazily created SMILMediaPlayer. When the left page finishes it moves to
 * the right page, and after the last page it turns the page if auto-turn is on. isAudioOn starts
 * from the reading session and is written back on each change; isAutoTurnOn comes from
 * preferences. Callers use the order resetChapters, loadSMILData, then startPlayingChapter, and
 * every method that touches player or list state is synchronized on the handler.
 */
package com.mirivio.android.reading.fixedlayout.media;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.content.SMILInfo;
import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.reading.EPubDecryptKeysStringStorableHashmap;
import com.mirivio.android.reading.TOCItemList;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.ReadingSessionManager;

import java.util.List;

public class SMILReadAlongHandler implements MediaPlayer.OnCompletionListener {
    private SMILFLEPubViewer ePubViewer;
    /**
     * Read at construction, so a current reading session must exist when the handler is created.
     */
    private boolean isAudioOn = ReadingSessionManager.getInstance().getCurrentReadingSession().isSMILReadAlongOnForCurrentlyReading();
    private boolean isAutoTurnOn = SettingsProvider.BooleanPrefs.SETTINGS_ENABLE_AUTO_PAGE_TURN.get();
    private SMILMediaPlayer mediaPlayer;
    /**
     * Set when the next playAudio should start the chapter from the start index instead of
     * resuming; startPlayingChapter clears it.
     */
    private boolean restartAudioOnResume;
    private List<SMILInfo> chapterSMILLeft;
    private List<SMILInfo> chapterSMILRight;
    /**
     * Compared by reference to the left and right lists to tell which page is playing.
     */
    private List<SMILInfo> chapterSMILCurrent;

    public SMILReadAlongHandler(SMILFLEPubViewer viewer) {
        ePubViewer = viewer;
        this.ePubViewer.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public synchronized void onCompletion(MediaPlayer media) {
        if (isAudioOn) {
            // Example: a double-page spread with left list L and right list R. L ends, so R plays
            // from index 0. R ends, so highlights clear and the page turns or playback pauses.
            if (chapterSMILCurrent != chapterSMILRight && chapterSMILRight != null) {
                playSMILContent(chapterSMILRight, 0);
            } else {
                clearHighlights();
                if (isAutoTurnOn) {
                    ePubViewer.startCustomScreenTimeout();
                    // goForward is posted to the UI thread, since this callback comes from the
                    // media player.
                    ePubViewer.runOnUiThread(() -> ePubViewer.goForward());
                } else if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
            }
        }
    }

    public synchronized void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public synchronized void resetChapters() {
        if (mediaPlayer != null) {
            mediaPlayer.stopCurrentRead();
            mediaPlayer.pause();
            // Detaching the listener keeps the stopped content from calling onCompletion against
            // lists that are about to change.
            mediaPlayer.setOnCompletionListener(null);
        }

        chapterSMILLeft = null;
        chapterSMILRight = null;
    }

    public synchronized void pauseAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public synchronized void playAudio() {
        if (mediaPlayer != null && isAudioOn) {
            if (restartAudioOnResume) {
                startPlayingChapter(ePubViewer.getStartSMILIndex());
            } else {
                mediaPlayer.resume();
            }
        }
    }

    public synchronized void restartAudioOnResume() {
        restartAudioOnResume = true;
    }

    public synchronized boolean isAudioOn() {
        return isAudioOn;
    }

    public synchronized void setAudioPlayState(boolean playAudio) {
        isAudioOn = playAudio;
        // Stored in the session, so the next handler built in this session starts in the same
        // state.
        ReadingSessionManager.getInstance().getCurrentReadingSession().setIsSMILReadAlongOnForCurrentlyReading(playAudio);
        if (!playAudio) {
            clearHighlights();
            ePubViewer.setSMILMode(false);
        } else {
            restartAudioOnResume();
            ePubViewer.setSMILMode(true);
        }
    }

    public synchronized void setAutoTurnOn(boolean isAutoTurnOn) {
        this.isAutoTurnOn = isAutoTurnOn;
    }

    public synchronized void startPlayingChapter(int startIndex) {
        pauseAudio();

        restartAudioOnResume = false;

        if (chapterSMILLeft != null) {
            playSMILContent(chapterSMILLeft, startIndex);
        } else if (chapterSMILRight != null) {
            playSMILContent(chapterSMILRight, startIndex);
        } else {
            // Neither page has SMIL. The player is created if missing; an existing one has its
            // context cleared, is paused and gets the completion listener back, because
            // resetChapters removed it.
            boolean isMediaPlayerCreated = initializeMediaPlayer();
            if (!isMediaPlayerCreated) {
                mediaPlayer.setContext(null);
                mediaPlayer.pause();
                mediaPlayer.setOnCompletionListener(this);
            }

            mediaPlayer.setDelayTimer();
            Log.w(getClass().getSimpleName(), "chapterSMILLeft and Right are null. Cannot start audio");
        }
    }

    public synchronized void loadSMILData(Volume content, int smilChapterNum, boolean doublePageSkeleton, boolean shouldPlayOnRight) {
        EPubInfo ePubInfo = content.getEPubInfo();
        EPubDecryptKeysStringStorableHashmap epubItems = ePubInfo.getEPubItems();
        TOCItemList tocItems = epubItems.getChaptersInReadingOrder();

        // FLEPUB cases: single page loads chapter n on the left only; double page starting left
        // loads n left and n+1 right; starting right loads n right only. Example: chapter 4
        // double-page left gives left 4 and right 5, or right null if 5 is past the end.
        if (ePubInfo.getType() == EPubInfo.Type.FLEPUB) {

            if (!doublePageSkeleton) {
                chapterSMILLeft = getChapterSMIL(tocItems, smilChapterNum);
                chapterSMILRight = null;
            } else if (!shouldPlayOnRight) {
                chapterSMILLeft = getChapterSMIL(tocItems, smilChapterNum);
                chapterSMILRight = getChapterSMIL(tocItems, smilChapterNum + 1);
            } else {
                chapterSMILLeft = null;
                chapterSMILRight = getChapterSMIL(tocItems, smilChapterNum);
            }
        } else {
            // Other types set only the right list; the left list keeps its previous value, which
            // is null after resetChapters.
            chapterSMILRight =
                    EPubUtil.getInstance().readSMILData(tocItems.getEPubItem(smilChapterNum));
        }
    }

    private List<SMILInfo> getChapterSMIL(TOCItemList tocItems, int chapterNum) {
        // An out-of-range chapter gives null instead of throwing, so a missing facing page leaves
        // that side empty.
        return (chapterNum < 0 || chapterNum >= tocItems.size()) ? null : EPubUtil.getInstance()
                .readSMILData(tocItems.getEPubItem(chapterNum));
    }

    void clearHighlights() {
        ePubViewer.clearSMILHighlights();
    }

    void highlight(final String currentElementID) {
        // Compared by reference; when the current list is neither side, nothing is highlighted.
        if (this.chapterSMILCurrent == this.chapterSMILLeft) {
            ePubViewer.highlightSMIL(currentElementID, true);
        } else if (this.chapterSMILCurrent == this.chapterSMILRight) {
            ePubViewer.highlightSMIL(currentElementID, false);
        }
    }

    private void playSMILContent(List<SMILInfo> chapterSMILInfo, int startIndex) {
        chapterSMILCurrent = chapterSMILInfo;
        initializeMediaPlayer();
        // The context is set even with audio off, so the player knows the content; the completion
        // listener and execute run only when audio is on.
        mediaPlayer.setContext(chapterSMILInfo);
        if (isAudioOn) {
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.execute(startIndex);
        }
        // The start index is used up once content is set, so later starts begin at 0.
        ePubViewer.resetStartSMILIndex();
    }

    private boolean initializeMediaPlayer() {
        boolean isMediaPlayerCreated = false;
        if (mediaPlayer == null) {
            mediaPlayer = new SMILMediaPlayer(this);
            mediaPlayer.setOnCompletionListener(this);
            isMediaPlayerCreated = true;
        }
        return isMediaPlayerCreated;
    }

    public boolean isPlayingOnRight() {
        // False when audio is off, even if the right list is loaded.
        return isAudioOn && chapterSMILCurrent != null && chapterSMILCurrent == chapterSMILRight;
    }

    public int getCurrentSMILIndex() {
        // Returns 0 when audio is off or no player exists yet.
        return isAudioOn && mediaPlayer != null ? mediaPlayer.getCurrentIndex() : 0;
    }
}
