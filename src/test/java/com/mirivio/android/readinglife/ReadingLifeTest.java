/*
 * Tests that reading events reach both the awards engine and the stats page. The test signs in a
 * user and reinitializes the awards engine. Through EventEngineHelper it fires a reading session,
 * two page turns and a completed book for one Volume. It then checks that the FIRST_BOOK award is
 * complete and names the title. Last, it opens the main navigation screen on its reading page and
 * polls until the completed-books stat shows.
 */
package com.mirivio.android.readinglife;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.mirivio.android.content.User;
import com.mirivio.android.content.Volume;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.readinglife.awardsengine.AwardType;
import com.mirivio.android.readinglife.awardsengine.AwardsEngine;
import com.mirivio.android.readinglife.awardsengine.awards.Award;
import com.mirivio.android.readinglife.eventengine.EventEngineHelper;
import com.mirivio.android.screens.MainNavActivity;
import com.mirivio.android.screens.nav.MainNavType;
import com.mirivio.android.tw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading a book (open, page turns, finish) goes through the engines to the stats and awards pages. */
@RunWith(RobolectricTestRunner.class)
public class ReadingLifeTest {

    @Test
    public void readingShowsOnTheStatsPageAndEarnsTheFirstBookAward() throws Exception {
        FreshApp.init();
        UserProvider.getInstance().setUser(new User("reader-1", "key-1", "r@example.com", false));
        // Reinitialized after the user is set, so the awards it loads belong to this user.
        AwardsEngine.instance().reinitialize(false);
        Volume book = new Volume();
        book.setId("book-1");
        book.setTitle("Moby Dick");

        EventEngineHelper.INSTANCE.fireReadingSessionEvent(book);
        // Two turns of 60 each: they give the "2" checked for pages turned below.
        EventEngineHelper.INSTANCE.firePageTurnEvent(60, book);
        EventEngineHelper.INSTANCE.firePageTurnEvent(60, book);
        EventEngineHelper.INSTANCE.fireCompleteBookEvent(book);

        Award first = null;
        // Keeps the last FIRST_BOOK award found; if none exists, first stays null and the next
        // assertion throws.
        for (Award award : AwardsEngine.instance().getAllAwards()) {
            if (award.getType() == AwardType.FIRST_BOOK) {
                first = award;
            }
        }
        assertTrue(first.isComplete());
        assertTrue(first.getCompleteDescription().contains("Moby Dick"));

        Intent intent = NavigationHelper.INSTANCE.createMainNavIntent(RuntimeEnvironment.getApplication(), MainNavType.READING_ACTIVITY);
        Activity page = Robolectric.buildActivity(MainNavActivity.class, intent).setup().get();
        // Polls at most 50 times, 100 ms apart (about five seconds), idling the main looper so the
        // page's posted updates run.
        for (int i = 0; i < 50 && !"1".equals(value(page, R.id.completed_books)); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("1", value(page, R.id.completed_books));
        assertEquals("2", value(page, R.id.completed_pages_turned));
    }

    private static String value(Activity page, int statId) {
        // Reads each stat's inner value view's "text" field by reflection; the cast to Object
        // picks String.valueOf(Object), which gives "null" rather than failing on null.
        return String.valueOf((Object) ReflectionHelpers.getField(page.findViewById(statId).findViewById(R.id.value), "text"));
    }
}
