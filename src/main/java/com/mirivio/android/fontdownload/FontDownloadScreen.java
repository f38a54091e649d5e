/*
 * Prompts for the font a book's language needs, then hands control to the reading screen. onCreate
 * resolves the font from the language extra. If none matches or the font is already present,
 * complete() starts the viewer named in the intent with the original extras and finishes.
 * Otherwise the screen registers as a progress listener and the button starts the download.
 * Progress callbacks then switch the views to the downloading state, and onTaskDone either
 * continues to the viewer or shows the error prompt. onDestroy removes the listener.
 */
package com.mirivio.android.fontdownload;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.packagedownload.PackageDownloadManager;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.tw.R;

public class FontDownloadScreen extends KoboActivity implements PackageDownloadManager.ProgressListener {

    private FontDownloadManager manager;
    private FontDownloadInfo info;
    private TextView prompt;
    private View button;
    private ProgressBar progressBar;

    /**
     * Read, write, persistable and prefix URI grant flags; complete() clears these from the
     * forwarded flags.
     */
    private static final int URI_GRANT_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String language =
                getIntent().getStringExtra("FONT_DOWNLOAD_SCREEN_LANGUAGE");
        // A missing extra leaves info null, which leads straight to complete().
        if (language != null) {
            info = FontDownloadInfo.getByLanguage(language);
        }

        if (info == null) {
            complete();
            return;
        }

        setContentView(R.layout.font_download_screen);
        findViews();

        manager = FontDownloadManager.getInstance();
        // The needsDownload check and the listener registration run while holding the manager's
        // monitor, so other code that locks the manager sees them as one step.
        synchronized (manager) {
            if (info.needsDownload()) {
                // Starts in the prompt state: button visible, progress bar hidden.
                setupViews(false, false);
                manager.addProgressListener(info.getId(), this);
            } else {
                complete();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // manager stays unset when no font matched the requested language
        if (manager != null) {
            manager.removeProgressListener(info.getId(), this);
        }
    }

    private void findViews()
    {
        prompt = (TextView)findViewById(R.id.font_download_prompt);

        button = findViewById(R.id.font_download_button);
        // The click passes this screen as the activity argument to downloadPackage.
        button.setOnClickListener(v -> manager.downloadPackage(info.getId(), FontDownloadScreen.this));

        progressBar = (ProgressBar)findViewById(R.id.font_download_progress);
    }

    private void setupViews(boolean inProgress, boolean failed)
    {
        // inProgress takes priority over failed, so (true, true) still shows the downloading text.
        int stringResource =
                inProgress ? R.string.font_download_screen_downloading :
                failed     ? R.string.font_download_screen_error :
                             R.string.font_download_screen_prompt;

        String promptText = FontDownloadInfo.fillInName(this, info.getId(), stringResource);
        prompt.setText(promptText);

        button.setVisibility(inProgress ? View.GONE : View.VISIBLE);

        progressBar.setVisibility(inProgress ? View.VISIBLE : View.GONE);
    }

    private void complete()
    {
        Intent oldIntent = getIntent();
        String className = oldIntent.getStringExtra("FONT_DOWNLOAD_SCREEN_CLASS");
        if (className != null) {
            try {
                // With initialize set to false the class is loaded without running its static
                // initializers; asSubclass throws ClassCastException when it is not a content
                // viewer.
                Class<? extends AbstractContentViewer> myClass =
                        Class.forName(className, false, getClassLoader())
                                .asSubclass(AbstractContentViewer.class);
                Intent newIntent = new Intent(this, myClass);
                // All original extras, including the class and flags entries, are copied to the
                // viewer intent.
                newIntent.putExtras(oldIntent);
                // The saved flags are added with URI grant bits cleared, so a stored NEW_TASK plus
                // READ grant forwards only NEW_TASK.
                newIntent.addFlags(oldIntent.getIntExtra("FONT_DOWNLOAD_SCREEN_FLAGS", 0)
                        & ~URI_GRANT_FLAGS);
                startActivity(newIntent);
            } catch (ClassNotFoundException e) {
                Log.e(getClass().getName(),
                      "Cannot launch reading experience - " + className + " is not a class.", e);
            } catch (ClassCastException e) {
                Log.e(getClass().getName(),
                      "Cannot launch reading experience - " + className + " is not a content viewer.", e);
            }
        }
        // finish runs on every path, including a missing class name or a failed lookup.
        finish();
    }

    @Override
    public void onTaskDone(String packageId, boolean failed)
    {
        // Success moves on to the viewer; failure keeps the screen open with the error text and
        // the button shown for another try.
        if (!failed) {
            complete();
        } else {
            setupViews(false, true);
        }
    }

    @Override
    public void setupProgress(String packageId, int maximum, int progress)
    {
        // Posting defers registering the notification listener to the main message queue instead
        // of doing it inside this callback.
        button.post(() -> manager.addProgressListener(info.getId(),
            FontDownloadProgressListener.getInstance()));

        setupViews(true, false);
        progressBar.setMax(maximum);
        progressBar.setProgress(progress);
        // A maximum of 0 gives an indeterminate bar instead of a bar with no range.
        progressBar.setIndeterminate(maximum == 0);
    }

    @Override
    public void updateProgress(String packageId, int maximum, int progress)
    {
        progressBar.setProgress(progress);
    }

    @Override
    public String getTrackingPageName() 
    {
        // Returns no page name, and trackPageViewOnCreate opts out of a page view in onCreate.
        return null;
    }
    
    @Override
    protected boolean trackPageViewOnCreate()
    {
        return false;
    }

}
