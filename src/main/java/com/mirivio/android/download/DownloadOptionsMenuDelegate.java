/*
 * Drives the pause-all and resume-all entries of a library screen's options menu.
 * onPrepareOptionsMenu hides both for anonymous users; otherwise it rebuilds the resume map from
 * the adapter, and in shelf-only mode the pause list too, showing each entry only when it has
 * something to act on. onOptionsItemSelected hands the work to background tasks that act on copies
 * of those collections, so shelf-only actions use whatever the last menu preparation collected.
 * Outside shelf-only mode, visibility comes from DownloadManager counts and the actions can reach
 * past the adapter's items.
 */
package com.mirivio.android.download;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.ContentPile;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.library.LibraryGridViewAdapter;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.tags.DefaultTagIds;
import com.mirivio.android.screens.nav.NavOptionsMenuDelegate;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DownloadOptionsMenuDelegate implements NavOptionsMenuDelegate {

	private Activity mActivity;
	private LibraryGridViewAdapter mAdapter;
	private boolean mDownloadCurrentShelfContentsOnly;
	/**
	 * Ids of volumes whose download is in progress; refilled only in shelf-only mode, so it stays
	 * empty otherwise.
	 */
	private List<String> mDownloadsToPause;
	/**
	 * Maps volume id to whether the content is a magazine; the LinkedHashMap keeps the adapter's
	 * order for the later queueDownloads call.
	 */
	private Map<String, Boolean> mDownloadsToResume;

	public DownloadOptionsMenuDelegate(Activity activity, LibraryGridViewAdapter adapter,
			boolean downloadCurrentShelfContentsOnly) {
		mActivity = activity;
		mAdapter = adapter;
		mDownloadCurrentShelfContentsOnly = downloadCurrentShelfContentsOnly;
		mDownloadsToPause = new ArrayList<>();
		mDownloadsToResume = new LinkedHashMap<>();
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean resumeAll;
        boolean pauseAll;

        boolean isAnonymous = UserProvider.getInstance().isAnonymousUser();
        if (isAnonymous) {
            menu.findItem(R.id.manage_downloads_pause_all_menu_item).setVisible(false);
            menu.findItem(R.id.manage_downloads_resume_all_menu_item).setVisible(false);
        } else {
            // Refreshed in both modes because downloadAll starts from this map even when it then
            // adds library-wide items.
            fetchDownloadsToResume();
            if (mDownloadCurrentShelfContentsOnly) {
                fetchDownloadsToPause();
                resumeAll = !mDownloadsToResume.isEmpty();
                pauseAll = !mDownloadsToPause.isEmpty();
            } else {
                // Across all content, visibility uses DownloadManager's paused and queued counts
                // instead of scanning the adapter.
                resumeAll = DownloadManager.getInstance().getPausedDownloadsSize() > 0;
                pauseAll = DownloadManager.getInstance().getDownloadQueueSize() > 0;
            }

            menu.findItem(R.id.manage_downloads_resume_all_menu_item).setVisible(resumeAll);
            menu.findItem(R.id.manage_downloads_pause_all_menu_item).setVisible(pauseAll);
        }
    }

	/**
	 * Flattens piles one level, skips sideloaded content and keeps only in-progress ids; a null
	 * adapter leaves the list empty after the clear.
	 */
	private void fetchDownloadsToPause() {
		// store all volume ids to pause in an instance list
		mDownloadsToPause.clear();
		if (mAdapter == null)
			return;

		List<ContentHolderInterface<Content>> data = mAdapter.getData();
		for (ContentHolderInterface<Content> listItem : data) {
			// A pile is never added itself; each member volume is checked on its own status.
			if (listItem instanceof ContentPile) {
				@SuppressWarnings("unchecked")
				Collection<LibraryItem<? extends Content>> volumes = (Collection<LibraryItem<? extends Content>>) ((ContentPile) listItem).getContents();
				for (LibraryItem<? extends Content> libraryItem : volumes) {
					Content pileItem = libraryItem.getContent();
					if (!pileItem.isSideloaded() && DownloadManager.getInstance().getDownloadStatusForVolume(pileItem.getId()).isInProgress()) {
						mDownloadsToPause.add(pileItem.getId());
					}
				}
			} else {
				if (!listItem.getContent().isSideloaded() && DownloadManager.getInstance().getDownloadStatusForVolume(listItem.getId()).isInProgress()){
					mDownloadsToPause.add(listItem.getId());
				}
			}
		}
	}

    /**
     * Same walk as fetchDownloadsToPause but selects resumable statuses; an id seen twice keeps
     * one entry holding the later magazine flag.
     */
    private void fetchDownloadsToResume() {
		// store all volume ids to resume in an instance list
		mDownloadsToResume.clear();
		if (mAdapter == null)
			return;

        List<ContentHolderInterface<Content>> data = mAdapter.getData();
        for (ContentHolderInterface<Content> listItem : data) {
            if (listItem instanceof ContentPile) {
                @SuppressWarnings("unchecked")
                Collection<LibraryItem<? extends Content>> volumes = (Collection<LibraryItem<? extends Content>>) ((ContentPile) listItem).getContents();
                for (LibraryItem<? extends Content> libraryItem : volumes) {
                    Content pileItem = libraryItem.getContent();
                    if (!pileItem.isSideloaded() && DownloadManager.getInstance().getDownloadStatusForVolume(pileItem.getId()).isResumable()) {
						mDownloadsToResume.put(pileItem.getId(), pileItem.getType() == ContentType.Magazine);
					}
                }
            } else {
                if (!listItem.getContent().isSideloaded() && DownloadManager.getInstance().getDownloadStatusForVolume(listItem.getId()).isResumable()) {
					mDownloadsToResume.put(listItem.getId(), listItem.getContent().getType() == ContentType.Magazine);
				}
            }
        }
    }


    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
			case R.id.manage_downloads_resume_all_menu_item: {
			    // downloadAll runs only as the callback of the storage check and then of
			    // show3GDownloadDialogIfNeeded with DownloadType.BOOKS.
			    UIHelper.INSTANCE.runIfStorageAvailable(() -> UIHelper.INSTANCE.show3GDownloadDialogIfNeeded(mActivity, () -> downloadAll(), null, DownloadType.BOOKS),
                        mActivity,
                        mActivity.getString(R.string.usb_storage_message_for_downloading_book),
                        false);
				break;
			}
			case R.id.manage_downloads_pause_all_menu_item: {
                pauseAllDownloads();
				break;
			}
			default: {
				// Returning false lets other menu handlers process ids this delegate does not own.
				result = false;
				break;
			}
		} 
		return result;
	}

    private void downloadAll() {
       // Copied on the calling thread so a later onPrepareOptionsMenu clearing the field cannot
       // change what the task queues.
       final Map<String, Boolean> downloadsToResume = new LinkedHashMap<>(mDownloadsToResume);
       new StatelessAsyncTask(){
           @Override
           protected void doTask() {
               // The library-wide scan runs only outside shelf-only mode and when there is no
               // adapter or its shelf is not ALL; for example, an adapter whose getShelf() is null
               // skips the scan and queues just the copied map.
               if (!mDownloadCurrentShelfContentsOnly && (mAdapter == null || (mAdapter.getShelf() != null && !TextUtils.equals(mAdapter.getShelf().getId(), DefaultTagIds.ALL)))) {
                   List<Content> allContents = SaxLiveContentProvider.getInstance().getLibraryContentsByRecentRead();
				   for (Content content : allContents) {
                       // containsKey keeps entries already taken from the adapter from being
                       // overwritten.
                       if (!content.isSideloaded() && !downloadsToResume.containsKey((content.getId())) && DownloadManager.getInstance().getDownloadStatusForVolume(content.getId()).isResumable()) {
						   downloadsToResume.put(content.getId(), content.getType() == ContentType.Magazine);
					   }
                   }
               }
               // With nothing resumable, no downloads are queued and no analytics event is sent.
               if (!downloadsToResume.isEmpty()) {
                   DownloadManager.getInstance().queueDownloads(downloadsToResume);
                   Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.DOWNLOAD_ALL_CONTENT);
               }
           }
       }.submit();
    }

    private void pauseAllDownloads() {
        // Snapshot taken before the task is submitted, as in downloadAll.
        final List<String> downloadsToPause = new ArrayList<>(mDownloadsToPause);
        new StatelessAsyncTask(){
            @Override
            protected void doTask() {
                try {
					// Outside shelf-only mode every active download is paused and the collected
					// list is ignored; in shelf-only mode an empty list does nothing.
					if(!mDownloadCurrentShelfContentsOnly) {
						DownloadManager.getInstance().pauseAllActiveDownloads();
					} else if (!downloadsToPause.isEmpty()) {
						DownloadManager.getInstance().pauseDownloads(downloadsToPause, true);
					}
				} catch (Exception e) {
					// getClass() here is the anonymous task class, so the tag carries its name.
					Log.e("Downloader|" + getClass().getSimpleName(), "Error pausing/resuming all downloads", e);
					DialogFactory.getGenericErrorDialog(mActivity, false).show(mActivity);
				}
            }
        }.submit();
	}
	
}
