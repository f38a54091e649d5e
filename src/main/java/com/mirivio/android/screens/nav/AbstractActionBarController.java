/*
 * Base for the screen-specific action bar controllers: it wraps an Android ActionBar and leaves
 * the destroy, resume and configuration hooks to subclasses. A subclass that uses the no-argument
 * constructor has to assign actionBar itself before using the title or home-as-up methods.
 */
package com.mirivio.android.screens.nav;

import android.app.ActionBar;
import android.content.res.Configuration;

import com.mirivio.android.Application;

public abstract class AbstractActionBarController {
    protected ActionBar actionBar;

    @SuppressWarnings("unused")
    public AbstractActionBarController() {
        // Do nothing.
    }

    public AbstractActionBarController(final ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setTitle(int titleResource) {
        setTitle(Application.getContext().getString(titleResource));
    }

    public void setTitle(String title) {
        // Two spaces are placed before every title, so "Library" is shown as "  Library".
        actionBar.setTitle("  " + title);
    }

    public void hide() {
        // Does nothing when no bar has been assigned; show below behaves the same way.
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public void show() {
        if (actionBar != null) {
            actionBar.show();
        }
    }

    public abstract void onDestroy();

    public abstract void onResume();

    public abstract void onConfigurationChanged(Configuration newConfig);
}
