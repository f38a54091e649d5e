/*
 * Builds and drives one item-details tab that shows either a content list or an empty-state panel,
 * and the panel offers a download button while the item cannot be opened yet. A caller first
 * inflates the container with getView, which stores the child views in fields that every later
 * method uses, so getView must run before setAdapter, setupState or any download callback.
 * onContentLoaded connects the download button to a new ItemDetailsDownloadController, which
 * reports back through the listener methods. Those methods forward to the owner's listener and
 * then refresh the download widgets. setupState chooses between the undownloaded panel, the plain
 * empty message and the list.
 */
package com.mirivio.android.itemdetails;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.screens.BaseListAdapter;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.CompoundButton;

/**
 * Controller for the different states of the item details information tabs
 */
class ItemDetailsTabStateController implements ItemDetailsDownloadController.ItemDetailsDownloadListener<Content> {
    /**
     * Root returned by getView; each getView call replaces it together with every view field
     * below, so they all belong to the same inflated tree.
     */
    private ViewGroup mContainer;
    /**
     * The empty panel and the list are always toggled to opposite visibilities by
     * setEmptyStateVisible.
     */
    private View mEmptyState;
    private View mList;

    // empty state
    private TextView mMessageAboveButton;
    /**
     * Its click listener is only set in onContentLoaded, so until then this class attaches no
     * action to it.
     */
    private CompoundButton mDownloadButton;
    private View mLoadingSpinner;

    // empty tab message
    private TextView mMessageBelowImage;
    private ImageView mEmptyStateImage;

    /**
     * Stays null until onContentLoaded, which is why onDestroyActivity checks it before
     * unsubscribing.
     */
    private ItemDetailsDownloadController mDownloadController = null;
    private Activity mContext;
    /**
     * Owner's listener; both download callbacks reach it before this class updates its own
     * widgets.
     */
    private final ItemDetailsDownloadController.ItemDetailsDownloadListener mIddListener;
    /**
     * String resource shown above the download button while the content is not downloaded.
     */
    private final int mUndownloadedMsgId;

    /**
     * A value of -1 means showEmptyState hides the below-image message.
     */
    private int mEmptyStateMsgId;
    /**
     * A value of -1 means showEmptyState hides the image.
     */
    private int mEmptyStateImgSrcId;

    ItemDetailsTabStateController(Activity context, ItemDetailsDownloadController.ItemDetailsDownloadListener iddListener, int emptyStateMsgId, int emptyStateImgSrcId, int undownloadedMsgId){
        mContext = context;
        mIddListener = iddListener;
        mEmptyStateMsgId = emptyStateMsgId;
        mEmptyStateImgSrcId = emptyStateImgSrcId;
        mUndownloadedMsgId = undownloadedMsgId;
    }

    /**
     * Inflates the content list container and the default empty state view, without an adapter
     */
    ViewGroup getView() {
        return getView(null, R.layout.book_details_tab_empty);
    }

    /**
     * Inflates the content list container and the default empty state view, using the given adapter
     */
    ViewGroup getView(ListAdapter adapter) {
        return getView(adapter, R.layout.book_details_tab_empty);
    }

