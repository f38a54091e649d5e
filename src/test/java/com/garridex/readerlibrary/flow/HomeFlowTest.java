/*
 * Drives the home flow end to end under Robolectric. A fresh app with a signed-in session writes
 * its start tiles. A FlowAdapter loads those tiles into a FlowView that is set as an activity's
 * content, and the window is then measured and laid out at a fixed size. The checks read both the
 * adapter's items and the laid-out child views, so logging in, writing tiles, loading, idling the
 * main looper and layout must happen in that order before any assertion.
 */
package com.garridex.readerlibrary.flow;

import android.app.Activity;
import android.view.View;

import com.garridex.readerlibrary.flow.model.FlowTileType;
import com.garridex.readerlibrary.flow.ui.FlowAdapter;
import com.garridex.readerlibrary.flow.views.FlowView;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.User;
import com.mirivio.android.koboflow.TileUpdater;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.screens.home.DefaultCachingImageLoader;
import com.mirivio.android.util.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeFlowTest {

    /** The tiles the app writes at start for a signed-in user, laid out by the library's flow in two columns (the merch list tiles come and go with the store's lists). */
    @Test
    public void signedInUsersStartTilesAreLaidOutInColumns() throws Exception {
        FreshApp.init();
        // Login comes before addInitialTiles so that the tiles written are the ones for a
        // signed-in user.
        SessionManager.getInstance().login(new User("user-1", "key-1", "a@example.com", false), false, AnalyticsConstants.LoginType.Google);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new TileUpdater(activity).addInitialTiles(activity, System.currentTimeMillis());

        FlowView flow = new FlowView(activity);
        activity.setContentView(flow);
        FlowAdapter adapter = new FlowAdapter(activity, DefaultCachingImageLoader.getDefaultInstance());
        flow.setAdapter(adapter);
        adapter.loadData();
        // Runs whatever loadData queued on the main looper, so the adapter's count is final before
        // the view is measured.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // An exact 800 by 1200 pixel size gives the flow a definite width, and the two-column
        // assertion below holds for it. Without measure and layout, no child would have a left
        // edge to compare.
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 1200);

        // the app's own flow shows no search tile (not among its inclusions)
        for (int i = 0; i < adapter.getCount(); i++) {
            assertTrue(adapter.getItem(i).getType() != FlowTileType.SEARCH);
        }
        // Fails unless exactly one view under the flow carries the connect tile's text.
        tileShowing(flow, "Connect with Facebook");
        assertEquals(2, flow.getNumColumns());
        Set<Integer> lefts = new HashSet<>();
        for (int i = 0; i < flow.getChildCount(); i++) {
            lefts.add(flow.getChildAt(i).getLeft());
        }
        // Every adapter item must have a child view, and those children must sit at exactly two
        // distinct left edges. A one-column layout would give a single left edge.
        assertEquals(adapter.getCount(), flow.getChildCount());
        assertEquals(2, lefts.size());
    }

    /**
     * Collects the views below flow whose text contains the given string, matched
     * case-insensitively by Android, and requires exactly one. The text doubles as the failure
     * message.
     */
    private static void tileShowing(FlowView flow, String text) {
        ArrayList<View> texts = new ArrayList<>();
        flow.findViewsWithText(texts, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(text, 1, texts.size());
    }
}
