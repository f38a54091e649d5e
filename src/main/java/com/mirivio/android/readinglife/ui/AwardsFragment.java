/*
 * Shows a shelf of award tiles and acts as the AwardSource for the detail carousel.
 * refreshAwardsList rebuilds the visible list from AwardsEngine in a background task.
 * refreshAwardListView then reconciles the shelf's child views on the UI thread, reusing tiles
 * that already show the same award at the same position, and redraws tile images in a further
 * background task. Refreshes run on resume, on engine updates for signed-in users, and on the
 * server stats-and-awards broadcast. The achievement id of the award open in the dialog is kept
 * across refreshes and saved state, so the dialog reopens on that award.
 */
package com.mirivio.android.readinglife.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.ContextMenuDelegate;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.readinglife.ReadingLifeActivityOptionsMenuDelegate;
import com.mirivio.android.readinglife.ReadingLifeImageCache;
import com.mirivio.android.readinglife.awardsengine.AwardsEngine;
import com.mirivio.android.readinglife.awardsengine.AwardsEngineListener;
import com.mirivio.android.readinglife.awardsengine.awards.Award;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;
import com.mirivio.android.screens.MainNavFragment;
import com.mirivio.android.screens.VolumeContextMenuDelegate;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.AwardsShelfLayout;
import com.mirivio.android.ui.UIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

public class AwardsFragment extends MainNavFragment implements AwardsEngineListener, AwardDetailCarousel.AwardSource {

    private static final String TAG = AwardsFragment.class.getSimpleName();
    /**
     * When true, every award from the engine is listed whatever its completion or the user type.
     */
    private static boolean SHOW_ALL_AWARDS = false; // enable this to show all awards for layout debugging.

    private SaxLiveContentProvider contentProvider;

    private View main;
    private AwardsShelfLayout awardListView;

    private AwardDetailCarouselDialog awardDetailCarouselDialog;
    /**
     * Replaced as a whole by refreshAwardsList with a synchronized list; readers lock the list
     * they hold. It stays null until the first build in onActivityCreated.
     */
    private List<Award> visibleAwards;

    private ReadingLifeActivityOptionsMenuDelegate optionsMenuDelegate = new ReadingLifeActivityOptionsMenuDelegate();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is inflated only once and returned again on later calls, so the shelf and its
        // tiles survive view recreation.
        if (main == null) {
            main = inflater.inflate(R.layout.awards, container, false);
            main.setFadingEdgeLength(0);
            awardListView = (AwardsShelfLayout) main.findViewById(R.id.awards_list);
        }
        return main;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        contentProvider = SaxLiveContentProvider.getInstance();

        // The first build runs on this thread, so restoreInstanceState below and the AwardSource
        // methods find a list.
        if (visibleAwards == null) {
            // build the list immediately when first created.
            refreshAwardsList();
        }

        // Anonymous users get no engine callbacks; their list updates only on resume and on the
        // broadcast.
        if (!UserProvider.getInstance().isAnonymousUser()) {
            AwardsEngine.instance().addListener(this);
        }

