/*
 * Hosts a preference screen whose values live in the "DEBUG_PREFS" shared-preferences file.
 * onCreate creates a MainFragment, gives it a reference back to this page, and then calls the
 * container's onCreate. The fragment's own onCreate calls the subclass's loadPreferences. The
 * fragment gets its title from getPreferencesTitle. Page-view tracking is turned off.
 */
package com.mirivio.android.debug.screens;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.mirivio.android.screens.AbstractFragmentContainerActivity;
import com.mirivio.android.screens.SlideOutFragmentInterface;
import com.mirivio.android.tw.R;

public abstract class AbstractPreferencesPage extends AbstractFragmentContainerActivity {

    protected void onCreate(Bundle savedInstanceState) {
        // The fragment is created and linked before super.onCreate, so it is already in place when
        // the container's own onCreate runs.
        mCurrentFragment = new MainFragment();
        ((MainFragment) mCurrentFragment).setPrefsPage(this);

        super.onCreate(savedInstanceState);
    }

    protected String getPreferencesTitle() {
        return getString(R.string.page_settings_debug_options_title);
    }

    protected abstract void loadPreferences(PreferenceFragment fragment);

    public static class MainFragment extends PreferenceFragment implements SlideOutFragmentInterface {
        private AbstractPreferencesPage prefsPage;

        /**
         * This is the only place prefsPage is assigned.
         */
        private void setPrefsPage(AbstractPreferencesPage prefsPage) {
            this.prefsPage = prefsPage;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The file name is set before loadPreferences runs, so preferences the subclass
            // inflates read and write "DEBUG_PREFS" instead of the default shared preferences.
            getPreferenceManager().setSharedPreferencesName("DEBUG_PREFS");

            // A MainFragment created without setPrefsPage has a null prefsPage, so it loads no
            // preferences.
            if (prefsPage != null) {
                prefsPage.loadPreferences(this);
            }
        }

        public String getTitle() {
            return prefsPage.getPreferencesTitle();
        }

        public Fragment getFragment() {
            return this;
        }

        public android.support.v4.app.Fragment getSupportFragment() {
            return null;
        }
    }

    /**
     * Disables screen tracking.
     * @return false
     */
    @Override
    protected boolean trackPageViewOnCreate() {
        return false;
    }

    /**
     * No tracking name.
     * @return null
     */
    @Override
    public String getTrackingPageName() {
        return null;
    }

}
