/*
 * Holds shared state for a web-view reading controller: the viewer, a gesture detector fed by a
 * subclass-created input listener, and a loading spinner. Spinner requests can come from any
 * thread: the public methods set an atomic flag and then run the real work on the UI thread. The
 * flag is checked again when the show runnable runs, so a hide issued during a delay stops a
 * pending show. It also picks a font-set code from the content language.
 */
package com.mirivio.android.reading.common;

import android.view.GestureDetector;
import android.view.View;

import com.mirivio.android.KoboException;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.reading.AbstractEPubViewer;
import com.mirivio.android.reading.server.ContentManager;
import com.mirivio.android.util.LangUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractWebViewController {

    protected AbstractEPubViewer abstractViewer;
    protected GestureDetector gestureScanner;
    protected AbstractEPubViewerInputListener inputListener;
    protected View spinner;
    private final AtomicBoolean shouldShowSpinner = new AtomicBoolean();

    public AbstractWebViewController(AbstractEPubViewer epubViewer) {
        this.abstractViewer = epubViewer;
        // This runs inside the base constructor, so an override of initializeInputListener cannot
        // rely on its own subclass fields, which are not yet initialised.
        this.inputListener = this.initializeInputListener(epubViewer);
        // With a null listener, gestureScanner stays null.
        if (this.inputListener != null) {
            this.gestureScanner = new GestureDetector(epubViewer, this.inputListener, null, false);
        }

        // A show request that is still waiting re-checks the flag here, so it does nothing if
        // hideSpinner ran in the meantime.
        this.showSpinner = () -> {
            if (this.spinner != null && shouldShowSpinner.get()) {
                this.spinner.setVisibility(View.VISIBLE);
            }

        };
        this.hideSpinner = () -> {
            if (this.spinner != null) {
                this.spinner.setVisibility(View.INVISIBLE);
            }

        };
    }

    public String getCustomPath(String basePath) {
        File baseDir = new File(basePath);
        if(!baseDir.exists()) {
            // A missing directory throws. The path is turned into a content URL only when the
            // directory exists.
            throw new KoboException("Failed to create a custom base path!");
        } else {
            return ContentManager.INSTANCE.chapterPathToURL(baseDir.getAbsolutePath());
        }
    }

    public final void showSpinner() {
        this.shouldShowSpinner.set(true);
        this.abstractViewer.runOnUiThread(() -> {
            this.innerShowSpinner();
        });
    }

    protected void innerShowSpinner() {
        // With a spinner and a delay enabled, the show is posted 500 ms later. Otherwise it runs
        // at once, and does nothing while spinner is null.
        if (this.spinner != null && this.showDelayedSpinner()) {
            this.spinner.postDelayed(this.showSpinner, 500L);
        } else {
            this.showSpinner.run();
        }

    }

    protected boolean showDelayedSpinner() {
        return false;
    }

    public final void hideSpinner() {
        // The pending delayed show is left queued. Clearing the flag first makes it do nothing
        // when it fires.
        this.shouldShowSpinner.set(false);
        this.abstractViewer.runOnUiThread(() -> {
            this.innerHideSpinner();
        });
    }

    protected void innerHideSpinner() {
        this.hideSpinner.run();
    }

    public abstract AbstractEPubViewerInputListener getInputListener();

    protected abstract AbstractEPubViewerInputListener initializeInputListener(AbstractEPubViewer viewer);

    private Runnable showSpinner;
    private Runnable hideSpinner;

    protected String getFontSet() {
        // The debug default-fonts option forces "en". Otherwise Japanese content gives "ja",
        // Traditional Chinese gives "zh-TW", and every other language gives "en".
        return DebugPrefs.getInstance().shouldUseDefaultFonts() ? "en" : (LangUtil.isJapanese(this.abstractViewer.getContent().getLanguage()) ? "ja" : (LangUtil.isTraditionalChinese(this.abstractViewer.getContent().getLanguage()) ? "zh-TW" : "en"));
    }
}
