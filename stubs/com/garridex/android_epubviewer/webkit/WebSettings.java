/*
 * Each LayoutAlgorithm constant holds the android.webkit.WebSettings.LayoutAlgorithm constant of
 * the same name, so setLayoutAlgorithm passes that constant on; every other setter passes its
 * argument unchanged to the wrapped settings object given to the constructor.
 */
package com.garridex.android_epubviewer.webkit;

/**
 * Stand-in for the web view fork's settings; hands each setting on to android.webkit.WebSettings.
 */
@SuppressWarnings("deprecation")
public class WebSettings {

    public enum LayoutAlgorithm {
        NORMAL(android.webkit.WebSettings.LayoutAlgorithm.NORMAL),
        SINGLE_COLUMN(android.webkit.WebSettings.LayoutAlgorithm.SINGLE_COLUMN),
        NARROW_COLUMNS(android.webkit.WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        private final android.webkit.WebSettings.LayoutAlgorithm mAlgorithm;

        LayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm algorithm) {
            mAlgorithm = algorithm;
        }
    }

    private final android.webkit.WebSettings mSettings;

    WebSettings(android.webkit.WebSettings settings) {
        mSettings = settings;
    }

    public void setJavaScriptEnabled(boolean enabled) {
        mSettings.setJavaScriptEnabled(enabled);
    }

    public void setNeedInitialFocus(boolean needInitialFocus) {
        mSettings.setNeedInitialFocus(needInitialFocus);
    }

    public void setUseWideViewPort(boolean use) {
        mSettings.setUseWideViewPort(use);
    }

    public void setLayoutAlgorithm(LayoutAlgorithm algorithm) {
        mSettings.setLayoutAlgorithm(algorithm.mAlgorithm);
    }

    public void setSupportMultipleWindows(boolean support) {
        mSettings.setSupportMultipleWindows(support);
    }

    public void setSupportZoom(boolean support) {
        mSettings.setSupportZoom(support);
    }

    public void setBuiltInZoomControls(boolean enabled) {
        mSettings.setBuiltInZoomControls(enabled);
    }

    public void setDisplayZoomControls(boolean enabled) {
        mSettings.setDisplayZoomControls(enabled);
    }

    public void setAllowUniversalAccessFromFileURLs(boolean flag) {
        mSettings.setAllowUniversalAccessFromFileURLs(flag);
    }

    public void setStandardFontFamily(String font) {
        mSettings.setStandardFontFamily(font);
    }

    public void setLoadWithOverviewMode(boolean overview) {
        mSettings.setLoadWithOverviewMode(overview);
    }

    public void setMinimumFontSize(int size) {
        mSettings.setMinimumFontSize(size);
    }

    public void setTextZoom(int textZoom) {
        mSettings.setTextZoom(textZoom);
    }
}