        //register for broadcast after server response
        IntentFilter filter = new IntentFilter(SocialRequestHelper.STATS_AND_AWARDS_RESPONSE_RECEIVED_FROM_SERVER_ACTION);
        getActivity().registerReceiver(receiver, filter);

        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenuDelegate.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        optionsMenuDelegate.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item) ? true : optionsMenuDelegate.onOptionsItemSelected(item);
    }

    @Override
    public void onAwardsUpdated(Set<Award> awards, int newlyCompleted) {
        if (isAdded()) {
            // The updated set limits which reused tiles are redrawn; isAdded drops callbacks that
            // arrive after detach.
            setupAwardsList(awards, null);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        refreshContents();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.e(TAG, "Error unregistering receiver", e);
        }

        AwardsEngine.instance().removeListener(this);
        // Cached badge bitmaps from AwardListItemImage are dropped with the fragment.
        ReadingLifeImageCache.INSTANCE.clear();
    }

    /**
     * The list is rebuilt off the UI thread; views and the follow-up action run only if the
     * fragment is still attached. A null awards set refreshes every tile. The action runs after
     * the views are updated, so it sees the new list.
     */
    private void setupAwardsList(final Set<Award> awards, final Runnable onAwardsListRefreshedAction) {
        new StatelessAsyncTask() {

            @Override
            protected void doTask() {
                refreshAwardsList();
            }

            @Override
            protected void onPostExecute() {
                if (isAdded()) {
                    refreshAwardListView(awards);

                    if (onAwardsListRefreshedAction != null) {
                        onAwardsListRefreshedAction.run();
                    }
                }
            }
        }.submit();
    }

    private void refreshAwardsList() {
        boolean isAnonymous = UserProvider.getInstance().isAnonymousUser();

        // A new list is filled and only then assigned, so readers see either the old list or the
        // complete new one.
        List<Award> newVisibleAwards = Collections.synchronizedList(new ArrayList<Award>());
        SortedSet<Award> awards = AwardsEngine.instance().getAllAwards();
        for (Award award : awards) {
            // Signed-in users see completed awards, everyone sees types visible when incomplete,
            // and listed awards for anonymous users have their progress reset to 0. So a completed
            // award whose type is hidden while incomplete is not listed for an anonymous user.
            if ((!isAnonymous && award.isComplete())
                    || award.getType().isVisibleWhenIncomplete()
                    || SHOW_ALL_AWARDS) {
                newVisibleAwards.add(award);
                if (isAnonymous) {
                    award.updateProgress(0.0);
                }
            }
        }
        visibleAwards = newVisibleAwards;
    }

    private void refreshAwardListView(Set<Award> awards) {
        int i = 0;

        List<AwardListItemView> viewsToRefresh = new ArrayList<>();
        synchronized (visibleAwards) {
            for (Award award : visibleAwards) {
                // reuse award views if possible
                AwardListItemView view;
                // A tile is reused only when the child at this index holds the same award object.
                // Otherwise a new tile is inserted and the old child shifts right. For awards
                // [A,B] over children [B], A is inserted at 0, then B matches at index 1.
                if (i < awardListView.getChildCount() && (view = (AwardListItemView) awardListView.getChildAt(i)).getAward() == award) {
                    // this view already shows the award, refresh it if needed
                    if (awards == null || awards.contains(award)) {
                        viewsToRefresh.add(view);
                    }
                } else {
                    // need to create new award view
                    view = new AwardListItemView(getActivity(), award);

                    view.setOnClickListener(v -> {
                        // The index is looked up at click time because later inserts and removals
                        // shift positions.
                        int index = awardListView.indexOfChild(v);
                        showAwardDetailCarouselDialog(index);
                    });

                    awardListView.addView(view, i);
                    viewsToRefresh.add(view);
                }
                i++;
            }
        }

        // remove rest of list
        while (awardListView.getChildCount() > i) {
            awardListView.removeViewAt(i);
        }

        // Execute the refresh on a background thread
        new StatelessAsyncTask() {

            @Override
            protected void doTask() {
                for (AwardListItemView view : viewsToRefresh) {
                    view.refresh();
                }
            }
        }.submit();
    }

    /**
     * Opens the carousel at the first visible award with a matching achievement id; a null id or
     * no match does nothing.
     */
    private void restoreDetailState(String achievementId) {
        if (achievementId != null){
            synchronized (visibleAwards) {
                for (int i = 0; i < visibleAwards.size(); i++) {
                    Award award = getAward(i);
                    if (award.getAchievementId().equals(achievementId)) {
                        showAwardDetailCarouselDialog(i);
                        break;
                    }
                }
            }
        }
    }

    private void refreshContents() {
        // We need to get the achievement id for the currently shown dialog on the ui thread,
        // then re-establish the awards list in a background thread,
        // then resume showing the dialog on the ui thread again

        final String[] ids = { null };
        if (awardDetailCarouselDialog != null && awardDetailCarouselDialog.isShowing()) {
            ids[0] = awardDetailCarouselDialog.getCurrentAchievementId();
        }

        // After the rebuild, the same award is found again by id, which may now be at a different
        // index.
        setupAwardsList(null, () -> restoreDetailState(ids[0]));
    }

    // BEGIN award detail state code

    private void restoreInstanceState(Bundle savedInstanceState) {
        // Uses the same key that onSaveInstanceState writes.
        String achievementId = savedInstanceState.getString("detailAwardAchievementId");
        restoreDetailState(achievementId);
    }

    /**
     * Remember the award shown in the detail dialog when saving our state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (awardDetailCarouselDialog != null && awardDetailCarouselDialog.isShowing()) {
            String currentAchievementId = awardDetailCarouselDialog.getCurrentAchievementId();
            outState.putString("detailAwardAchievementId", currentAchievementId);
        }
    }
    // END award detail state code

    // BEGIN award source code
    @Override
    public int getAwardCount() {
        return visibleAwards.size();
    }

    @Override
    public Award getAward(int index) {
        return visibleAwards.get(index);
    }

    private void showAwardDetailCarouselDialog(int index) {
        // The dialog is created once and reused; initWithIndex moves it to the chosen award.
        if (awardDetailCarouselDialog == null) {
            awardDetailCarouselDialog = new AwardDetailCarouselDialog(getActivity(), this);
        }
        awardDetailCarouselDialog.initWithIndex(index);
        UIHelper.INSTANCE.showDialogOnUIThread(getActivity(), awardDetailCarouselDialog);
    }
    // END award source code

    @Override
    public String getTitle() {
        return Application.getContext().getString(R.string.reading_life_subnav_awards);
    }

    @Override
    public AnalyticsConstants.AnalyticPageView getTrackingEvent() {
        return AnalyticsConstants.AnalyticPageView.AWARDS;
    }

    @Override
    public ContextMenuDelegate initContextMenuDelegate() {
        return new VolumeContextMenuDelegate(getKoboActivity(), true);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only this action triggers a refresh, and failures are logged so the receiver does
            // not throw.
            if (SocialRequestHelper.STATS_AND_AWARDS_RESPONSE_RECEIVED_FROM_SERVER_ACTION.equals(action)) {
                Log.d(TAG, "response with awards received from server");
                try {
                    refreshContents();
                } catch (Exception e) {
                    Log.e(TAG, "Unable to refresh contents after receive an award update event", e);
                }
            }
        }
    };
}