    /**
     * Inflates the container with no parent, then inflates emptyLayout attached inside it, so the
     * empty-state views can be found by id under mContainer. Both layouts must provide these ids,
     * because the lookups on mEmptyState would throw if epub_content_empty were absent.
     */
    private ViewGroup getView(ListAdapter adapter, int emptyLayout) {
        final LayoutInflater inflater = (LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContainer = (ViewGroup)inflater.inflate(R.layout.epub_content_list_container, null);
        inflater.inflate(emptyLayout, mContainer, true);

        mEmptyState = mContainer.findViewById(R.id.epub_content_empty);
        mList = mContainer.findViewById(R.id.list_view);

        mDownloadButton = (CompoundButton)mEmptyState.findViewById(R.id.download_button);
        mMessageAboveButton = (TextView)mEmptyState.findViewById(R.id.message_above_button);
        mMessageBelowImage = (TextView)mEmptyState.findViewById(R.id.message_below_image);
        mLoadingSpinner = mEmptyState.findViewById(R.id.loading_spinner);
        mEmptyStateImage = (ImageView)mEmptyState.findViewById(R.id.empty_state_image);

        setTabStripShadow();

        // With a null adapter, the tab still ends up showing the empty panel.
        setAdapter(adapter);

        return mContainer;
    }

    /**
     * Sets the given ListAdapter on the full text list view
     */
    void setAdapter(ListAdapter adapter) {
        // This call checks isEmpty only once, so the panel reflects the adapter's contents at this
        // moment.
        if (adapter != null) {
            final ListView containerListView = (ListView)mContainer.findViewById(R.id.list_view);
            containerListView.setAdapter(adapter);
            setEmptyStateVisible(adapter.isEmpty());
        } else {
            setEmptyStateVisible(true);
        }
    }

    /**
     * Shows or hides the empty state view and list view
     */
    void setEmptyStateVisible(boolean visible) {
        // Passing true shows the panel and sets the list to GONE, removing it from layout; passing
        // false does the reverse.
        mEmptyState.setVisibility(visible ? View.VISIBLE : View.GONE);
        mList.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    void onContentLoaded(Content content){
        // The controller is keyed by the content id and uses this class as its listener. The
        // button receives that controller's toggle listener.
        mDownloadController = new ItemDetailsDownloadController(content.getId(), this);
        mDownloadButton.setOnClickListener(mDownloadController.getDownloadToggleClickListener(content, mContext));
    }

    /**
     * Updates the empty state view according to chapter and download status
     */
    void setupState(ContentHolderInterface<Content> content, BaseListAdapter adapter) {
        // Null content leaves every view untouched.
        if (content != null) {
            // The status is fetched on every non-null call but is only used in the undownloaded
            // branch.
            final DownloadStatus downloadStatus = DownloadManager.getInstance().getDownloadStatusForVolume(content
                    .getId());
            // A null adapter counts as empty.
            final boolean showEmptyState = adapter == null || adapter.isEmpty();
            final boolean undownloaded = !BookHelper.isOpenable(content.getId());

            // The undownloaded state takes priority over the empty state. For example,
            // undownloaded content with a three-item adapter still shows the panel with the
            // download prompt, because the visibility below ORs both flags.
            if (undownloaded) {
                updateUndownloadedState(downloadStatus);
            } else if (showEmptyState) {
                showEmptyState();
            }
            setEmptyStateVisible(showEmptyState || undownloaded);
        }
    }

    public void onDestroyActivity() {
        if (mDownloadController != null){ mDownloadController.unsubscribeFromDownloadStatusUpdates(); }
    }

    @Override
    public void onContentUpdated(LibraryItem<Content> item) {
        mIddListener.onContentUpdated(item);
    }

    @Override
    public void onDownloadStatusChanged(DownloadStatus status) {
        // Forwards the status first, then refreshes the panel's download widgets.
        mIddListener.onDownloadStatusChanged(status);
        updateUndownloadedState(status);
    }

    /**
     * Hides the image and the below-image message. Then, for any non-null status other than
     * COMPLETE, it switches between two looks: idle shows the prompt, the download_item text and
     * the start icon; in progress shows the spinner, the downloading text, the pause icon and the
     * alpha accent background.
     */
    private void updateUndownloadedState(DownloadStatus status) {
        mEmptyStateImage.setVisibility(View.GONE);
        mMessageBelowImage.setVisibility(View.GONE);

        // COMPLETE and null skip the block, so the prompt, spinner and button keep whatever state
        // they already had.
        if (status != null && status != DownloadStatus.COMPLETE) {
            final boolean inProgress = status.isInProgress();
            mMessageAboveButton.setText(mUndownloadedMsgId);
            mMessageAboveButton.setVisibility(inProgress ? View.GONE : View.VISIBLE);
            mLoadingSpinner.setVisibility(inProgress ? View.VISIBLE : View.GONE);

            mDownloadButton.setText(inProgress ?  R.string.notification_downloading : R.string.download_item);
            mDownloadButton.setBackgroundResource(inProgress ? R.color.dark_alpha_accent : R.color.dark_accent);
            mDownloadButton.setImageDrawable(inProgress
                    ? mDownloadButton.getResources().getDrawable(R.drawable.button_pause_download)
                    : mDownloadButton.getResources().getDrawable(R.drawable.button_start_download));
        }
    }

    /**
     * Used for openable content with no list items. It hides every download widget and shows only
     * the configured message and image.
     */
    private void showEmptyState() {
        mMessageAboveButton.setVisibility(View.GONE);
        mLoadingSpinner.setVisibility(View.GONE);
        mDownloadButton.setVisibility(View.GONE);

        if (mEmptyStateMsgId != -1){
            mMessageBelowImage.setText(mEmptyStateMsgId);
            mMessageBelowImage.setVisibility(View.VISIBLE);
        } else {
            mMessageBelowImage.setVisibility(View.GONE);
        }

        // TableOfContentsController passes -1 here, so its tab shows the text with no image.
        if (mEmptyStateImgSrcId != -1){
            mEmptyStateImage.setImageResource(mEmptyStateImgSrcId);
            mEmptyStateImage.setVisibility(View.VISIBLE);
        } else {
            mEmptyStateImage.setVisibility(View.GONE);
        }
    }

    /**
     * On pre-L devices, inflate the tab strip shadow and make it visible
     */
    private void setTabStripShadow() {
        // Each getView call inflates a fresh container with its own stub, so ViewStub.inflate,
        // which works only once per stub, runs once per container.
        if (!DeviceFactory.INSTANCE.isLollipopOrLater()) {
            View shadow = ((ViewStub) mContainer.findViewById(R.id.tab_strip_shadow)).inflate();
            shadow.setVisibility(View.VISIBLE);
        }
    }

    public void setEmptyStateMsg(int msgId) {
        // Takes effect at the next showEmptyState call; text that is already showing is not
        // changed.
        mEmptyStateMsgId = msgId;
    }
}
