/*
 * Builds a fresh signed-in user who has one note-with-LOL stat on a volume, and recomputes the
 * awards. It then ticks the user-awards checkbox on the wallpaper settings screen. Last, it checks
 * that a newly made wallpaper runner holds one award object. The stat, the reinitialize call and
 * the checkbox all come before the runner is built, because the field is read right after
 * construction.
 */
package com.mirivio.android.wallpaper;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.readinglife.awardsengine.AwardsEngine;
import com.mirivio.android.readinglife.statsengine.StatType;
import com.mirivio.android.readinglife.statsengine.StatsProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.wallpaper.awards.AwardsLiveWallpaperPrefActivity;
import com.mirivio.android.wallpaper.awards.AwardsLiveWallpaperRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

/** With "show only my awards" chosen on its settings page, the wallpaper shows the one award earned. */
@RunWith(RobolectricTestRunner.class)
public class AwardsWallpaperTest {

    @Test
    public void theWallpaperShowsTheAwardsEarned() throws Exception {
        FreshApp.init();
        UserProvider.getInstance().setUser(new User("reader-4", "key-4", "p@example.com", false));
        StatsProvider.instance().incrementStat(StatType.STAT_TYPE_NOTE_WITH_LOL, ContentType.Volume);
        // Awards are recomputed from the stat just recorded, so it can count before the runner
        // reads them.
        AwardsEngine.instance().reinitialize(false);

        Activity settings = Robolectric.buildActivity(AwardsLiveWallpaperPrefActivity.class).setup().get();
        CheckBoxPreference mine = (CheckBoxPreference) ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.fragment_container)).findPreference(settings.getString(R.string.awards_lw_pref_key_user_awards));
        // onClick is the path a tap takes into a CheckBoxPreference: it flips the checked state
        // and stores it.
        ReflectionHelpers.callInstanceMethod(mine, "onClick");

        // The second argument is null; only what the constructor sets up is checked.
        AwardsLiveWallpaperRunner runner = new AwardsLiveWallpaperRunner(RuntimeEnvironment.getApplication(), null);
        // objs is private, so it is read through reflection. One entry means just the earned award
        // is shown.
        assertEquals(1, ((Object[]) ReflectionHelpers.getField(runner, "objs")).length);
    }
}
