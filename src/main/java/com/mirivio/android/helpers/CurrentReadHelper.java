/*
 * Tracks a single current-read library item in a lazily created singleton and announces when it
 * changes. onCurrentReadChanged chooses the new item, compares its id with the previous one, and
 * sends a notification with both ids and a cover path when they differ; it then refreshes the
 * current-read widgets. getCurrentRead recomputes when the field is null, and resetCurrentRead
 * clears it so the next read recomputes. No synchronization guards the field.
 */
package com.mirivio.android.helpers;

import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.download.DownloadInformation;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;
import com.mirivio.android.widget.WidgetHelper;

public class CurrentReadHelper {

    /**
     * The holder class is loaded on the first getInstance call, so the instance is created then,
     * once, under the JVM's class-initialization locking.
     */
    private static final class InstanceHolder {
        private static final CurrentReadHelper instance = new CurrentReadHelper();
    }

    private LibraryItem<? extends Content> currentRead;

    public static CurrentReadHelper getInstance() {
        return InstanceHolder.instance;
    }

    private CurrentReadHelper() {
    }

    public void initialize() {
        currentRead = SaxLiveContentProvider.getInstance().getMostRecentlyActiveContent();
    }

    public void onCurrentReadChanged() {
        onCurrentReadChanged(null);
    }

    public void onCurrentReadChanged(LibraryItem<? extends Content> newCurrentRead) {

        // For anonymous users nothing changes: the field, notifications and widgets are left as
        // they were.
        if (UserProvider.getInstance().isAnonymousUser()) {
            return;
        }

        final LibraryItem<? extends Content> prevCurrentRead = currentRead;
        
        boolean canBeCurrentRead = false;
        // The passed item is kept only when it is not ready to read and its download information
        // reports it openable; a null item, a ready item or missing download information all fall
        // back to the most recently active content.
        if (newCurrentRead != null && !newCurrentRead.getReadingStatus().isReadyToRead()) {
            final DownloadInformation downloadInformation = DownloadManager.getInstance().getDownloadInformationForVolume(newCurrentRead.getId());
            if (downloadInformation != null) {
                canBeCurrentRead = downloadInformation.isOpenable();
            }
        }

        if (canBeCurrentRead) {
            currentRead = newCurrentRead;
        } else {
            currentRead = SaxLiveContentProvider.getInstance().getMostRecentlyActiveContent();
        }

        // A change is a null-to-item, item-to-null or differing-id transition; when both are null
        // nothing is sent. The third clause reaches currentRead.getId() only when the second
        // failed, so currentRead is non-null there.
        if ((prevCurrentRead == null && currentRead != null) ||
            (prevCurrentRead != null && currentRead == null) ||
            (prevCurrentRead != null && !currentRead.getId().equals(prevCurrentRead.getId()))) {

            String newId = null;
            String prevId = null;
            String thumbnail = null;

            if (currentRead != null) {
                newId = currentRead.getId();
                final ImageConfig config = new ImageConfig(currentRead.getContent().getImageId(), ImageType.Cover);
                // The thumbnail is the saved cover path of the new item and stays null when there
                // is no current read.
                thumbnail = ImageHelper.INSTANCE.getImageSavePath(config);
            }
            if (prevCurrentRead != null) {
                prevId = prevCurrentRead.getId();
            }

            BookDataContentChangedNotifier.notifyCurrentReadChanged(Application.getContext(), newId, prevId, thumbnail);
        }

        // Widgets refresh whenever either the previous or the passed item is non-null, even if the
        // id did not change.
        if (prevCurrentRead != null || newCurrentRead != null) {
            WidgetHelper.INSTANCE.updateCurrentReadWidgets();
        }
    }

    public LibraryItem<? extends Content> getCurrentRead() {
        // For an anonymous user this still returns null, since onCurrentReadChanged returns early.
        if (currentRead == null) {
            onCurrentReadChanged();
        }
        return currentRead;
    }

    public void resetCurrentRead() {
        currentRead = null;
    }

    public void onMostRecentlyTouchedVolumesChanged() {
        WidgetHelper.INSTANCE.updateRecentBookWidget();
    }

}
