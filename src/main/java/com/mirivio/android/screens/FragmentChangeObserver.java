/*
 * Single shared instance that publishes which shelf type the main navigation is showing.
 * updateFragmentShowing emits only when the fragment is a ShelfFragment with a non-null shelf
 * type. Subscribers to shelfChanged get the most recent type at once and then each later change.
 */
package com.mirivio.android.screens;

import com.mirivio.android.library.LibraryListType;
import com.mirivio.android.library.ShelfFragment;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.Subject;

public class FragmentChangeObserver {

    public static final FragmentChangeObserver INSTANCE = new FragmentChangeObserver();

    /**
     * BehaviorSubject replays the latest value to new subscribers; toSerialized delivers
     * concurrent onNext calls one at a time.
     */
    private final Subject<LibraryListType, LibraryListType> mCurrentShelfChangedSubject = BehaviorSubject.<LibraryListType>create().toSerialized();

    private FragmentChangeObserver() {
    }

    public void updateFragmentShowing(MainNavFragment currentItem) {
        if (currentItem instanceof ShelfFragment) {
            final ShelfFragment currentFragment =(ShelfFragment) currentItem;
            final LibraryListType shelfType = currentFragment.getShelfType();
            if (shelfType != null) {
                mCurrentShelfChangedSubject.onNext(shelfType);
            }
        }
    }

    /**
     * Returns the subject typed as an Observable, so subscribers only read values through this
     * method.
     */
    public Observable<LibraryListType> shelfChanged() {
        return mCurrentShelfChangedSubject;
    }
}
