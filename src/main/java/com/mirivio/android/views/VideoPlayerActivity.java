/*
 * Builds a video screen in code from two intent extras: a file path and an optional background
 * drawable resource. A frame layout holds a full-size, centred VideoView with a MediaController.
 * Playback starts at once, and the activity finishes itself when the video completes or on any
 * playback error.
 */
package com.mirivio.android.views;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a book's video file full screen over the given background, with the standard playback
 * controls; it closes when the video ends or can't be played.
 */
public class VideoPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String filePath = getIntent().getStringExtra("ExtraFilePath");
        // A missing extra reads as 0, so the frame gets no background.
        int backgroundResId = getIntent().getIntExtra("BackgroundResID", 0);

        FrameLayout root = new FrameLayout(this);
        if (backgroundResId != 0) {
            root.setBackgroundResource(backgroundResId);
        }
        VideoView videoView = new VideoView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = android.view.Gravity.CENTER;
        root.addView(videoView, params);
        setContentView(root);

        // The layout is set before this check, so with no path the screen closes right after
        // showing its background.
        if (filePath == null) {
            finish();
            return;
        }
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnCompletionListener(mp -> finish());
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and the screen simply closes.
        videoView.setOnErrorListener((mp, what, extra) -> {
            finish();
            return true;
        });
        videoView.setVideoURI(Uri.parse(filePath));
        videoView.start();
    }
}
