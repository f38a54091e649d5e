/*
 * Bridges JavaScript in the EPUB web view to the viewer under the interface name Epub3. saveTap
 * records the last tap coordinates, and processDefaultTap consumes them once and forwards them to
 * the web view controller's input listener on the UI thread. Other methods supply the asset URL
 * prefix, follow links through the viewer and open videos in VideoPlayerActivity.
 */
package com.mirivio.android.reading;

import android.content.Intent;

import com.garridex.android_epubviewer.webkit.JavascriptInterface;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.reading.common.AbstractWebViewController;
import com.mirivio.android.reading.server.ContentManager;
import com.mirivio.android.tw.R;
import com.mirivio.android.views.VideoPlayerActivity;

public abstract class AbstractEPubJavaScriptCallback<T extends AbstractEPubViewer>
    implements IJavaScriptCallback {

  public static final String INTERFACE_NAME = "Epub3";
  protected T viewer;

  public AbstractEPubJavaScriptCallback(T viewer) {
    this.viewer = viewer;
  }

  @JavascriptInterface
  public String assetURLPrefix() {
    return ContentManager.INSTANCE.getAssetURLPrefix();
  }

  /**
   * -1 marks that no tap is pending; saveTap sets it and processDefaultTap clears it.
   */
  private int lastX = -1;
  private int lastY = -1;

  @JavascriptInterface
  public void saveTap(int x, int y) {
    this.lastX = x;
    this.lastY = y;
  }

  @JavascriptInterface
  public boolean processLink(String url) {
    return viewer.goToLink(url);
  }

  public abstract AbstractWebViewController getWebviewController();

  @JavascriptInterface
  public void processDefaultTap() {
    // Copied to locals before the reset so the lambda captures fixed values. A second call without
    // a new saveTap then sees -1 and does nothing.
    int px = lastX;
    int py = lastY;
    lastX = lastY = -1;
    // Proceeds if either coordinate was saved; only a pair of -1 values is skipped.
    if (px != -1 || py != -1) {
      // The input listener is invoked through runOnUiThread rather than on the calling thread.
      viewer.runOnUiThread(
        () -> {
          getWebviewController().getInputListener().handleDefaultTap(px, py);
        });
    }
  }

  @JavascriptInterface
  public void showVideo(String url) {
    try {
      Intent videoIntent = new Intent(viewer, VideoPlayerActivity.class);
      // The URL is mapped to a local item path before being passed as the file to play.
      videoIntent.putExtra("ExtraFilePath", ContentManager.INSTANCE.itemPathFromURL(url));
      videoIntent.putExtra("BackgroundResID", R.drawable.flepub_tile_background);
      viewer.startActivityForResult(videoIntent, 1111);
    } catch (Exception e) {
      // Any failure building or starting the intent is only logged; nothing is returned to the
      // script.
      Log.e(AbstractEPubJavaScriptCallback.class.getSimpleName(), "showVideo", e);
    }
  }
}
