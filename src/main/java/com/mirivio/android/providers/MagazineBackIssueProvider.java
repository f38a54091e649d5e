/*
 * Returns a publication's back issues, serving them from the local content database when enough
 * are stored and otherwise fetching a page from the remote back-issue list, saving it and reading
 * the database again. getInstance hands out a shared instance, but the public constructor also
 * allows separate ones, and each instance opens its own database provider. Cover images are queued
 * for download only on the remote path.
 */
package com.mirivio.android.providers;

import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.PagedCollection;
import com.mirivio.android.providers.content.ContentDbProvider;
import com.mirivio.android.util.ImageDownloadTask;
import com.mirivio.android.util.ImageDownloader;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

import java.util.List;

public class MagazineBackIssueProvider {

    private ContentDbProvider database;
    private static MagazineBackIssueProvider instance;

    public MagazineBackIssueProvider() {
        database = new ContentDbProvider(Application.getContext());
    }

    public synchronized static MagazineBackIssueProvider getInstance() {
        if (instance == null) {
            instance = new MagazineBackIssueProvider();
        }

        return instance;
    }

    /**
     * Responsible for fetching back issues from the database or from the server
     * @param publicationId id of the publication whose back issues are wanted
     * @param numIssues: the number of issues you wish to retrieve
     * @return a list of back issues
     */
    public List<Content> getBackIssues(String publicationId, int numIssues) {

        // Stored issues are tried first. A list at least numIssues long is trimmed with subList,
        // which returns a view over the same list, and no network or image work happens.
        List<Content> magazines = database.getBackIssueMagazines(publicationId);

        if (magazines != null && magazines.size() >= numIssues) {
            magazines = magazines.subList(0, numIssues);
        } else {
            // The remote request always asks for the first page of 20 items, whatever numIssues
            // is.
            PagedCollection<Content> backIssues = OneStore.getInstance().getBackIssuesList(publicationId, 20, 0);
            if (backIssues != null) {
                magazines.addAll(backIssues.getItems());
            }

            database.saveContents(magazines);
            // Reading back after the save makes the result come from the database rather than from
            // the combined list built above.
            magazines = database.getBackIssueMagazines(publicationId);

            // Math.min keeps subList in range: with 4 rows stored and 10 requested, all 4 are
            // returned.
            magazines = magazines.subList(0, Math.min(numIssues, magazines.size()));
            queueImageDownloads(magazines);
        }

        return magazines;
    }

    /**
     * Queues one download per issue, built from the issue's image id with the TabOrTOC image type
     * and keyed by the issue id; a null list queues nothing.
     */
    private void queueImageDownloads(final List<Content> backIssues) {
        if (backIssues != null) {
            for (Content backIssue : backIssues) {
                ImageConfig imageConfig = new ImageConfig(backIssue.getImageId(), ImageType.TabOrTOC);
                ImageDownloadTask task = new ImageDownloadTask(imageConfig, false, backIssue.getId(), null, false);
                ImageDownloader.INSTANCE.getImage(task);
            }
        }
    }

}
