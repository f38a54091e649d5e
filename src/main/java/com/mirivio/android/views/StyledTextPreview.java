/*
 * Shows sample text in a web view so font, size and colour choices can be previewed, with an
 * optional sepia overlay on top. Setup inflates the layout, loads the sample once, then finds the
 * overlay. reloadPreview applies a font spec and size and loads the sample again, marking a page
 * event pending until the web view reports the page finished.
 */
package com.mirivio.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.mirivio.android.tw.R;
import com.mirivio.android.ui.StyledTextWebView;
import com.mirivio.android.util.FontSpec;

public class StyledTextPreview extends RelativeLayout {
    private String previewText;

    private StyledTextWebView previewWebView;
    private boolean pageEventPending = false;

    private boolean sepiaMode;
    private View sepiaView;

    public StyledTextPreview(Context context) {
        super(context);
        init(context);
    }

    public StyledTextPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StyledTextPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.webview_preview, this);

        previewText = context.getString(R.string.font_settings_preview_text);
        // The sample string is repeated three times with single spaces, so "abc" becomes "abc abc
        // abc".
        previewText = previewText + " " + previewText + " "+ previewText; // 3 times please

        previewWebView = (StyledTextWebView) findViewById(R.id.webview);
        previewWebView.setWebViewClient(new CustomWebViewClient());

        previewWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        loadPreview();

        // Looked up after the first load; updateSepiaView checks for null, so a layout without the
        // overlay still works.
        sepiaView = findViewById(R.id.sepia_overlay);
        updateSepiaView();
    }

    public StyledTextWebView getPreviewWebView() {
        return previewWebView;
    }

    public void setSepiaMode(boolean show) {
        // Only a real change updates the overlay.
        if (sepiaMode != show) {
            sepiaMode = show;
            updateSepiaView();
        }
    }

    public void updateSepiaView() {
        if (sepiaView != null) {
            if (sepiaMode) {
                sepiaView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE, so the overlay keeps its place in the layout.
                sepiaView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void loadPreview() {
        previewWebView.loadText(previewText, true);
    }

    public void setupAppearanceMode(boolean classicAlways) {
        // Forces a white background and black text; otherwise both setters get null.
        if (classicAlways) {
            previewWebView.setHtmlBackgroundColour("#FFFFFF");
            previewWebView.setTextColor("#000000");

        } else {
            previewWebView.setHtmlBackgroundColour(null);
            previewWebView.setTextColor(null);
        }
    }

    public void reloadPreview(FontSpec fontSpec, int fontSize) {
        // Set before loading, so the page finish from this load is the one that clears it.
        pageEventPending = true;
        previewWebView.setFontSpec(fontSpec);
        previewWebView.setFontSize(fontSize);
        previewWebView.loadText(previewText, false);
    }

    // Clears the pending page event once the reloaded preview has finished loading.
    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (pageEventPending) {
                pageEventPending = false;
            }
        }
    }
}
