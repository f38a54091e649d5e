package com.mirivio.android.sideloading;

import com.mirivio.android.sideloading.screens.SideLoadingListAdapter;
import com.mirivio.android.sideloading.screens.SideLoadingPage;

/**
 * What an ImportSearchTask reports to: the side-loading page and the list its finds go into.
 */
public class ImportSearchContext {
    public final SideLoadingPage sideLoadingActivity;
    public final SideLoadingListAdapter listAdapter;

    public ImportSearchContext(SideLoadingPage sideLoadingActivity, SideLoadingListAdapter listAdapter) {
        this.sideLoadingActivity = sideLoadingActivity;
        this.listAdapter = listAdapter;
    }
}
