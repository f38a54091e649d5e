/*
 * Acts as a launcher host for the app's widgets with Robolectric's ShadowAppWidgetManager. Widgets
 * are placed, the WidgetUpdateService starts the app queues are run in turn, and the resulting
 * views are inspected. The library test binds the stack's RemoteViewsService itself to read its
 * rows. The store tests drive the configuration dialog and the forward arrow, and check the tab
 * kept in WidgetPrefs per widget id. WidgetTest reuses widgets() and runUpdate(). StubServer is
 * stopped after every test.
 */
package com.mirivio.android.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.providers.api.onestore.responses.metadata.ReadingStatus;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.readingstate.ReadingStateDbProvider;
import com.mirivio.android.screens.SignedIn;
import com.mirivio.android.tw.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library and store widgets, placed and updated as the launcher host does. */
@RunWith(RobolectricTestRunner.class)
public class PlacedWidgetsTest {

    @After
    public void stop() {
        StubServer.stop();
    }

    /**
     * The shadow holds the placed widgets and their host views for the current application.
     */
    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** The system runs the widget updates that the app has started, in turn. */
    static void runUpdate() throws Exception {
        // At least one service start must be queued, because the do-while body runs first. With
        // none, update is null and the first check throws.
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        do {
            // Only starts of WidgetUpdateService are expected in the queue; any other service
            // fails the test.
            assertEquals(WidgetUpdateService.class.getName(), update.getComponent().getClassName());
            // The command runs with flags 0 and start id 1. settle(20) then lets its work finish
            // before the queue is read again, so any update this one starts is also run.
            Robolectric.buildService(WidgetUpdateService.class, update).create().startCommand(0, 1);
            SignedIn.settle(20);
        } while ((update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
    }

    @Test
    public void theLibraryStackListsTheSyncedBooks() throws Exception {
        SignedIn.start(true);
        // Placing the widget makes the app queue the update service that runUpdate then runs.
        int id = widgets().createWidget(CurrentlyReading4x1WidgetProvider.class, R.layout.widget_library);
        runUpdate();
        SaxLiveContentProvider books = SaxLiveContentProvider.getInstance();
        LibraryItem<Content> book = books.getLibraryItems(books.getLibraryContentsByRecentRead()).get(0);
        // The most recently read book is marked downloaded and its status set to Reading, so the
        // stack has a book to list.
        books.updateDownloadStatus(book.getContent().getId(), DownloadStatus.COMPLETE);
        ReadingStateDbProvider.getInstance().updateReadingStatus(book.getEntitlementId(), ReadingStatus.Reading, book.getReadingStatus());
        // as the launcher does: the widget's views in its host view, the stack's service bound, its rows loaded and asked for
        widgets().reconstructWidgetViewAsIfPhoneWasRotated(id);
        Intent bind = ((RemoteViewsAdapter) ((AdapterView<?>) widgets().getViewFor(id).findViewById(R.id.library_widget_item_stack)).getAdapter())
                .getRemoteViewsServiceIntent();
        // asSubclass fails at once if the Intent names a class that is not a RemoteViewsService.
        // The binder from onBind is turned into the factory interface with Stub.asInterface.
        IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(Robolectric.buildService(
                Class.forName(bind.getComponent().getClassName()).asSubclass(RemoteViewsService.class), bind).create().get().onBind(bind));
        // The factory loads its rows in onDataSetChanged, so this call must come before getCount
        // and getViewAt.
        factory.onDataSetChanged();
        assertTrue(factory.getCount() > 0);
        TextView percent = factory.getViewAt(0).apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.library_widget_percent_completed);
        // The first row's percent field shows the not-started string for this book.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_started), percent.getText().toString());
        // the rows have loaded, so the library's next update is scheduled again
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        LibraryWidgetStackViewBuilder.INSTANCE.postUpdate(RuntimeEnvironment.getApplication(), new int[] {id});
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void theStoreConfigurationStoresTheChosenCategoryAndFillsTheWidget() throws Exception {
        SignedIn.start(false);
        int id = widgets().createWidget(StoreWidgetProvider.class, R.layout.widget_store);
        // The starts queued by placing the widget are dropped, so the later runUpdate only runs
        // what the configuration queued, and fails if it queued none.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Activity config = Robolectric.buildActivity(PhoneStoreWidgetConfigurationActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 1 is the second category in the dialog's list; its index is what gets stored as the
        // widget's tab.
        shadowOf(dialog.getListView()).performItemClick(1);
        assertEquals(1, WidgetPrefs.getInstance().getStoreWidgetSelectedTab(id));
        // A host keeps a configured widget only when the activity ends with RESULT_OK and the
        // widget id in its result.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        runUpdate();
        assertNotNull(widgets().getViewFor(id));
    }

    @Test
    public void theStoreWidgetsForwardArrowTurnsItsOwnCategory() throws Exception {
        SignedIn.start(false);
        int id = widgets().createWidget(StoreWidgetProvider.class, R.layout.widget_store);
        // Tab 1 is stored before the first update, so the widget is drawn on that category.
        WidgetPrefs.getInstance().setStoreWidgetSelectedTab(1, id);
        runUpdate();
        widgets().getViewFor(id).findViewById(R.id.widget_store_title_fwd_button).performClick();
        // settle(2) lets the work the click starts finish before the stored tab is read.
        SignedIn.settle(2);
        // The forward arrow moves this widget's stored tab from 1 to 0.
        assertEquals(0, WidgetPrefs.getInstance().getStoreWidgetSelectedTab(id));
    }
}
