/*
 * Base screen whose whole content view fades in when it is created and fades out before the
 * activity finishes. Subclasses supply the layout through getLayoutId and may change the fade-in
 * length. Back and the home button both go through the fade-out, and finish runs only when the
 * fade-out ends.
 */
package com.mirivio.android.itemdetails;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.mirivio.android.screens.AppCompatKoboActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.ObjectAlphaAnimator;

public abstract class AbstractContentFadeInActivity extends AppCompatKoboActivity {

    private View mRootView;

    @Bind(R.id.toolbar)
    Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The root is kept in a field because both the fade-in and the fade-out animate this same
        // view.
        mRootView = getLayoutInflater().inflate(getLayoutId(), null, false);

        setContentView(mRootView);

        animateActivityIn();

        // Binding must follow setContentView because the toolbar is looked up in the content view.
        // The toolbar is optional, hence the null check below.
        ButterKnife.bind(this);

        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title comes from the "Title" intent extra and is null when the extra is absent.
            setTitle(getIntent().getStringExtra("Title"));
        }
    }

    private void animateActivityIn() {
        ObjectAlphaAnimator objectAlphaAnimator = new ObjectAlphaAnimator(mRootView);
        objectAlphaAnimator.setRepeatCount(0);
        objectAlphaAnimator.setDuration(getAnimateInDuration());
        objectAlphaAnimator.fadeView(false);
    }

    @Override
    public String getTrackingPageName() {
        return null;
    }

    @Override
    public boolean doHomeButtonAction() {
        // Returning true marks the home action as handled; the actual finish waits for the 300 ms
        // fade-out.
        animateActivityOutAndFinish();
        return true;
    }

    protected void animateActivityOutAndFinish() {
        Runnable endAction = () -> finish();

        ObjectAlphaAnimator objectAlphaAnimator = new ObjectAlphaAnimator(mRootView);
        objectAlphaAnimator.setRepeatCount(0);
        objectAlphaAnimator.setDuration(300L);
        objectAlphaAnimator.setEndAction(endAction);
        objectAlphaAnimator.fadeView(true);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the activity closes only through finish at the end
        // of the fade.
        animateActivityOutAndFinish();
    }

    protected abstract int getLayoutId();

    protected int getAnimateInDuration() {
        return 300;
    }
}
