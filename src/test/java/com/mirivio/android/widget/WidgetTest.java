/*
 * Covers the 1x1 current-reading widget in three ways. It is placed and updated through
 * PlacedWidgetsTest's helpers. It is built straight into RemoteViews for a book without a cover.
 * It is placed after an update run that found no widget. The first and last tests start the
 * signed-in app, the middle one only resets it with FreshApp.init, and StubServer is stopped after
 * each.
 */
package com.mirivio.android.widget;

import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.screens.SignedIn;
import com.mirivio.android.tw.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @After
    public void stop() {
        StubServer.stop();
    }

    @Test
    public void aPlacedCurrentReadingWidgetIsFilledByTheUpdateService() throws Exception {
        SignedIn.start(true);
        int id = PlacedWidgetsTest.widgets().createWidget(CurrentlyReading1x1WidgetProvider.class, R.layout.currently_reading_small_widget);
        PlacedWidgetsTest.runUpdate();
        assertNotNull(PlacedWidgetsTest.widgets().getViewFor(id).findViewById(R.id.book_cover));
    }

    @Test
    public void theSmallWidgetShowsTheTitleOfABookWithoutACover() throws Exception {
        FreshApp.init();
        Volume book = new Volume();
        book.setTitle("A Plain Logbook");
        // The layout id comes from the builder, so the ids looked up below are the ones the widget
        // uses.
        RemoteViews views = new RemoteViews(RuntimeEnvironment.getApplication().getPackageName(), CurrentReadingWidgetBuilder.INTSTANCE.getLayoutId());
        // The Volume has a title and no cover, so the builder shows the default cover's title and
        // author block.
        CurrentReadingWidgetBuilder.INTSTANCE.setBookTitleAndAuthorVisibleForView(views, book);
        // apply inflates the layout and replays the recorded actions, so the visibility and text
        // can be checked on real views.
        View widget = views.apply(RuntimeEnvironment.getApplication(), null);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.default_cover_title_and_author).getVisibility());
        assertEquals("A Plain Logbook", ((TextView) widget.findViewById(R.id.default_cover_book_title)).getText().toString());
    }

    @Test
    public void anUpdateWithNoWidgetPlacedLetsAWidgetPlacedLaterBeUpdated() throws Exception {
        SignedIn.start(false);
        // The update runs with no widget placed. The loop then runs every queued update service,
        // settling for 2 after each start, until none is left.
        WidgetHelper.INSTANCE.updateWidgets(false);
        for (Intent update; (update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; SignedIn.settle(2)) {
            Robolectric.buildService(WidgetUpdateService.class, update).create().startCommand(0, 1);
        }
        PlacedWidgetsTest.widgets().createWidget(CurrentlyReading1x1WidgetProvider.class, R.layout.currently_reading_small_widget);
        // A widget placed after that empty run must still get an update service started.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
