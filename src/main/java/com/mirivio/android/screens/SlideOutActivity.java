/*
 * Base activity for screens shown as a slide-out panel, handing creation, touch, configuration and
 * result callbacks to a SlideOutActivityDelegate. onCreate builds the delegate, runs the parent,
 * passes the panel width, tells the close detector to ignore the next fling, then calls setupUI.
 * setupUI inflates the subclass layout from getLayoutId before the delegate's own setup. Children
 * started through launchNextActivity use CASCADE_FINISH_REQUEST_CODE, and their results come back
 * to the delegate through onActivityResult.
 */
package com.mirivio.android.screens;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.garridex.readerlibrary.view.SlideOutActivityDelegate;
import com.mirivio.android.tw.R;

public abstract class SlideOutActivity extends KoboActivity {

    private SlideOutActivityDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the delegate already exists for every later step here
        // and in subclasses' onCreate.
        this.delegate = new SlideOutActivityDelegate(this);
        super.onCreate(savedInstanceState);
        this.delegate.onCreate(getSlideOutWidth());
        delegate.getCloseDetector().setIgnoreNextFling(true);
        setupUI();
    }

    /** Returns the width of the slide out activity */
    public int getSlideOutWidth() {
        // This is a dimension resource ID, not a pixel value; onCreate passes that ID to the
        // delegate.
        return R.dimen.arl__tablet_right_screen_overlay_width;
    }

    public View getCancelButton() {
        return delegate.getCancelButton();
    }

    protected void setupUI() {
        // The layout is set first so it is in place when delegate.setupUI runs.
        setContentView(getLayoutId());
        delegate.setupUI();
    }

    protected void onCancelButtonClicked() {
        delegate.onCancelButtonClicked();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = delegate.dispatchTouchEvent(event);
        // The delegate gets first chance at every touch event, and normal dispatch runs only when
        // it returns false.
        return handled ? handled : super.dispatchTouchEvent(event);
    }

    protected boolean isTabletLayout() {
        return this.delegate.isTabletLayout();
    }

    protected abstract int getLayoutId();

    public void launchNextActivity(Intent intent) {
        // Every child started here uses request code 100, and its result comes back through
        // onActivityResult to the delegate.
        startActivityForResult(intent, CASCADE_FINISH_REQUEST_CODE);
    }

    public void cascadeFinish() {
        this.delegate.cascadeFinish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.delegate.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.delegate.onConfigurationChanged();
    }

    public static final int CASCADE_FINISH_REQUEST_CODE = 100;
}
