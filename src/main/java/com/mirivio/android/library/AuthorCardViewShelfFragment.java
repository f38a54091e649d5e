/*
 * Shows a shelf as cards through the author card adapter, passing null as its last argument.
 */
package com.mirivio.android.library;

public class AuthorCardViewShelfFragment extends CardViewShelfFragment {
    @Override
    protected LibraryCardViewAdapter initAdapter() {
        return new LibraryAuthorCardViewAdapter(getActivity(), shelf, this, null);
    }
}
