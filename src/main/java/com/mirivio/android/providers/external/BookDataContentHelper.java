/*
 * Turns library item changes into broadcasts through BookDataContentChangedNotifier, tagging each
 * broadcast with the names of the book lists the item belongs to. It also builds one-shot download
 * listeners that announce a purchase. Both notify methods share getListTypeNamesForContent, which
 * starts from ALL and adds MAGAZINES for magazines. It then adds at most one of BOOKS, PREVIEWS or
 * IM_READING, and adds FINISHED when reading is finished.
 */
package com.mirivio.android.providers.external;

import com.garridex.readerlibrary.content.BookListType;
import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.garridex.readerlibrary.util.DownloadListenerManager;
import com.garridex.readerlibrary.util.DownloadStatusListener;
import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.library.item.LibraryItem;

import java.util.ArrayList;

public class BookDataContentHelper {
	
	public static <T extends Content> void notifyBookAddedToList(LibraryItem<T> libraryItem, boolean dataFromSync) {
		ArrayList<String> libraryListNames = getListTypeNamesForContent(libraryItem);
		BookDataContentChangedNotifier.notifyBookAddedToList(
				Application.getContext(), 
				libraryItem.getId(), 
				libraryListNames,
				dataFromSync);
	}

	public static <T extends Content> void notifyBookRemoved(LibraryItem<T> libraryItem, boolean dataFromSync) {
		ArrayList<String> libraryListNames = getListTypeNamesForContent(libraryItem);
		BookDataContentChangedNotifier.notifyBookRemovedFromList(
				Application.getContext(), 
				libraryItem.getId(), 
				libraryListNames,
				dataFromSync);
	}	
	
	/**
	 * Branch order matters: a non-preview Volume always lands in BOOKS, so only non-preview items
	 * of other types can reach IM_READING. For example, a finished non-preview Volume gives [ALL,
	 * BOOKS, FINISHED], and a non-preview Magazine bookmarked past page one gives [ALL, MAGAZINES,
	 * IM_READING].
	 */
	private static <T extends Content> ArrayList<String> getListTypeNamesForContent(LibraryItem<T> libraryItem) {
		T content = libraryItem.getContent();
		
		ArrayList<String> libraryListNames = getListTypeNamesForContentType(content.getType());
		
		if (content.getType() == ContentType.Volume && !libraryItem.isPreview()) {
			libraryListNames.add(BookListType.BOOKS.name());
		} else if (libraryItem.isPreview()) {
			libraryListNames.add(BookListType.PREVIEWS.name());
		} else if (libraryItem.isBookmarkedNotAtFirstPage()) {
			libraryListNames.add(BookListType.IM_READING.name());
		}
		
		if (libraryItem.getReadingStatus().isFinished()) {
			libraryListNames.add(BookListType.FINISHED.name());
		}
		
		return libraryListNames;
	}
	
	private static ArrayList<String> getListTypeNamesForContentType(ContentType contentType) {
		// A fresh mutable list is returned so the caller can append more names.
		ArrayList<String> libraryListNames = new ArrayList<String>();		
		libraryListNames.add(BookListType.ALL.name());
		
		if (contentType == ContentType.Magazine) {
			libraryListNames.add(BookListType.MAGAZINES.name());
		}
		
		return libraryListNames;
	}

	//notify a book purchase once the book's download has ended
	public static DownloadStatusListener createNotifyPurchaseDownloadStatusListener(final String volId) {
		return new DownloadStatusListener() {			
			@Override
			public void onStatusChanged(String contentId, DownloadStatus status, DownloadProgress progress) {
				// The contentId argument is ignored; the captured volId is what gets reported and
				// unregistered.
				if(status.isEndOfDownload()) {
					BookDataContentChangedNotifier.notifyBookPurchased(Application.getContext(), volId);
					// The listener removes itself after the first end-of-download event, so it
					// never announces the purchase twice.
					DownloadListenerManager.getInstance().removeDownloadStatusListener(this, volId);
				}
				
			}
			
			@Override
			public void onOpenableChanged(String contentId, boolean isOpenable) {
				//not interested in this event
			}
		};
	}
}
