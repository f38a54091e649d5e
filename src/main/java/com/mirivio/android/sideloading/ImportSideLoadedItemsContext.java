/*
 * Holds the three values an import task needs in final fields set once in the constructor, so the
 * page, the delete choice and the progress handler cannot change while the task runs.
 */
package com.mirivio.android.sideloading;

import com.mirivio.android.sideloading.screens.SideLoadingPage;

/**
 * What an ImportSideLoadedItemsTask reports to, and whether it deletes each file once imported.
 */
public class ImportSideLoadedItemsContext {
    public final SideLoadingPage loadingActivity;
    public final boolean deleteEPubsAfterImport;
    /**
     * Passed separately from the page: the handler type is nested in SideLoadingPage but is not
     * read from it.
     */
    public final SideLoadingPage.ProgressHandler progressHandler;

    public ImportSideLoadedItemsContext(SideLoadingPage loadingActivity, boolean deleteEPubsAfterImport,
                                        SideLoadingPage.ProgressHandler progressHandler) {
        this.loadingActivity = loadingActivity;
        this.deleteEPubsAfterImport = deleteEPubsAfterImport;
        this.progressHandler = progressHandler;
    }
}
