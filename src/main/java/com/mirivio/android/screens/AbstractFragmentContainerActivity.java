/*
 * Base screen that hosts a single fragment supplied by a subclass through mCurrentFragment, which
 * must be set before this onCreate runs, or the activity finishes at once. onCreate sets the
 * container layout, places the fragment, binds the views and makes the toolbar the action bar,
 * with the fragment's title and an up arrow. Activity results are forwarded to whichever fragment
 * kind is present, support or framework, before normal handling.
 */
package com.mirivio.android.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewStub;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.tw.R;

public abstract class AbstractFragmentContainerActivity extends AppCompatKoboActivity {

    @Bind(R.id.fragment_container_toolbar)
    Toolbar mToolbar;
    @Bind(R.id.tab_strip_shadow)
    ViewStub mTabStripShadow;
    protected SlideOutFragmentInterface mCurrentFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mCurrentFragment != null) {
            
            setContentView(R.layout.fragment_slide_out_container);  
            loadFragment(mCurrentFragment);

            // Binding must come after setContentView, because mToolbar and mTabStripShadow are
            // looked up in that layout.
            ButterKnife.bind(this);
            setSupportActionBar(mToolbar);
            getSupportActionBar().setTitle(mCurrentFragment.getTitle());
            final ActionBar supportActionBar = getSupportActionBar();
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            // Only devices before Lollipop inflate and show the shadow stub; newer devices leave
            // it uninflated.
            if (!DeviceFactory.INSTANCE.isLollipopOrLater()) {
                mTabStripShadow.inflate().setVisibility(View.VISIBLE);
            }
        } else {
            finish();
        }
    }

    private void loadFragment(SlideOutFragmentInterface theController) {
        // A support fragment takes priority when present; otherwise the framework fragment is
        // used, and each kind goes through its own fragment manager.
        if (theController.getSupportFragment() != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, theController.getSupportFragment()).commit();
        } else {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, theController.getFragment()).commit();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (mCurrentFragment != null) {
            if (mCurrentFragment.getSupportFragment() != null) {
                mCurrentFragment.getSupportFragment().onActivityResult(requestCode, resultCode, data);
            } else {
                mCurrentFragment.getFragment().onActivityResult(requestCode, resultCode, data);
            }
        }
        // The fragment receives the result first, then the activity's normal handling runs.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
