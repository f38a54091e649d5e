/*
 * Shows a grid of recommendations on a store tab, filtered by a predicate that each subclass
 * supplies, with an empty state, a loading indicator and an optional taste-profile header in the
 * adapter. Three static flags are shared by every instance in the process. They track whether the
 * banner or the thank-you header is showing and whether the banner was ever offered. onCreateView,
 * onNewIntent, onResume and onStop change these flags, and onActivityCreated pushes them into the
 * adapter. Recommendations that arrive before the adapter exists are held back and added once the
 * activity is created, so callers need not time addAllRecs against the lifecycle.
 */
package com.mirivio.android.recommendations;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.internal.util.Predicate;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Recommendation;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.library.EmptyStateBuilder;
import com.mirivio.android.nativestore.StoreTabFragment;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.screens.SignInPurchaseDelegate;
import com.mirivio.android.screens.SlideOutFragmentInterface;
import com.mirivio.android.tw.R;
import com.mirivio.android.views.adapters.BaseContentListAdapter;
import com.mirivio.android.views.adapters.RecommendedViewAdapter;

import java.util.ArrayList;
import java.util.List;

abstract class AbstractRecommendationsFragment
    extends StoreTabFragment
    implements SlideOutFragmentInterface
{
    private static boolean isShowingThankYou;
    /**
     * Set here and never cleared in this class, so the banner is offered at most once per process,
     * even across fragment instances.
     */
    private static boolean hasShownBanner;
    private static boolean isShowingBanner;
    private LinearLayout emptyState;
    private View loadingState;
    /**
     * Recommendations that came before the adapter existed; onActivityCreated adds them.
     */
    private Iterable<Recommendation> pendingRecs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View main = super.onCreateView(inflater, container, savedInstanceState);

        // The lookup and empty-state setup run only while the field is null, so they happen once
        // per instance.
        if (emptyState == null) {
            emptyState = (LinearLayout)main.findViewById(R.id.library_shelf_empty_state);
            new EmptyStateBuilder(emptyState)
                    .setEmptyStateImage(R.drawable.empty_state_book_icon)
                    .setTitleText(R.string.recommendations_empty_state_title)
                    .setEmptyButton(R.string.browse_store, view -> NavigationHelper.INSTANCE.goToStore(getActivity()));
        }

        if (loadingState == null) {
            loadingState = main.findViewById(R.id.library_shelf_loading_state);
        }

        // Offers the banner only when the user should see the taste profile, nothing is already
        // showing and it was never offered before. It starts as the plain banner, not the
        // thank-you header.
        if (UserProvider.getInstance().shouldSeeTasteProfile() && !isShowingBanner && !hasShownBanner) {
            hasShownBanner = true;
            isShowingThankYou = false;
            isShowingBanner = true;
        }

        return main;
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        // Only the thank-you action is handled and any other intent is ignored. Both flags are set
        // even when there is no adapter yet, so onActivityCreated can apply them later.
        if (newIntent.getAction() != null && newIntent.getAction().equals("SHOW_TASTE_PROFILE_THANK_YOU_ACTION")) {
            isShowingThankYou = true;
            isShowingBanner = true;

            final RecommendedViewAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.setShowThankYouHeader(true);
                adapter.setShowHeader(true);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isShowingBanner || isShowingThankYou) {
            final RecommendedViewAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.setShowThankYouHeader(isShowingThankYou);
                adapter.setShowHeader(true);
            }
        }

        // The empty-state view is attached to the grid only when no header is showing, judged by
        // the flags at this moment.
        if (!isShowingBanner && !isShowingThankYou) {
            gridView.setEmptyStateView(emptyState);
        }
        // Pending recommendations go through addAllRecs so they are filtered, then the field is
        // cleared so they are not added twice.
        if (pendingRecs != null) {
            addAllRecs(pendingRecs);
            pendingRecs = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.recycler_grid_view;
    }

    @Override
    protected BaseContentListAdapter initAdapter() {
        return new RecommendedViewAdapter(getActivity());
    }

    @Override
    protected RecommendedViewAdapter getAdapter() {
        return (RecommendedViewAdapter)super.getAdapter();
    }

    void showLoadingState() {
        if (loadingState != null) {
            loadingState.setVisibility(View.VISIBLE);
        }
    }

    void hideLoadingState() {
        if (loadingState != null) {
            loadingState.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        RecommendedViewAdapter adapter = getAdapter();
        // Shows the continue prompt and logs the reminder page view when the banner is up, the
        // taste profile is unfinished and at least one question was answered. For example, 3
        // answered and not completed takes this branch, while 0 answered falls through to the next
        // check.
        if (isShowingBanner &&
            !SettingsProvider.BooleanPrefs.SETTINGS_HAS_COMPLETED_TASTE_PROFILE.get() &&
            SettingsProvider.IntPrefs.SETTINGS_NUM_TASTE_PROFILE_QUESTIONS_ANSWERED.get() > 0)
        {
            if (adapter != null) {
                adapter.setShowContinue(true);
            }
            Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.TASTE_PROFILE_REMINDER_BANNER);
        } else if (isShowingBanner && !UserProvider.getInstance().shouldSeeTasteProfile() && !isShowingThankYou) {
            if (adapter != null) {
                adapter.setShowHeader(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen after the user no longer needs the taste profile resets both flags;
        // hasShownBanner stays true, so the banner is not offered again.
        if (!UserProvider.getInstance().shouldSeeTasteProfile() && isShowingBanner) {
            RecommendedViewAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.setShowHeader(false);
            }
            isShowingThankYou = false;
            isShowingBanner = false;
        }
    }

    void removeRecommendationById(final String removedRecId) {
        RecommendedViewAdapter adapter = getAdapter();
        if (adapter != null) {
            // TextUtils.equals treats two nulls as equal, so a null id removes items whose id is
            // also null.
            adapter.removeItem(item -> TextUtils.equals(item.getId(), removedRecId));
        }
    }

    void clear() {
        RecommendedViewAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.clear();
        }
    }

    /**
     * Filtering happens only when the adapter exists. Otherwise the raw iterable is stored,
     * replacing any earlier pending batch, and it is filtered later in onActivityCreated.
     */
    void addAllRecs(Iterable<Recommendation> recommendations) {
        RecommendedViewAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.addAllRecs(filterRecommendations(recommendations));
        } else {
            pendingRecs = recommendations;
        }
    }

    abstract Predicate<Recommendation> getFilter();

    /**
     * Keeps the items for which the subclass predicate returns true, in input order; an empty
     * iterable yields an empty list.
     */
    private List<Recommendation> filterRecommendations(Iterable<Recommendation> allRecommendations) {
        Predicate<Recommendation> filter = getFilter();
        List<Recommendation> filtered = new ArrayList<Recommendation>();

        for (Recommendation recommendation : allRecommendations) {
            if (filter.apply(recommendation)) {
                filtered.add(recommendation);
            }
        }

        return filtered;
    }

    @Override
    public AnalyticsConstants.AnalyticPageView getTrackingEvent() {
        return AnalyticsConstants.AnalyticPageView.LIBRARY_RECOMMENDED;
    }

    /**
     * Callers reach this fragment through getSupportFragment; the framework Fragment accessor
     * returns null.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A new delegate handles each result, and only results it reports as unhandled reach the
        // superclass.
        SignInPurchaseDelegate delegate = new SignInPurchaseDelegate(
                getActivity(), null, new SignInPurchaseDelegate.SignInPurchaseDelegateAdapter(getActivity()), false
        );

        boolean handled = delegate.onActivityResult(requestCode, resultCode, data);
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
