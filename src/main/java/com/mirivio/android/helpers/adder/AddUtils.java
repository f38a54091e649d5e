/*
 * Static helpers used while adding content to the library, most of them reading from an
 * AddContentToLibraryContext. They report the outcome to an optional Handler as a message id and
 * decide whether an EPUB already stored on the device covers the needed download level. They also
 * check library membership in the entitlements database, pick and show the result toast, and fire
 * the notifications that record an added book.
 */
package com.mirivio.android.helpers.adder;

import android.os.Handler;
import android.widget.Toast;

import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.providers.external.BookDataContentHelper;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.readinglife.eventengine.EventEngineHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.EPubUtil;

final class AddUtils {
    static void notifyHandler(boolean result, Handler handler) {
        if (handler != null) {
            // The message carries only its what field: add_to_library_succeeded or
            // add_to_library_failed.
            handler.sendEmptyMessage(result ? R.id.add_to_library_succeeded : R.id.add_to_library_failed);
        }
    }

    static  boolean hasNeededLevel(AddContentToLibraryContext context) {
        boolean result;
        // Highest level already stored for this content id, compared against the level the add
        // needs.
        int storedEpubLevel = EPubUtil.getInstance().getHighestExistingEPubLevel(context.getContent().getId());
        // subscription content always uses download level 3
        int downloadLevel = (SubscriptionProvider.getInstance().canUserObtainViaSubscription(context.getContent()) ?
                3 : context.getDownloadLevel());
        // Worked examples: stored 3 and needed 2 gives true, while stored 2 and needed 3 gives
        // false. A needed level of 0 always gives false, whatever is stored; subscription content
        // always needs 3, regardless of the context's level.
        if (storedEpubLevel >= downloadLevel && downloadLevel != 0) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    static boolean isInLibrary(AddContentToLibraryContext context) {
        return EntitlementsDbProvider.getInstance().isInLibrary(context.getContent().getId());
    }

    static void showToast(boolean success, AddContentToLibraryContext context){
        String message;
        if (success) {
            // Uses the context's own download level, not the level 3 that hasNeededLevel applies
            // to subscription content.
            message = AddUtils.getContentAddedToastText(context.getContent().getTitle(), context.getDownloadLevel(),
                    context.shouldDownload());
        } else { // failed
            // On failure the wording depends only on connectivity at the moment of the call.
            if (LiveContentRepository.getInstance().isConnected()){
                // connected but something else is wrong
                message = Application.getContext().getString(R.string.bookmarking_failed);
            } else { // offline
                message = Application.getContext().getString(R.string.add_book_failed_offline);
            }
        }

        UIHelper.INSTANCE.showMessageToast(message, Toast.LENGTH_LONG);
    }

    static String getContentAddedToastText(String contentTitle, int downloadLevel, boolean shouldDownload) {
        String toastText;
        // Levels 2 and 3 get fixed texts without the title. Any other level, such as 0 or 1,
        // formats the title into the text and picks the full-book wording when shouldDownload is
        // true.
        switch (downloadLevel) {
            case 2:
                toastText = Application.getContext().getString(R.string.bookmarking_preview_success_reading_list);
                break;
            case 3:
                toastText = Application.getContext().getString(R.string.added_to_reading_list);
                break;
            default:
                toastText = shouldDownload ?
                        Application.getContext().getString(R.string.bookmarking_full_book_success, contentTitle) :
                        Application.getContext().getString(R.string.bookmarking_success_reading_list, contentTitle);
        }
        return toastText;
    }

    /**
     * Fires three notifications in order: the event engine gets the content, the book data helper
     * gets the item, and the reader library notifier gets the content id.
     */
    static <T extends Content> void trackContentAdded(LibraryItem<T> libraryItem) {
        String contentId = libraryItem.getId();

        EventEngineHelper.INSTANCE.fireAddBookEvent(libraryItem.getContent());
        BookDataContentHelper.notifyBookAddedToList(libraryItem, false);
        BookDataContentChangedNotifier.notifyBookAddedToLibrary(Application.getContext(), contentId);
    }
}
