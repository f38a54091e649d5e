/*
 * Shows the reading stats screen: the most recently read volume with its progress and cover, plus
 * numeric stats in four collapsible sections. RetrieveStatsDataTask loads a StatsData result,
 * caches it in currentStatsData and passes it to populateStatsView. The first load shows a
 * spinner. Later refreshes come from broadcast intents, stats engine events and onResume, and all
 * of them pass through handleEvent, which allows at most one refresh every 5 seconds. Which
 * sections are collapsed is kept in settings as a bitmask. The view tree lives in one FrameLayout
 * and is rebuilt with initView when the orientation changes.
 */
package com.mirivio.android.readinglife.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.ContextMenuDelegate;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.readinglife.ReadingLifeActivityOptionsMenuDelegate;
import com.mirivio.android.readinglife.eventengine.EventParameterKey;
import com.mirivio.android.readinglife.statsengine.CalculatedStatsAggregate;
import com.mirivio.android.readinglife.statsengine.StatType;
import com.mirivio.android.readinglife.statsengine.StatsEngine;
import com.mirivio.android.readinglife.statsengine.StatsEngineListener;
import com.mirivio.android.readinglife.statsengine.StatsProvider;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;
import com.mirivio.android.screens.MainNavFragment;
import com.mirivio.android.screens.SlideOutFragmentInterface;
import com.mirivio.android.screens.VolumeContextMenuDelegate;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.AutofitTextView;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;
import com.mirivio.android.views.ProgressIndicatorBar;
import com.mirivio.android.views.ViewTagObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class StatsFragment extends MainNavFragment implements StatsEngineListener, SlideOutFragmentInterface {
    private static final String TAG = StatsFragment.class.getSimpleName();
    /**
     * Bit flags for the four sections, each a distinct power of two so they can be summed into one
     * int. For example, in-progress and on-average collapsed gives 2 + 8 = 10.
     */
    private final int TOTAL_READ_TIME_VIEW = 1;
    private final int IN_PROGRESS_VIEW = 2;
    private final int COMPLETED_VIEW = 4;
    private final int ON_AVERAGE_VIEW = 8;
    private SaxLiveContentProvider contentProvider;

    private FrameLayout main;
    private View spinnerView;
    private View statsContentView;

    private TextView bookTitleView;
    private TextView bookAuthorView;
    private TextView bookProgressView;
    private ProgressIndicatorBar bookProgressBar;
    private LinearLayout bookProgressBarContainer;
    private ImageView bookCoverView;
    private ImageView bookCoverOverlayView;


    private NumericStatsView totalReadTimeView;

    private NumericStatsView inProgressHoursReadView;
    private NumericStatsView inProgressPagesTurnedView;

    private NumericStatsView completedBooksView;
    private NumericStatsView completedPagesTurnedView;
    private NumericStatsView completedAwardsView;

    private NumericStatsView onAverageTimePerSession;
    private NumericStatsView onAverageHoursPerBookView;
    private NumericStatsView onAveragePagesPerHourView;
    private NumericStatsView onAveragePagesPerSession;

    private StatsContainerTitle totalReadTitle;
    private StatsContainerTitle inProgressTitle;
    private StatsContainerTitle completedTitle;
    private StatsContainerTitle onAverageTitle;

    /**
     * Bitmask last read from settings by setContainerStates; saveCollapsedState builds and stores
     * its own value from the titles' current state.
     */
    private int collapsedViews;

    /**
     * Elapsed-realtime timestamp of the last refreshData call; it starts at 0, so the first
     * handleEvent is never deferred.
     */
    private long prevEventProcessTime;
    /**
     * True while one deferred refresh is posted, so further events in the same window don't post
     * more.
     */
    private boolean isDelayingEventProcess;

    /**
     * Orientation recorded in onDestroy and compared in onCreateView when main is reused; -1 means
     * nothing has been recorded yet.
     */
    private int previousOrientation = -1;

    /**
     * A server stats response or a current-read change goes through handleEvent, so it is
     * throttled like engine events.
     */
    private BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "stats view received intent with action: " + intent.getAction());
            handleEvent();
        }
    };

    private ReadingLifeActivityOptionsMenuDelegate optionsMenuDelegate = new ReadingLifeActivityOptionsMenuDelegate();

    /**
     * Last result delivered while the fragment was added. It is used to repopulate after a view
     * rebuild, and it makes onActivityCreated skip the spinner load.
     */
    private StatsData currentStatsData;

    /**
     * Pairs the volume list (at most one entry, from createResult) with the stats computed for
     * that volume.
     */
    private static class StatsData {
        CalculatedStatsAggregate stats;
        List<Content> volumes;
    }

    /**
     * The flag goes into the arguments bundle, which the platform keeps when it recreates the
     * fragment.
     */
    public static StatsFragment createStatsFragment(boolean allowOptionsMenu) {
        StatsFragment fragment = new StatsFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("ALLOW_OPTIONS_MENU_BUNDLE_PARAM", allowOptionsMenu);
        fragment.setArguments(arguments);
        return fragment;
    }

    //
    // Lifecycle
    //

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        contentProvider = SaxLiveContentProvider.getInstance();
        // Loads with a spinner only when there is no cached result yet.
        if(currentStatsData == null){
            refreshData(true);
        }
        // Anonymous users are not registered with the engine, and onDestroy applies the same check
        // before removing the listener.
        if (!UserProvider.getInstance().isAnonymousUser()) {
            StatsEngine.instance().addListener(this);
        }

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SocialRequestHelper.STATS_AND_AWARDS_RESPONSE_RECEIVED_FROM_SERVER_ACTION);
        intentFilter.addAction("com.mirivio.android.tw.currentReadChangedAction");
        // Registered on the activity and unregistered in onDestroy, so events arrive for as long
        // as the fragment instance lives.
        getActivity().registerReceiver(mainReceiver, intentFilter);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // main is built once per fragment instance and returned again on later calls. It is
        // rebuilt only if the orientation differs from the one saved in onDestroy.
        if (main == null) {
            main = new FrameLayout(getActivity());
            main.setBackgroundColor(getResources().getColor(R.color.home_page_bg_color));
            initView();
        } else if (previousOrientation != getResources().getConfiguration().orientation) {
            reloadOnConfigurationChanged();
        }
        return main;
    }

    //
    // Options Menu
    //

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

        // The superclass handles the item first; the delegate is asked only when the superclass
        // did not consume it.
        if (!super.onOptionsItemSelected(item)) {
            return optionsMenuDelegate.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    //
    // View logic
    //

    private void initView(){
        // Inflates the layout into main and caches every child reference. This must run before
        // setContainerStates or populateStatsView, which use these fields. After removeAllViews it
        // runs again so the fields point at the new views.
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.stats_view, main);

        statsContentView = main.findViewById(R.id.stats_content);
        spinnerView = main.findViewById(R.id.progress_large);

        bookTitleView = (TextView) main.findViewById(R.id.stats_page_book_title);
        bookAuthorView = (TextView) main.findViewById(R.id.stats_page_book_author);
        bookProgressView = (TextView) main.findViewById(R.id.stats_page_overview_completed_text);
        bookProgressBar = (ProgressIndicatorBar) main.findViewById(R.id.stats_page_overview_completed_bar);
        bookProgressBarContainer = (LinearLayout) main.findViewById(R.id.stats_page_overview_completed_bar_container);
        bookCoverView = (ImageView) main.findViewById(R.id.stats_page_in_progress_book_cover);
        bookCoverOverlayView = (ImageView) main.findViewById(R.id.stats_page_in_progress_book_cover_overlay);

        totalReadTimeView = (NumericStatsView) main.findViewById(R.id.total_read_time);


        inProgressHoursReadView = (NumericStatsView) main.findViewById(R.id.in_progress_time_reading);
        inProgressPagesTurnedView = (NumericStatsView) main.findViewById(R.id.in_progress_pages_turned);

        AutofitTextView inProgressHoursReadValueView = (AutofitTextView)inProgressHoursReadView.findViewById(R.id.value);
        AutofitTextView inProgressPagesTurnedValueView = (AutofitTextView)inProgressPagesTurnedView.findViewById(R.id.value);
        // The value views of the two in-progress stats are grouped together, then the label views
        // likewise.
        AutofitTextView.group(inProgressHoursReadValueView, inProgressPagesTurnedValueView);

        AutofitTextView inProgressHoursReadLabelView = (AutofitTextView)inProgressHoursReadView.findViewById(R.id.label);
        AutofitTextView inProgressPagesTurnedLabelView = (AutofitTextView)inProgressPagesTurnedView.findViewById(R.id.label);
        AutofitTextView.group(inProgressHoursReadLabelView, inProgressPagesTurnedLabelView);

        completedBooksView = (NumericStatsView) main.findViewById(R.id.completed_books);
        completedPagesTurnedView = (NumericStatsView) main.findViewById(R.id.completed_pages_turned);
        completedAwardsView = (NumericStatsView) main.findViewById(R.id.completed_awards);
        View completedSectionHorizontalLineView =  main.findViewById(R.id.stats_completed_horizontal_dotted_lines);

        if (UserProvider.getInstance().isUserChild() || Application.IS_BOL_APP) {
            // Hide awards section if the user is a child user or if the app is BOL
            completedAwardsView.setVisibility(View.GONE);
            // The dotted separator is hidden together with the awards stat.
            completedSectionHorizontalLineView.setVisibility(View.GONE);
        }

        onAverageTimePerSession = (NumericStatsView) main.findViewById(R.id.on_average_minutes_per_session);
        onAverageHoursPerBookView = (NumericStatsView) main.findViewById(R.id.on_average_hours_per_book);
        onAveragePagesPerHourView = (NumericStatsView) main.findViewById(R.id.on_average_pages_per_hour);
        onAveragePagesPerSession = (NumericStatsView) main.findViewById(R.id.on_average_pages_per_session);

        totalReadTitle = (StatsContainerTitle) main.findViewById(R.id.total_read_time_title);
        inProgressTitle = (StatsContainerTitle) main.findViewById(R.id.in_progress_title);
        completedTitle = (StatsContainerTitle) main.findViewById(R.id.completed_title);
        onAverageTitle = (StatsContainerTitle) main.findViewById(R.id.on_average_title);

        // Each title is bound to the container it collapses before setContainerStates applies the
        // saved bits.
        totalReadTitle.setCollapsableView(main.findViewById(R.id.total_read_time));
        inProgressTitle.setCollapsableView(main.findViewById(R.id.in_progress_container));
        onAverageTitle.setBottomMarginHidden(getResources().getDimensionPixelSize(R.dimen.general_padding));

        completedTitle.setCollapsableView(main.findViewById(R.id.completed_container));
        onAverageTitle.setCollapsableView(main.findViewById(R.id.on_average_container));
        onAverageTitle.setBottomMarginHidden(getResources().getDimensionPixelSize(R.dimen.general_padding));
    }


    @Override
    public void onResume() {
        super.onResume();
        // Applies the saved collapse bits on every resume, after initView has created the titles.
        setContainerStates();

        // Anonymous users get no refresh on resume; they still get the initial load from
        // onActivityCreated.
        if (!UserProvider.getInstance().isAnonymousUser()) {
            handleEvent();
        }
    }


    /**
     * Reads the bitmask and collapses the title for each set bit. For example, a stored 5 has bits
     * 1 and 4 set, so the total-read-time and completed sections start collapsed.
     */
    private void setContainerStates() {
        collapsedViews = SettingsProvider.IntPrefs.STATS_COLLAPSED_VIEWS.get();

        totalReadTitle.setCollapsed((collapsedViews & TOTAL_READ_TIME_VIEW) > 0);
        inProgressTitle.setCollapsed((collapsedViews & IN_PROGRESS_VIEW) > 0);
        completedTitle.setCollapsed((collapsedViews & COMPLETED_VIEW) > 0);
        onAverageTitle.setCollapsed((collapsedViews & ON_AVERAGE_VIEW) > 0);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reloadOnConfigurationChanged();
    }

    /**
     * Saves the collapse state before removeAllViews discards the old titles, then rebuilds and
     * reapplies it to the new ones. With cached data, the content is shown at once. Without it,
     * the new layout's visibility stands until a task's onPostExecute.
     */
    private void reloadOnConfigurationChanged() {
        if (main != null){
            saveCollapsedState();
            main.removeAllViews();
            initView();
            setContainerStates();
            if (currentStatsData != null) {
                populateStatsView(currentStatsData);
                spinnerView.setVisibility(View.GONE);
                statsContentView.setVisibility(View.VISIBLE);
            }
        }
    }

    //
    // Tear down
    //

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is only logged.
            getActivity().unregisterReceiver(mainReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Error unregistering receiver", e);
        }
        if (!UserProvider.getInstance().isAnonymousUser()) {
            StatsEngine.instance().removeListener(this);
        }

        // Persists the collapse state and records the orientation, so onCreateView can tell
        // whether a reused main needs rebuilding.
        saveCollapsedState();
        previousOrientation = getResources().getConfiguration().orientation;
    }

    //
    // StatsEngineListener implementation
    //

    @Override
    public void onEventProcessed(Set<StatType> updatedStats, Map<EventParameterKey, Object> eventParams) {
        Log.d(TAG, "event occurred");
        // Which stats changed and the event parameters are ignored: any event triggers a refresh.
        // isAdded guards against a detached fragment, where getActivity in handleEvent would
        // return null.
        if (isAdded()) {
            handleEvent();
        }
    }

    private void handleEvent() {
        // Runs on the UI thread because the engine callback may come from elsewhere, and both the
        // views and the throttle fields are touched here.
        getActivity().runOnUiThread(() -> {
            long now = SystemClock.elapsedRealtime();
            // refresh at most once every 5 seconds; later events are deferred
            if (now - prevEventProcessTime < 5000L) {
                postDelayedEventProcess(now);
            } else {
                refreshData(false);
            }
        });
    }

    /**
     * Schedules one refresh at the end of the 5-second window. Continuing the example: 10000 +
     * 5000 - 12000 = 3000 ms delay, so it runs at 15000. Events that arrive while one is pending
     * are dropped, since that refresh covers them.
     */
    private void postDelayedEventProcess(long now) {
        if (!isDelayingEventProcess) {
            isDelayingEventProcess = true;
            main.postDelayed(() -> {
                // The flag is cleared before refreshing, so an event after this point can schedule
                // a new deferred refresh.
                isDelayingEventProcess = false;
                refreshData(false);
            }, prevEventProcessTime + 5000L - now);
        }
    }
    //call RetrieveStatsDataTask and keeps track of when we were last updated
    private void refreshData(boolean showSpinner) {
        Log.d(TAG, "refreshing stats");
        // The timestamp is taken when the task is submitted, not when it finishes, so the 5-second
        // window counts from the start of loading.
        prevEventProcessTime = SystemClock.elapsedRealtime();
        new RetrieveStatsDataTask(showSpinner).submit();
    }

    /**
     * Shows only volumes.get(0). An empty list hides the book info and stats and shows the
     * no-in-progress placeholder instead.
     */
    private void populateBookInfo(List<Content> volumes){
        if (!volumes.isEmpty()) {
            main.findViewById(R.id.stats_in_progress_book_info).setVisibility(View.VISIBLE);
            main.findViewById(R.id.stats_in_progress_book_stats).setVisibility(View.VISIBLE);
            main.findViewById(R.id.stats_no_in_progress_container).setVisibility(View.GONE);
            final Content latestVolume = volumes.get(0);

            bookTitleView.setText(latestVolume.getTitle());

            String author = latestVolume.getAuthor();
            // The "by" format is applied only when an author is present; otherwise the raw value
            // is set without it.
            if (author != null && author.length() != 0) {
                bookAuthorView.setText(String.format(getString(R.string.information_page_overview_by),
                        latestVolume.getAuthor()));
            } else {
                bookAuthorView.setText(latestVolume.getAuthor());
            }

            // Magazines hide the per-volume stats and progress. INVISIBLE, unlike GONE, keeps
            // their layout space.
            if (latestVolume.getType() == ContentType.Magazine) {
                main.findViewById(R.id.stats_in_progress_book_stats).setVisibility(View.GONE);
                bookProgressBarContainer.setVisibility(View.INVISIBLE);
                bookProgressView.setVisibility(View.INVISIBLE);
            } else {
                LibraryItem<Content> libItem = SaxLiveContentProvider.getInstance().getLibraryItem(latestVolume);
                double progress = libItem.getProgress();
                bookProgressView.setVisibility(View.VISIBLE);
                if (progress > 0) {
                    bookProgressBarContainer.setVisibility(View.VISIBLE);
                    // Progress is scaled by 100 and truncated by the int cast. For example, 0.456
                    // shows as 45 followed by the completed string.
                    bookProgressView.setText(String.format("%d %% %s", (int) (progress * 100), getString(R.string.completed)));
                } else {
                    //hide library item's progress bar without eliminating its padding
                    bookProgressBarContainer.setVisibility(View.INVISIBLE);
                    // Zero progress shows the "open" string instead of a percentage.
                    bookProgressView.setText(getString(R.string.open));
                }
                // The bar gets the raw progress value even when its container is hidden.
                bookProgressBar.setProgress((float)progress);
            }

            // The cover and tag are set when a local bitmap exists. Otherwise both are cleared.
            // The click listener is always reset to the new volume.
            final Bitmap coverBm = contentProvider.getLocalImage(new ImageConfig(latestVolume.getImageId(), ImageType.TabOrTOC), false);
            if (coverBm != null) {
                bookCoverView.setImageBitmap(coverBm);
                ViewTagObject tag = new ViewTagObject();
                tag.contentId = latestVolume.getId();
                tag.contentType = latestVolume.getType();
                bookCoverView.setTag(tag);
            } else {
                bookCoverView.setImageDrawable(null);
                bookCoverView.setTag(null);
            }
            // The activity and isAdded are checked at click time, because the listener can outlive
            // the attachment it was created under. The cover and its overlay share this listener,
            // and the open action passes through the storage check with its message.
            View.OnClickListener bookOpenClickListener = view -> {
                Activity activity = getActivity();
                if(isAdded() && activity!=null) {
                    Runnable successAction = () -> NavigationHelper.INSTANCE.loadContent(activity, latestVolume, null);
                    CharSequence message = activity.getString(R.string.usb_storage_message_for_opening_book);
                    UIHelper.INSTANCE.runIfStorageAvailable(successAction, activity, message, false);
                }
            };
            bookCoverView.setOnClickListener(bookOpenClickListener);
            bookCoverOverlayView.setOnClickListener(bookOpenClickListener);
        } else {
            main.findViewById(R.id.stats_in_progress_book_info).setVisibility(View.GONE);
            main.findViewById(R.id.stats_in_progress_book_stats).setVisibility(View.GONE);
            main.findViewById(R.id.stats_no_in_progress_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies each aggregate value into its view. Total read time goes through setDateValue,
     * in-progress minutes through setTimeValue, and awards pass both the completed and possible
     * counts.
     */
    private void populateStats(CalculatedStatsAggregate stats){
        totalReadTimeView.setDateValue(stats.getTotalMinutesRead());

        inProgressHoursReadView.setTimeValue(stats.getMinutesCurrentVolume());
        inProgressPagesTurnedView.setValue(stats.getPagesTurnedCurrentVolume());

        completedBooksView.setValue(stats.getNumBooksCompleted());
        completedPagesTurnedView.setValue(stats.getNumPageTurns());
        completedAwardsView.setValue(stats.getNumAwardsCompleted(), stats.getNumAwardsPossible());

        onAverageHoursPerBookView.setValue(stats.getHoursPerBook());
        onAverageTimePerSession.setValue(stats.getMinutesPerSession());
        onAveragePagesPerHourView.setValue(stats.getPagesPerHour());
        onAveragePagesPerSession.setValue(stats.getPagesPerSession());
    }

    private void saveCollapsedState() {
        // Null checks let this run before initView has created the titles. Summing distinct bits
        // equals OR-ing them; for example, total read time and completed collapsed stores 1 + 4 =
        // 5.
        int collapsedViews = 0;
        if (totalReadTitle != null && totalReadTitle.isCollapsed()) {
            collapsedViews += TOTAL_READ_TIME_VIEW;
        }
        if (inProgressTitle != null && inProgressTitle.isCollapsed()) {
            collapsedViews += IN_PROGRESS_VIEW;
        }
        if (completedTitle != null && completedTitle.isCollapsed()) {
            collapsedViews += COMPLETED_VIEW;
        }
        if (onAverageTitle != null && onAverageTitle.isCollapsed()) {
            collapsedViews += ON_AVERAGE_VIEW;
        }
        SettingsProvider.IntPrefs.STATS_COLLAPSED_VIEWS.put(collapsedViews);
    }

    /**
     * Requires the views from initView. It is called from onPostExecute and after a rebuild with
     * the cached data.
     */
    private void populateStatsView(StatsData data) {
        populateBookInfo(data.volumes);
        populateStats(data.stats);
    }

    @Override
    public String getTitle() {
        return Application.getContext().getString(R.string.reading_life_subnav_stats);
    }

    @Override
    public AnalyticsConstants.AnalyticPageView getTrackingEvent() {
        return AnalyticsConstants.AnalyticPageView.STATS;
    }

    /**
     * Callers receive this fragment through getSupportFragment; the platform-fragment accessor
     * yields null.
     */
    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public android.support.v4.app.Fragment getSupportFragment() {
        return this;
    }

    @Override
    public ContextMenuDelegate initContextMenuDelegate() {
        // Builds a volume context menu delegate for the hosting activity.
        return new VolumeContextMenuDelegate(getKoboActivity(), true);
    }

    /**
     * Helper class for populating the view with data. Handle async work of
     * retrieving the data objects, and display spinner if necessary
     */
    private class RetrieveStatsDataTask extends AsyncResultTask<StatsData> {

        private boolean showSpinner;

        public RetrieveStatsDataTask(boolean showSpinner){
            this.showSpinner = showSpinner;
        }
        @Override
        protected void onPreExecute() {
            // Only the initial load hides the content behind the spinner; throttled refreshes keep
            // the old numbers visible until the new ones arrive.
            if (showSpinner) {
                spinnerView.setVisibility(View.VISIBLE);
                statsContentView.setVisibility(View.GONE);
            }
        }

        @Override
        protected StatsData createResult() {
            StatsData result = new StatsData();
            // Asks for at most one most recently read volume.
            result.volumes = SaxLiveContentProvider.getInstance().getMostRecentlyReadVolumes(1, false);
            Content content = null;

            if (!result.volumes.isEmpty()) {
                content = result.volumes.get(0);
            }

            // fetch stats for this book volume
            result.stats = StatsProvider.instance().getCalculatedStatsAggregate(content);
            return result;
        }

        @Override
        protected void onPostExecute(StatsData result) {
            // A result that arrives after the fragment is detached is discarded entirely and never
            // cached.
            if (isAdded()) {
                currentStatsData = result;
                populateStatsView(result);
                spinnerView.setVisibility(View.GONE);
                statsContentView.setVisibility(View.VISIBLE);
            }
        }
    }
}
