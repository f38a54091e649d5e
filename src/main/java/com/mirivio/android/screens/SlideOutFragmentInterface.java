package com.mirivio.android.screens;

import android.app.Fragment;

/**
 * A page that AbstractFragmentContainerActivity can host: either a framework fragment or a
 * support-library one, with the title shown in the toolbar.
 */
public interface SlideOutFragmentInterface {

    String getTitle();

    Fragment getFragment();

    android.support.v4.app.Fragment getSupportFragment();
}
