/*
 * Wallpaper service whose engines each own an AwardsLiveWallpaperRunner. The engine creates the
 * runner with its surface holder in onCreate and then passes it size, offset, touch and visibility
 * events. Becoming visible draws a frame. Becoming hidden, losing the surface or being destroyed
 * removes the runner's pending callbacks.
 */
package com.mirivio.android.wallpaper.awards;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The award badges live wallpaper: each engine hands its surface, visibility, offsets and touches
 * to an AwardsLiveWallpaperRunner.
 */
public class AwardsLiveWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new AwardsEngine();
    }

    private class AwardsEngine extends Engine {
        private AwardsLiveWallpaperRunner runner;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Without this call the engine receives no onTouchEvent calls.
            setTouchEventsEnabled(true);
            runner = new AwardsLiveWallpaperRunner(AwardsLiveWallpaperService.this, surfaceHolder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Pending callbacks are removed before the runner is torn down.
            runner.removeCallbacks();
            runner.onDestroy();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            runner.setVisible(visible);
            // A visible wallpaper draws a frame at once; a hidden one has its pending callbacks
            // removed.
            if (visible) {
                runner.drawFrame();
            } else {
                runner.removeCallbacks();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            runner.onSurfaceChanged(width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // A destroyed surface is treated like a hidden wallpaper, because drawing needs the
            // surface.
            runner.setVisible(false);
            runner.removeCallbacks();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // Only the horizontal offset and its step reach the runner; the vertical and pixel
            // offsets are dropped.
            runner.onOffsetsChanged(xOffset, xOffsetStep);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Only down and move set a touch point; up and cancel pass nothing to the runner.
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                runner.setTouchPosition(event.getX(), event.getY());
            }
            super.onTouchEvent(event);
        }
    }
}
