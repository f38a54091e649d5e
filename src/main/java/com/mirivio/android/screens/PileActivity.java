/*
 * Shows a grid of library items whose ids, title, sort type and originating tab come from the
 * launching intent, and keeps the grid current while downloads change. onCreate binds the views,
 * builds the adapter and registers as a download listener. onResume reloads the items on an io
 * thread, and onDestroy unregisters and cancels pending loads. Download callbacks for ids in this
 * pile either redraw the cards or replace one card in place.
 */
package com.mirivio.android.screens;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.util.DownloadListenerManager;
import com.garridex.readerlibrary.util.DownloadStatusListener;
import com.mirivio.android.ContextMenuDelegate;
import com.mirivio.android.content.SortType;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.library.LibraryCardViewAdapter;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.RxHelper;
import com.mirivio.android.views.AutoSpanGridView;

import java.util.ArrayList;
import java.util.Collection;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PileActivity extends AppCompatKoboActivity implements DownloadStatusListener {
    @Bind(R.id.suggestions_recycler_view)
    AutoSpanGridView mRecyclerView;
    @Bind(R.id.pile_slideout_spinner)
    View mLoadingSpinner;
    @Bind(R.id.toolbar)
    Toolbar mToolbar;
    @Bind(R.id.toolbar_shadow)
    View toolbarShadow;

    private Collection<String> mContentIds;
    private SortType mSortType;
    private LibraryCardViewAdapter mCardViewAdapter;
    private final CompositeSubscription mSubscriptions = new CompositeSubscription();
    /**
     * Set when the connection-error dialog is shown and cleared by its callback, so repeated
     * WAITING_FOR_CONNECTION events don't stack dialogs.
     */
    private boolean mIsDialogShowing;

    /**
     * Handed to PileCardViewAdapter, which uses it to pick the analytics call made when an item
     * opens.
     */
    public enum PileActivityOrigin {
        AUTHOR_TAB,
        SERIES_TAB,
        MAGAZINE_TAB
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContentIds = getIntent().getStringArrayListExtra("EXTRA_CONTENT_IDS");
        mSortType = (SortType) getIntent().getSerializableExtra("EXTRA_SORT_TYPE");
        PileActivityOrigin origin = (PileActivityOrigin) getIntent().getSerializableExtra("EXTRA_PILE_ACTIVITY_ORIGIN");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pile_activity_layout);
        // Must follow setContentView, since the binder looks the views up in the inflated layout.
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getIntent().getStringExtra("EXTRA_TITLE"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupToolbarShadow();

        mCardViewAdapter = new PileCardViewAdapter(this, origin);

        mRecyclerView.setAdapter(mCardViewAdapter);

        // Each grid column is the card width plus one padding: a 150px card with 8px padding gives
        // 158px per item. The same padding goes between items and around the grid.
        int padding = getResources().getDimensionPixelSize(R.dimen.library_card_view_item_padding);
        int itemWidth = getResources().getDimensionPixelSize(R.dimen.library_card_view_width) + padding;
        mRecyclerView.setItemWidth(itemWidth);
        AutoSpanGridView.PaddingItemDecoration paddingItemDecoration = new AutoSpanGridView.PaddingItemDecoration();
        paddingItemDecoration.setPadding(padding, padding, padding, padding);
        mRecyclerView.setPadding(padding, padding, padding, padding);
        mRecyclerView.addItemDecoration(paddingItemDecoration);

        // Stays registered from creation until onDestroy, including while the activity is paused.
        DownloadListenerManager.getInstance().addDownloadStatusListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume lets the cards reflect changes made while another screen was
        // on top.
        loadContentsFromIds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DownloadListenerManager.getInstance().removeDownloadStatusListener(this);
        // Cancels loads still in flight so their results don't reach a destroyed activity's views.
        RxHelper.unsubscribe(mSubscriptions);
    }

    @Override
    protected ContextMenuDelegate initContextMenuDelegate() {
        return new VolumeContextMenuDelegate(this, true);
    }

    @Override
    public String getTrackingPageName() {
        return "/MagazineListPage";
    }

    /**
     * With finishIfEmpty the screen closes once the last card is gone. onOpenableChanged passes
     * false because it re-adds the item at once.
     */
    public void removeItemById(String id, boolean finishIfEmpty) {
        mCardViewAdapter.removeItem(item -> TextUtils.equals(item.getId(), id));
        if (mCardViewAdapter.isEmpty() && finishIfEmpty) {
            finish();
        }
    }

    private void loadContentsFromIds() {
        // doOnTerminate hides the spinner again on success or error, on the main thread because it
        // follows observeOn.
        mLoadingSpinner.setVisibility(View.VISIBLE);
        Subscription subscription = Observable.fromCallable(() -> {
            return contentProvider.getLibraryItemsById(mContentIds);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(() -> mLoadingSpinner.setVisibility(View.GONE))
                .subscribe(items -> {
                    if ((mCardViewAdapter.isEmpty()) == false) { // About to be refreshed, so clear old items!
                        mCardViewAdapter.clear();
                    }
                    // A null sort type keeps the order the provider returned.
                    if (mSortType != null) {
                        mSortType.sort(items);
                    }
                    mCardViewAdapter.setItems(new ArrayList<>(items), true);
                }, RxHelper.errorAction(PileActivity.class.getSimpleName(), "Error fetching contents"));
        mSubscriptions.add(subscription);
    }

    @Override
    public void onStatusChanged(String volumeID, DownloadStatus status, DownloadProgress progress) {
        // The dialog appears only when none is up and this screen is displayed, and the flag is
        // set on the UI thread just before it shows.
        if (status == DownloadStatus.WAITING_FOR_CONNECTION
                && mIsDialogShowing == false
                && isCurrentlyDisplayed()) {
            runOnUiThread(() -> {
                mIsDialogShowing = true;
                DialogFactory.getConnectionErrorDialog(this, () -> {
                    mIsDialogShowing = false;
                }).show(this);
            });
        }
        // A volume in this pile reaching COMPLETE or PAUSED redraws the cards, while ids outside
        // the pile are ignored.
        if ((status == DownloadStatus.COMPLETE || status == DownloadStatus.PAUSED)
                && mContentIds.contains(volumeID)) {
            mCardViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onOpenableChanged(String volumeID, boolean isOpenable) {
        if (mContentIds.contains(volumeID)) {
            // A null item is filtered out, leaving the existing card untouched.
            Subscription subscription = Observable.fromCallable(() -> {
                return contentProvider.getLibraryItem(volumeID);
            })
                    .subscribeOn(Schedulers.io())
                    .filter(item -> item != null)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(item -> {
                        // The position is read before removal, so the refreshed item returns to
                        // the same slot: a card at 3 is removed and its replacement inserted at 3.
                        int position = mCardViewAdapter.getItemPositionById(volumeID);
                        removeItemById(volumeID, false);
                        mCardViewAdapter.add(position, item);
                    }, RxHelper.errorAction(PileActivity.class.getSimpleName(), "Error fetching contents"));
            mSubscriptions.add(subscription);
        }
    }

    private void setupToolbarShadow() {
        if (!DeviceFactory.INSTANCE.isLollipopOrLater()) {
            toolbarShadow.setVisibility(View.VISIBLE);
        }
    }

}
