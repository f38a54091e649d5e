/*
 * Plays read-along audio clip by clip: setContext installs a clip list, execute starts at a clip,
 * and a handler on the main looper polls the playing clip until it reaches its end time, then
 * moves to the next one. One MediaPlayer is kept while consecutive clips share an audio file and
 * is recreated when the file changes. After the last clip, or after a delay when the list is
 * empty, the completion listener is called. Public methods and the poll run under the instance
 * lock.
 */
package com.mirivio.android.reading.fixedlayout.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.SMILInfo;

import java.util.List;

/**
 * Plays the clips of a page's SMIL list one after another, highlighting each clip's element
 * through the read-along handler, and reports the end of the list to the completion listener.
 */
public class SMILMediaPlayer {

    /**
     * Clip ends are found by polling at this interval, not through the player's completion
     * callback, so a clip may overrun its end by up to about this long.
     */
    private static final long POLL_MILLIS = 50;
    /** How long a page without read-along audio stays before it counts as read. */
    private static final long NO_AUDIO_DELAY_MILLIS = 3000;

    private final SMILReadAlongHandler handler;
    /**
     * Both runnables run on the main thread, whichever thread calls execute or resume.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /**
     * The path the current player was prepared with; playClip compares it to decide whether the
     * player can be reused.
     */
    private String playerPath;
    private List<SMILInfo> context;
    private int currentIndex;
    private boolean playing;
    private MediaPlayer.OnCompletionListener completionListener;

    private final Runnable clipWatcher = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    private final Runnable delayedCompletion = new Runnable() {
        @Override
        public void run() {
            notifyCompletion();
        }
    };

    public SMILMediaPlayer(SMILReadAlongHandler handler) {
        this.handler = handler;
    }

    public synchronized void setContext(List<SMILInfo> context) {
        stopCurrentRead();
        this.context = context;
        currentIndex = 0;
    }

    public synchronized void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /** Starts playing the list from the given clip. */
    public synchronized void execute(int startIndex) {
        // A pending no-audio completion is cancelled so it cannot fire once playback starts.
        timer.removeCallbacks(delayedCompletion);
        if (context == null || context.isEmpty()) {
            setDelayTimer();
            return;
        }
        // Clamped into the list: with 5 clips, a start of 9 plays clip 4 and a start of -2 plays
        // clip 0.
        currentIndex = Math.max(0, Math.min(startIndex, context.size() - 1));
        playClip();
    }

    private void playClip() {
        SMILInfo info = context.get(currentIndex);
        try {
            // A new player is built only when the clip's file differs from the prepared one;
            // prepare blocks until the file is ready.
            if (player == null || !info.audioFilePath.equals(playerPath)) {
                releasePlayer();
                player = new MediaPlayer();
                player.setDataSource(info.audioFilePath);
                player.prepare();
                playerPath = info.audioFilePath;
            }
            player.seekTo((int) info.clipBeginMillis);
            player.start();
            playing = true;
            handler.highlight(info.spanId);
            // Removing before posting keeps a single pending watcher.
            timer.removeCallbacks(clipWatcher);
            timer.postDelayed(clipWatcher, POLL_MILLIS);
        } catch (Exception e) {
            Log.e(SMILMediaPlayer.class.getSimpleName(), "Cannot play " + info.audioFilePath, e);
            releasePlayer();
            nextClip();
        }
    }

    private synchronized void onTick() {
        if (!playing || player == null || context == null) {
            return;
        }
        SMILInfo info = context.get(currentIndex);
        // Advances when playback stopped by itself or passed the clip's end; for a clip spanning
        // 2000 to 4500 ms, a tick at 4510 ms moves on.
        if (!player.isPlaying() || player.getCurrentPosition() >= (int) info.clipEndMillis) {
            nextClip();
        } else {
            timer.postDelayed(clipWatcher, POLL_MILLIS);
        }
    }

    /**
     * At the last clip the player is paused rather than released, so it stays prepared for another
     * execute on the same file.
     */
    private void nextClip() {
        if (context != null && currentIndex + 1 < context.size()) {
            currentIndex++;
            playClip();
        } else {
            playing = false;
            if (player != null && player.isPlaying()) {
                player.pause();
            }
            notifyCompletion();
        }
    }

    /**
     * The listener receives the current player, which is null when the list was empty, since
     * setContext released any earlier player.
     */
    private void notifyCompletion() {
        MediaPlayer.OnCompletionListener listener;
        synchronized (this) {
            listener = completionListener;
        }
        if (listener != null) {
            listener.onCompletion(player);
        }
    }

    /**
     * Pausing also cancels the no-audio timer, so a paused empty page only completes after
     * setDelayTimer or execute runs again.
     */
    public synchronized void pause() {
        timer.removeCallbacks(clipWatcher);
        timer.removeCallbacks(delayedCompletion);
        if (playing && player != null && player.isPlaying()) {
            player.pause();
        }
        playing = false;
    }

    /** Plays on from the clip that was playing when paused. */
    public synchronized void resume() {
        // With a player, playback continues from the player's position; without one, the current
        // clip restarts at its beginning.
        if (player != null && context != null) {
            player.start();
            playing = true;
            timer.postDelayed(clipWatcher, POLL_MILLIS);
        } else if (context != null && !context.isEmpty()) {
            playClip();
        }
    }

    /** A page with nothing to read counts as read after a short while. */
    public synchronized void setDelayTimer() {
        // Repeated calls push completion three seconds past the latest call.
        timer.removeCallbacks(delayedCompletion);
        timer.postDelayed(delayedCompletion, NO_AUDIO_DELAY_MILLIS);
    }

    public synchronized void stopCurrentRead() {
        timer.removeCallbacks(clipWatcher);
        timer.removeCallbacks(delayedCompletion);
        playing = false;
        if (player != null) {
            try {
                // stop throws IllegalStateException when the player was never started; the player
                // is released either way.
                player.stop();
            } catch (IllegalStateException e) {
                Log.d(SMILMediaPlayer.class.getSimpleName(), "stop before start");
            }
            releasePlayer();
        }
    }

    public synchronized void release() {
        stopCurrentRead();
        completionListener = null;
        context = null;
    }

    /**
     * Clearing the path as well makes the next playClip create a fresh player.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            playerPath = null;
        }
    }
}
