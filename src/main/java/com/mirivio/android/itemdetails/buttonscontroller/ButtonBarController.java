/*
 * Runs the item-details button bar for one content id: it creates a download controller and a view
 * controller, then binds the view controller's buttons to the layout with ButterKnife. Each
 * updateContent call builds a fresh ButtonBarContext inside an Observable, maps it to a
 * ButtonState with ButtonBarStateCalculator, and passes both to
 * ButtonBarViewController.updateLayout in the subscriber. Download callbacks and library content
 * updates re-run updateContent. AddToLibraryResponseHandler reloads the content holder after an
 * add-to-library message. onStopActivity ends the download status subscription.
 */
package com.mirivio.android.itemdetails.buttonscontroller;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import butterknife.ButterKnife;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.itemdetails.ItemDetailsDownloadController;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.RxHelper;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.Single;
import rx.schedulers.Schedulers;

public class ButtonBarController implements ItemDetailsDownloadController.ItemDetailsDownloadListener<Content>{
    private final ButtonBarViewController mViewController;
    private final ItemDetailsDownloadController mDownloadController;
    private ContentHolderInterface<Content> mContent;

    /**
     * The download controller is created first because the click listener factory receives it.
     * Binding must happen before any updateLayout, since the view controller's button fields stay
     * null until ButterKnife sets them.
     */
    public ButtonBarController(Activity parentActivity, String contentId, View buttonBarLayout) {
        mDownloadController = new ItemDetailsDownloadController(contentId, this);
        mViewController = new ButtonBarViewController(new ButtonClickListenerFactory(mDownloadController, this), parentActivity);

        ButterKnife.bind(mViewController, buttonBarLayout);
    }

    public void onStopActivity() {
        if(mDownloadController != null) {
            mDownloadController.unsubscribeFromDownloadStatusUpdates();
        }
    }

    /**
     * mContent is stored before the async work starts so that onDownloadStatusChanged can re-run
     * the update with the latest holder. Errors thrown while building the context or applying the
     * layout go to the RxHelper error action, which logs them with this class name.
     */
    public void updateContent(ContentHolderInterface<Content> content) {
        mContent = content;
        Observable.fromCallable(() -> new ButtonBarContext(content))
                .compose(RxHelper.<ButtonBarContext>getAsyncToUiTransformer())
                .subscribe(context -> {
                    ButtonState state = ButtonBarStateCalculator.getButtonState(context);
                    mViewController.updateLayout(content.getContent(), context, state);
                }, RxHelper.errorAction(ButtonBarController.class.getSimpleName(), "Error updating buttons' state"));
    }

    @Override
    public void onContentUpdated(LibraryItem<Content> content) {
        updateContent(content);
    }

    @Override
    public void onDownloadStatusChanged(DownloadStatus status) {
        // Update the buttons only when the download status can change how they look.
        if (status == null || status.isResumable() || status.isInProgress()) {
            updateContent(mContent);
        }
    }

    /**
     * Holds the controller only through a WeakReference, so a queued message does not keep it
     * alive; if the controller has been collected, the message is ignored.
     */
    static class AddToLibraryResponseHandler extends Handler {
        private final WeakReference<ButtonBarController> buttonBarController;
        private final String mContentId;

        AddToLibraryResponseHandler(ButtonBarController buttonBarController, String contentId) {
            this.buttonBarController = new WeakReference<>(buttonBarController);
            mContentId = contentId;

        }

        @Override
        public void handleMessage(final Message message) {
            final ButtonBarController controller = buttonBarController.get();
            if(controller != null) {
                // The content lookup runs on Schedulers.io(), and updateContent is then called
                // from that thread; the transformer inside updateContent decides where the layout
                // work happens.
                Single.fromCallable(() -> getContentHolder(message))
                      .subscribeOn(Schedulers.io())
                      .subscribe(controller::updateContent, e -> Log.e(ButtonBarController.class.getSimpleName(), "Error updating buttons' state", e));
            }
        }

        /**
         * Any message.what other than add_to_library_succeeded, including a failure, falls back to
         * the local content for mContentId.
         */
        private ContentHolderInterface<Content> getContentHolder(Message message) {
            // Use the library item once it was added, otherwise fall back to the local content
            return message.what == R.id.add_to_library_succeeded
                    ? SaxLiveContentProvider.getInstance().getLibraryItem(mContentId)
                    : SaxLiveContentProvider.getInstance().getLocalContent(mContentId, true);
        }
    }
}
