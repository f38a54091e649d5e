package com.mirivio.android.library;

import android.support.annotation.Nullable;
import android.support.v7.widget.ListPopupWindow;
import android.view.View;

import com.fernandocejas.frodo.annotation.RxLogObservable;
import com.jakewharton.rxbinding.view.RxView;
import com.mirivio.android.content.Shelf;
import com.mirivio.android.ftux.FilterFtePopup;
import com.mirivio.android.providers.settings.SettingsProvider.BooleanPrefs;
import com.mirivio.android.screens.FragmentChangeObserver;
import com.mirivio.android.ui.Filterable;
import com.mirivio.android.util.RxHelper;
import com.mirivio.android.views.SortHeaderViewHolder;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import static com.mirivio.android.providers.settings.SettingsProvider.BooleanPrefs.SETTINGS_HAS_SHOWN_FILTER_FTE;
import static com.mirivio.android.util.RxHelper.errorAction;
import static com.mirivio.android.util.RxHelper.getAsyncToUiTransformer;

/**
 * Encapsulates the business logic for when the filters First-Time Experience (FTE) balloon popup should be
 * displayed and is responsible for actually showing it.
 * This takes into account the timing of other similar FTE popups and ensures the right timing (e.g. "show this one
 * after this other one is dismissed and only show it one time when the user lands on the All Items screen).
 */
class FilterFteController {
    /**
     * May be null. showFilterFteIfNeeded then returns before anything reads the shelf type, so
     * getFullscreenFteBackingPreference never sees a null shelf.
     */
    @Nullable private final Shelf mShelf;
    /**
     * Kept so a new wait for the fullscreen preference replaces the previous one, and so
     * unsubscribe() can cancel it.
     */
    @Nullable private Subscription mFilterFteSubscription;
    @Nullable private Subscription mAnchorIsVisibleSubscription;

    FilterFteController(@Nullable Shelf shelf) {
        mShelf = shelf;
    }

    /**
     * Does nothing once the filter FTE flag is set, or when filterable or the shelf is null. The
     * shelf type must be BOOKS_TAB, otherwise getFullscreenFteBackingPreference throws
     * IllegalStateException.
     */
    void showFilterFteIfNeeded(SortHeaderViewHolder sortHeaderView, Filterable filterable,
                               ListPopupWindow filterSpinner) {
        /*
         * Filters FTE should only show ONCE, ever! If the user has seen it, bail.
         */
        if (SETTINGS_HAS_SHOWN_FILTER_FTE.get() || filterable == null || mShelf == null) {
            return;
        }

        final FilterFtePopup filterFtePopup = new FilterFtePopup(sortHeaderView.getAnchorView(), filterSpinner);
        tryToShowFiltersFte(filterFtePopup, getFullscreenFteBackingPreference());
    }

    private void tryToShowFiltersFte(final FilterFtePopup filterFtePopup,
                                     BooleanPrefs fullscreenFtePersistencePref) {
        // This runs again from waitAndShowAfterFullscreenFte once the preference turns true, so
        // that path also ends up here.
        if (fullscreenFtePersistencePref.get()) {
            /* The fullscreen FTEs has already been shown, so we can show the filters FTE right away. */
            waitAndShowWhenAnchorIsVisible(filterFtePopup);
        } else {
            /*
             * The fullscreen FTE has to be shown first, so we'll wait to show the filters FTE until after the
             * fullscreen FTE persistence preference is set to true.
             */
            waitAndShowAfterFullscreenFte(filterFtePopup, fullscreenFtePersistencePref);
        }
    }

    private void waitAndShowWhenAnchorIsVisible(final FilterFtePopup filterFtePopup) {
        final View anchorView = filterFtePopup.getAnchorView();
        if (anchorView == null) {
            return;
        }

        // Drops any earlier draw watcher first, so repeated calls never leave two watchers that
        // could each show the popup.
        RxHelper.unsubscribe(mAnchorIsVisibleSubscription);
        mAnchorIsVisibleSubscription = anchorViewVisible(anchorView)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((unused) -> filterFtePopup.show(),
                           errorAction(FilterFteController.class.getSimpleName(), "Error showing filters FTE"));
    }

    @RxLogObservable
    private Observable<Void> anchorViewVisible(View anchorView) {
        // Emits on every draw pass of the anchor. The takeWhile ends the stream once the filter
        // FTE flag is true, so later draws show nothing.
        return RxView.draws(anchorView)
                .takeWhile(unused -> !SETTINGS_HAS_SHOWN_FILTER_FTE.get()) // Guard for taking only the first.
                .subscribeOn(AndroidSchedulers.mainThread())
                /*
                 * Only let this observable continue if the supplied value from the observable is true.
                 * In this case, we want this to continue only if the latest changed shelf is the shelf that this
                 * adapter controls.
                 */
                .withLatestFrom(FragmentChangeObserver.INSTANCE.shelfChanged()
                                                               .map(libraryListType -> mShelf != null &&
                                                                                       libraryListType ==
                                                                                       mShelf.getType())
                                                               .subscribeOn(Schedulers.io()),
                                (o, shelfShowing) -> shelfShowing)
                .filter(shouldShowFte -> shouldShowFte)
                // Map to a value that doesn't take into account (ignores) the FragmentChange Observable value.
                .map(unused -> null);
    }

    private void waitAndShowAfterFullscreenFte(final FilterFtePopup filterFtePopup, BooleanPrefs
            fullscreenFtePersistencePref) {
        RxHelper.unsubscribe(mFilterFteSubscription);
        // The subscription stays open after the first true value. Each further true value
        // re-enters tryToShowFiltersFte, which replaces the anchor watcher rather than adding one.
        mFilterFteSubscription = preferenceChangesToTrue(fullscreenFtePersistencePref)
                .subscribe((newValue) -> tryToShowFiltersFte(filterFtePopup, fullscreenFtePersistencePref),
                           errorAction(LibraryGridViewAdapter.class.getSimpleName(),
                                       "Error when trying to show the filters FTE pop-up"));
    }

    @RxLogObservable
    private Observable<Boolean> preferenceChangesToTrue(BooleanPrefs fullscreenFtePersistencePref) {
        // Only true values pass, so a preference still false never triggers the filters FTE.
        return fullscreenFtePersistencePref.changes(false)
                .compose(getAsyncToUiTransformer())
                .filter((newValue) -> newValue);
    }

    /**
     * Retrieves the settings preference that will have to be set to true for the filters FTE to start showing.
     */
    private BooleanPrefs getFullscreenFteBackingPreference() {
        // BOOKS_TAB is the only shelf type with a backing preference. Any other type throws.
        switch (mShelf.getType()) {
            case BOOKS_TAB:
                return BooleanPrefs.SETTINGS_HAS_SHOWN_ALL_ITEMS_FTE;
            default:
                throw new IllegalStateException("Filters FTE shouldn't be shown for this shelf type.");
        }
    }

    /**
     * Cancels both pending waits, so no popup is shown after this call.
     */
    void unsubscribe() {
        RxHelper.unsubscribe(mFilterFteSubscription);
        RxHelper.unsubscribe(mAnchorIsVisibleSubscription);
    }
}
